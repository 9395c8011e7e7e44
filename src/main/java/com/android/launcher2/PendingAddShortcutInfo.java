/*
 * A shortcut still to be made by the activity that creates it (ACTION_CREATE_SHORTCUT).
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

public class PendingAddShortcutInfo extends PendingAddItemInfo {
    public ActivityInfo shortcutActivityInfo;

    public PendingAddShortcutInfo(ActivityInfo activityInfo) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
        shortcutActivityInfo = activityInfo;
        componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
    }
}
