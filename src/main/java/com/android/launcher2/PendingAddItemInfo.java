/*
 * An item offered by the all-apps view that does not exist yet: a widget still to be bound or a
 * shortcut still to be made by its activity. componentName names the provider or activity.
 */
package com.android.launcher2;

import android.content.ComponentName;

public class PendingAddItemInfo extends ItemInfo {
    public ComponentName componentName;
}
