/*
 * An app widget placed on the launcher: its widget id, the provider that draws it (package in
 * generic1, class in generic2) and, while bound, its host view. The first bind tells the widget
 * its size.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.item.AppProvidedItem;

import java.util.HashMap;

public class LauncherAppWidgetInfo extends ItemInfo implements AppProvidedItem {
    public static final String COLUMN_PROVIDER_CLASS = "generic2";

    public int appWidgetId;
    public ComponentName providerName;
    /** The view showing the widget while it is bound; never stored. */
    public transient AppWidgetHostView hostView;
    private boolean mHasNotifiedSize;

    public LauncherAppWidgetInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    public LauncherAppWidgetInfo(int appWidgetId, ComponentName providerName) {
        this();
        this.appWidgetId = appWidgetId;
        this.providerName = providerName;
    }

    public String getProviderClassName() {
        return providerName != null ? providerName.getClassName() : null;
    }

    @Override
    public String getAppPackageName() {
        return providerName != null ? providerName.getPackageName() : null;
    }

    /**
     * Called once hostView is created for the widget: fills in the provider when it was unknown
     * and, on the first bind, gives the widget its size range from the pixel spans.
     */
    public void onBindAppWidget(Launcher launcher) {
        if (providerName == null) {
            AppWidgetProviderInfo info = launcher.getAppWidgetManager().getAppWidgetInfo(appWidgetId);
            if (info != null) {
                providerName = info.provider;
            }
        }
        if (!mHasNotifiedSize && hostView != null) {
            WidgetController.updateWidgetSizeRangesFromPixels(hostView, spanX, spanY);
            mHasNotifiedSize = true;
        }
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.APPWIDGET_ID, appWidgetId);
        values.put(COLUMN_PACKAGE_NAME, getAppPackageName());
        values.put(COLUMN_PROVIDER_CLASS, getProviderClassName());
    }

    @Override
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        appWidgetId = c.getInt(columnIndices.get(LauncherSettings.Favorites.APPWIDGET_ID));
        String pkg = c.getString(columnIndices.get(COLUMN_PACKAGE_NAME));
        String cls = c.getString(columnIndices.get(COLUMN_PROVIDER_CLASS));
        providerName = pkg != null && cls != null ? new ComponentName(pkg, cls) : null;
    }

    @Override
    public String toString() {
        return "LauncherAppWidgetInfo(appWidgetId=" + appWidgetId + " provider=" + providerName + ") "
                + super.toString();
    }
}
