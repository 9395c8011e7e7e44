/*
 * An installed app as the all-apps view lists it: its launcher activity, label, icon and the
 * intent that starts it. Dropped anywhere on the launcher it becomes a shortcut (makeShortcut).
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

public class ApplicationInfo extends ItemInfo {
    public ComponentName componentName;
    public Intent intent;
    public Bitmap iconBitmap;

    /** Built from a launcher activity that pm resolved for ACTION_MAIN / CATEGORY_LAUNCHER. */
    public ApplicationInfo(PackageManager pm, ResolveInfo info) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        CharSequence label = info.loadLabel(pm);
        title = label != null ? label.toString() : componentName.getClassName();
        iconBitmap = ShortcutInfo.toBitmap(info.loadIcon(pm));
    }

    /** A new, unsaved shortcut that launches this app. */
    public ShortcutInfo makeShortcut() {
        return new ShortcutInfo(this);
    }

    @Override
    public String toString() {
        return "ApplicationInfo(component=" + componentName + ") " + super.toString();
    }
}
