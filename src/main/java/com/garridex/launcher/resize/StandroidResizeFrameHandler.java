/*
 * Runs a pinch-driven resize of a widget view from start to finish. startResize marks a resize as
 * running and dims the pinned view. On a later UI pass it locks the screen orientation and adds a
 * StandroidResizeFrame to the drag layer, with this object as the frame's listener. When
 * onResizeComplete is called, the handler lets the frame apply the final size and reports changed
 * spans for one container kind. It then removes the view from the drag layer, stores the new span
 * in the database and clears its state. mIsResizing blocks a second startResize until completion,
 * and isResizeValueUpdatable also returns it.
 */
package com.garridex.launcher.resize;

import android.view.View;

import com.android.launcher2.CellLayout;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DragView;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetHostView;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

/**
 * This handler manages standroid widgets resizing.
 * 
 */
public class StandroidResizeFrameHandler implements OnResizeListener {
    private boolean mIsResizing = false; // True only between startResize and onResizeComplete.
    private Launcher mLauncher;

    // Keep track of the view being pinched and its item info
    private ItemInfo mItemInfo; // The item info of the pinched view
    private View mPinnedView; // The pinched view while it is being resized

    // Handle resize functions in resize frame.
    private StandroidResizeFrame mResizeFrame;

    public StandroidResizeFrameHandler(Launcher launcher) {
        mLauncher = launcher;
    }

    /**
     * Shows the pinched view and the resize frame.
     * 
     * Handles events when the item being pinched can be resized.
     * 
     * @param itemInfo The ItemInfo belonging to the view (passed in as dragInfo).
     * @param pinnedView View being pinched
     * @param dragView The View object that is being dragged around the screen.
     * @param parent The layout we are releasing on.
     * @param showHandles Flag to indicate if we show resize handles.
     */
    public void startResize(final ItemInfo itemInfo, final View pinnedView, final DragView dragView,
            final CellLayout parent, final boolean showHandles) {
        // Returns without effect for a null item, a non-resizable item, or while a resize is
        // already running, so this handler drives at most one resize frame at a time.
        if ((itemInfo == null) || !itemInfo.isResizable() || mIsResizing) {
            return;
        }
        mIsResizing = true;
        mItemInfo = itemInfo;
        mPinnedView = pinnedView;
        final DragLayer dragLayer = mLauncher.getDragLayer();
        // The pinned view is shown with the drag view's alpha minus 0.14, so a drag alpha of 0.8
        // gives 0.66; onResizeComplete restores it to 1.0.
        mPinnedView.setVisibility(View.VISIBLE);
        // Chop off the alpha value
        mPinnedView.setAlpha(dragView.getAlpha() - ALPHA_OFFSET);

        // The frame is created in a posted Runnable, so it runs later from the view's UI message
        // queue rather than inside this call. onResizeComplete relies on mResizeFrame, which is
        // only set once this runs. pinnedView must be a LauncherAppWidgetHostView or the cast
        // throws ClassCastException.
        mPinnedView.post(new Runnable() {

            @Override
            public void run() {
                // Orientation stays locked while the frame is shown; onResizeComplete unlocks it.
                mLauncher.lockScreenOrientation();
                mResizeFrame = new StandroidResizeFrame(mLauncher, (LauncherAppWidgetHostView) pinnedView, parent, itemInfo,
                                dragLayer, StandroidResizeFrameHandler.this, showHandles);
                dragLayer.addResizeFrame(mResizeFrame);
            }
        });
    }

    @Override
    public void onResizeUpdate(int width, int height) {
        // Nothing to update
    }

    @Override
    public void onResizeRealign() {
        // Nothing to update
    }

    /**
     * On touch up of pinched, resizes the widget if needed, reports the resize
     * and updates the widget span in the database.
     */
    @Override
    public boolean onResizeComplete() {
        // The cell size for the span before resizing is captured first, so it can be compared with
        // the view's cell spans after the frame has resized the widget.
        int original[] = new int[2];
        WidgetController.getWidgetLayoutCells(mLauncher, mItemInfo.spanX, mItemInfo.spanY, original);
        mResizeFrame.resizeWidgetIfNeeded(true);

        int resized[] = new int[2];
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams)mPinnedView.getLayoutParams();
        resized[0] = lp.cellHSpan;
        resized[1] = lp.cellVSpan;

        // An analytics event is sent only for items in CONTAINER_STANDROID, and only
        // when either cell count changed. For example, original {2,2} and resized {2,3} is
        // reported, but {2,2} and {2,2} is not.
        if (mItemInfo.container.equals(LauncherSettings.Favorites.CONTAINER_STANDROID)) {
            // Check whether it has really been resized or not
            if ((original[0] != resized[0]) || (original[1] != resized[1])) {
                AnalyticsHelper.onStandroidWidgetResized(mLauncher,
                        WidgetController.getWidgetLabel(mLauncher, (LauncherAppWidgetInfo) mItemInfo), original, resized);
            }
        }

        final DragLayer dragLayer = mLauncher.getDragLayer();
        dragLayer.removeView(mPinnedView);

        mItemInfo.setMostRecentlyUsed();
        // The view's pixel width and height are converted by WidgetController, and the two results
        // become spanX and spanY before the item is written back with updateItemInDatabase.
        int sizeWidth = mPinnedView.getWidth();
        int sizeHeight = mPinnedView.getHeight();
        int[] result = WidgetController.getWidgetPixelSpanFromLayoutSize(mLauncher, sizeWidth, sizeHeight);
        sizeWidth = result[0];
        sizeHeight = result[1];

        mItemInfo.spanX = sizeWidth;
        mItemInfo.spanY = sizeHeight;
        LauncherModel.updateItemInDatabase(mLauncher, mItemInfo, ItemInfo.FIELDS_SIZE);
        mPinnedView.setAlpha(1.0f);
        // Cleanup order: references are cleared, orientation is unlocked, mIsResizing is reset so
        // a new startResize is accepted, and the drag layer's cancel state is reset. The method
        // always returns true.
        reset();
        mLauncher.unlockScreenOrientation(true);
        mIsResizing = false;
        dragLayer.resetCancelResize();
        return true;
    }

    private void reset() {
        mItemInfo = null;
        mPinnedView = null;
    }

    @Override
    public void onResizeSnapToView() {
        // Nothing to update
    }

    public boolean isResizing() {
        return mIsResizing;
    }

    @Override
    public boolean isResizeValueUpdatable() {
        return mIsResizing;
    }
}
