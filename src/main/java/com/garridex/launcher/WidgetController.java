/*
 * What the launcher does with app widgets. Sizes: an app widget item keeps its size in spanX and
 * spanY as density-independent pixels; a tapestry shows it at that size, while the standroid
 * rounds it to whole cells of the workspace_* cell and gap dimensions of the orientation (the
 * dimensions the standroid's CellLayout is given). It also gives a widget's label, keeps the list
 * of widgets whose views advance on their own, and adds a widget dropped from the all-apps view:
 * it allocates an id, binds it (asking the user when the launcher may not bind by itself), runs
 * the widget's configuration activity if it has one, then stores the new item and reports it to
 * the drop's PendingAddCallback. The activity results come back through onActivityResult.
 */
package com.garridex.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Advanceable;
import android.widget.Toast;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.PendingAddWidgetInfo;

import java.util.HashMap;
import java.util.Map;

public class WidgetController {

    private static final String TAG = "WidgetController";

    /** Told when a dropped pending item has become a real item, or could not. */
    public interface PendingAddCallback {
        void onFinished(ItemInfo item, boolean success);
    }

    public static final int REQUEST_BIND_APPWIDGET = 11;
    public static final int REQUEST_CREATE_APPWIDGET = 12;

    private static final String CLUSTER_CONTAINER = LauncherSettings.Favorites.CONTAINER_CLUSTER;
    private static final int ADVANCE_INTERVAL = 20000;
    private static final int ADVANCE_STAGGER = 250;

    private final Launcher mLauncher;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<View, AppWidgetProviderInfo> mWidgetsToAdvance = new HashMap<View, AppWidgetProviderInfo>();

