/*
 * A widget dragged from the all-apps view before it is bound. Its resize mode comes from the
 * provider (horizontal 0x4, vertical 0x8 in status). boundWidget is set when the widget was bound
 * ahead of the drop, so the drop can show it at once.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;

public class PendingAddWidgetInfo extends PendingAddItemInfo {
    public AppWidgetProviderInfo info;
    public AppWidgetHostView boundWidget;

    public PendingAddWidgetInfo(AppWidgetProviderInfo info) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
        this.info = info;
        componentName = info.provider;
        status = (info.resizeMode & AppWidgetProviderInfo.RESIZE_BOTH) << 2;
    }
}
