/*
 * The launcher's app widget host (host id 1024, the id the import of launcher data binds with).
 * It makes LauncherAppWidgetHostViews and keeps the view of each widget, so binding an item again
 * reuses it. It also knows which widgets sit on the standroid: clearAllViews, run when the
 * tapestries are bound afresh, drops the other views but keeps those, since the standroid's grid
 * rebinds its widgets from here.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.SparseArray;

import java.util.HashSet;

public class LauncherAppWidgetHost extends AppWidgetHost {

    public static final int APPWIDGET_HOST_ID = 1024;

    private final SparseArray<AppWidgetHostView> mViews = new SparseArray<AppWidgetHostView>();
    private final HashSet<Integer> mStandroidWidgets = new HashSet<Integer>();

    public LauncherAppWidgetHost(Context context) {
        super(context, APPWIDGET_HOST_ID);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        AppWidgetHostView view = new LauncherAppWidgetHostView(context);
        mViews.put(appWidgetId, view);
        return view;
    }

    /** The view made for the widget, or null when there is none to reuse. */
    public AppWidgetHostView getWidgetView(int appWidgetId) {
        return mViews.get(appWidgetId);
    }

    public void removeWidgetView(int appWidgetId) {
        mViews.remove(appWidgetId);
    }

    public void addStandroidWidget(int appWidgetId) {
        mStandroidWidgets.add(appWidgetId);
    }

    public void removeStandroidWidget(int appWidgetId) {
        mStandroidWidgets.remove(appWidgetId);
    }

    /** Drops every kept view but those of the standroid's widgets. */
    public void clearAllViews() {
        for (int i = mViews.size() - 1; i >= 0; i--) {
            if (!mStandroidWidgets.contains(mViews.keyAt(i))) {
                mViews.removeAt(i);
            }
        }
    }

    @Override
    public void deleteAppWidgetId(int appWidgetId) {
        super.deleteAppWidgetId(appWidgetId);
        mViews.remove(appWidgetId);
        mStandroidWidgets.remove(appWidgetId);
    }
}