    private final Runnable mAdvanceWidgets = new Runnable() {
        public void run() {
            int delay = 0;
            for (Map.Entry<View, AppWidgetProviderInfo> entry : mWidgetsToAdvance.entrySet()) {
                final View v = entry.getKey().findViewById(entry.getValue().autoAdvanceViewId);
                if (entry.getKey().isShown() && v instanceof Advanceable) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            ((Advanceable) v).advance();
                        }
                    }, delay);
                    delay += ADVANCE_STAGGER;
                }
            }
            if (!mWidgetsToAdvance.isEmpty()) {
                mHandler.postDelayed(this, ADVANCE_INTERVAL);
            }
        }
    };

    // The widget add in progress, and the activity result it waits for.
    private PendingAddWidgetInfo mPendingInfo;
    private String mPendingParentGuid;
    private String mPendingContainer;
    private PendingAddCallback mPendingCallback;
    private int mPendingAppWidgetId;
    private int mPendingRequestCode;
    private int mPendingResultCode;

    public WidgetController(Launcher launcher) {
        mLauncher = launcher;
    }

    // ====== sizes ======

    private static boolean isPortrait(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The layout size in pixels of a widget of the given span in a tapestry. */
    public static int[] getWidgetLayoutSize(Launcher launcher, int spanX, int spanY, int[] out) {
        if (out == null) {
            out = new int[2];
        }
        float density = launcher.getResources().getDisplayMetrics().density;
        out[0] = Math.round(spanX * density);
        out[1] = Math.round(spanY * density);
        return out;
    }

    /** The span of a widget laid out at the given size in pixels. */
    public static int[] getWidgetPixelSpanFromLayoutSize(Launcher launcher, int width, int height) {
        float density = launcher.getResources().getDisplayMetrics().density;
        return new int[] { Math.round(width / density), Math.round(height / density) };
    }

    /** The height in pixels a widget of the given spanY takes in a tapestry. */
    public static int getWidgetLayoutMaxHeight(Context context, int spanY) {
        return Math.round(spanY * context.getResources().getDisplayMetrics().density);
    }

    /** The standroid cells a widget of the given span takes in the current orientation. */
    public static int[] getWidgetLayoutCells(Context context, int spanX, int spanY, int[] out) {
        if (out == null) {
            out = new int[2];
        }
        Resources res = context.getResources();
        out[0] = convertPixelsToCells(res, spanX, true, isPortrait(res));
        out[1] = convertPixelsToCells(res, spanY, false, isPortrait(res));
        return out;
    }

    /** The span of a widget that fills the given standroid cells in the current orientation. */
    public static int[] getPixelSpan(Launcher launcher, int cellsX, int cellsY, int[] out) {
        if (out == null) {
            out = new int[2];
        }
        Resources res = launcher.getResources();
        out[0] = convertCellsToPixels(res, cellsX, true, isPortrait(res));
        out[1] = convertCellsToPixels(res, cellsY, false, isPortrait(res));
        return out;
    }

    private static int getCellSize(Resources res, boolean isWidth, boolean isPortrait) {
        return res.getDimensionPixelSize(isWidth
                ? (isPortrait ? R.dimen.workspace_cell_width_port : R.dimen.workspace_cell_width_land)
                : (isPortrait ? R.dimen.workspace_cell_height_port : R.dimen.workspace_cell_height_land));
    }

    private static int getGap(Resources res, boolean isWidth, boolean isPortrait) {
        return res.getDimensionPixelSize(isWidth
                ? (isPortrait ? R.dimen.workspace_width_gap_port : R.dimen.workspace_width_gap_land)
                : (isPortrait ? R.dimen.workspace_height_gap_port : R.dimen.workspace_height_gap_land));
    }

    /**
     * Whole standroid cells (at least one) that hold a span along one axis. A tenth of a cell of
     * slack absorbs the rounding of spans that were made from whole cells.
     */
    public static int convertPixelsToCells(Resources res, int span, boolean isWidth, boolean isPortrait) {
        int cell = getCellSize(res, isWidth, isPortrait);
        int gap = getGap(res, isWidth, isPortrait);
        float size = span * res.getDisplayMetrics().density;
        return Math.max(1, (int) Math.ceil((size + gap) / Math.max(1, cell + gap) - 0.1f));
    }

    private static int convertCellsToPixels(Resources res, int cells, boolean isWidth, boolean isPortrait) {
        int size = cells * getCellSize(res, isWidth, isPortrait) + (cells - 1) * getGap(res, isWidth, isPortrait);
        return (int) (size / res.getDisplayMetrics().density);
    }

    /** Tells the widget the size it is shown at, for a span given in density-independent pixels. */
    public static void updateWidgetSizeRangesFromPixels(AppWidgetHostView widgetView, int spanX, int spanY) {
        widgetView.updateAppWidgetSize(null, spanX, spanY, spanX, spanY);
    }

    /** The provider's label for the widget, else its provider class name. */
    public static String getWidgetLabel(Launcher launcher, LauncherAppWidgetInfo info) {
        AppWidgetProviderInfo provider = AppWidgetManager.getInstance(launcher).getAppWidgetInfo(info.appWidgetId);
        if (provider != null) {
            return provider.loadLabel(launcher.getPackageManager());
        }
        return info.getProviderClassName() != null ? info.getProviderClassName() : "";
    }

    // ====== auto-advance ======

    /** Adds the widget's view to the list advanced every 20 s when its provider names a view to advance. */
    public void addWidgetToAutoAdvanceIfNeeded(View hostView, AppWidgetProviderInfo appWidgetInfo) {
        if (hostView == null || appWidgetInfo == null || appWidgetInfo.autoAdvanceViewId == View.NO_ID) {
            return;
        }
        View v = hostView.findViewById(appWidgetInfo.autoAdvanceViewId);
        if (v instanceof Advanceable) {
            mWidgetsToAdvance.put(hostView, appWidgetInfo);
            ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
            mHandler.removeCallbacks(mAdvanceWidgets);
            mHandler.postDelayed(mAdvanceWidgets, ADVANCE_INTERVAL);
        }
    }

    public void clearWidgetsToAutoAdvance() {
        mWidgetsToAdvance.clear();
        mHandler.removeCallbacks(mAdvanceWidgets);
    }

    /** Forgets the widget's view: it leaves the auto-advance list and the host's kept views. */
    public void removeAppWidgetView(LauncherAppWidgetInfo item) {
        if (item.hostView != null) {
            mWidgetsToAdvance.remove(item.hostView);
        }
        mLauncher.getAppWidgetHost().removeWidgetView(item.appWidgetId);
        item.hostView = null;
    }

    // ====== adding a dropped widget ======

    /** Adds the pending item into a tapestry (the cluster container). */
    public void processPendingItemFromDrop(PendingAddItemInfo info, String parentGuid, PendingAddCallback callback) {
        processPendingItemFromDrop(info, parentGuid, CLUSTER_CONTAINER, callback);
    }

    /**
     * Binds the dropped widget and stores it in the container of the tapestry parentGuid, at the
     * place and span the drop gave the pending item; callback (may be null) hears the result.
     */
    public void processPendingItemFromDrop(PendingAddItemInfo info, String parentGuid, String container,
            PendingAddCallback callback) {
        if (!(info instanceof PendingAddWidgetInfo)) {
            Log.w(TAG, "Only widgets can be added from a drop: " + info);
            if (callback != null) {
                callback.onFinished(info, false);
            }
            return;
        }
        PendingAddWidgetInfo widgetInfo = (PendingAddWidgetInfo) info;
        mPendingInfo = widgetInfo;
        mPendingParentGuid = parentGuid;
        mPendingContainer = container;
        mPendingCallback = callback;
        mPendingRequestCode = 0;
        if (widgetInfo.boundWidget != null) {
            mPendingAppWidgetId = widgetInfo.boundWidget.getAppWidgetId();
            configureOrFinish();
            return;
        }
        mPendingAppWidgetId = mLauncher.getAppWidgetHost().allocateAppWidgetId();
        if (AppWidgetManager.getInstance(mLauncher).bindAppWidgetIdIfAllowed(mPendingAppWidgetId,
                widgetInfo.componentName)) {
            configureOrFinish();
        } else {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingAppWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.componentName);
            startForResult(intent, REQUEST_BIND_APPWIDGET);
        }
    }

    private void configureOrFinish() {
        if (mPendingInfo.info.configure == null) {
            finishPendingAdd(true);
            return;
        }
        try {
            mLauncher.getAppWidgetHost().startAppWidgetConfigureActivityForResult(mLauncher,
                    mPendingAppWidgetId, 0, REQUEST_CREATE_APPWIDGET, null);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No configuration activity for " + mPendingInfo.componentName, e);
            Toast.makeText(mLauncher, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            finishPendingAdd(false);
        }
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            mLauncher.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot start " + intent, e);
            Toast.makeText(mLauncher, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            finishPendingAdd(false);
        }
    }

    /**
     * For the Launcher's onActivityResult: true when the result belongs to the widget add in
     * progress, which then goes on.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPendingInfo == null
                || (requestCode != REQUEST_BIND_APPWIDGET && requestCode != REQUEST_CREATE_APPWIDGET)) {
            return false;
        }
        mPendingRequestCode = requestCode;
        mPendingResultCode = resultCode;
        completePendingAdds();
        return true;
    }

    /** Goes on with a widget add that has got the activity result it waited for. */
    public void completePendingAdds() {
        if (mPendingInfo == null || mPendingRequestCode == 0) {
            return;
        }
        int requestCode = mPendingRequestCode;
        mPendingRequestCode = 0;
        if (mPendingResultCode != Activity.RESULT_OK) {
            finishPendingAdd(false);
        } else if (requestCode == REQUEST_BIND_APPWIDGET) {
            configureOrFinish();
        } else {
            finishPendingAdd(true);
        }
    }

    private void finishPendingAdd(boolean success) {
        PendingAddWidgetInfo pending = mPendingInfo;
        PendingAddCallback callback = mPendingCallback;
        mPendingInfo = null;
        mPendingCallback = null;
        ItemInfo result = pending;
        if (success) {
            LauncherAppWidgetInfo item = new LauncherAppWidgetInfo(mPendingAppWidgetId, pending.componentName);
            item.title = pending.title;
            item.spanX = pending.spanX;
            item.spanY = pending.spanY;
            item.minSpanX = pending.minSpanX;
            item.minSpanY = pending.minSpanY;
            item.cellX = pending.cellX;
            item.cellY = pending.cellY;
            item.topOrder = pending.topOrder;
            item.bottomOrder = pending.bottomOrder;
            item.status = pending.status;
            item.container = mPendingContainer;
            item.parent_guid = mPendingParentGuid;
            item.hostView = pending.boundWidget;
            LauncherModel.addPinnedItem(mLauncher, item);
            result = item;
        } else if (pending.boundWidget == null) {
            mLauncher.getAppWidgetHost().deleteAppWidgetId(mPendingAppWidgetId);
        }
        if (callback != null) {
            callback.onFinished(result, success);
        }
    }
}
