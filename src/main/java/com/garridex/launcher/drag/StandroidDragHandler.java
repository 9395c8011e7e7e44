/*
 * Acts as the drag-and-drop handler for a StandroidView's cell grid, both as the source and as the
 * target of drags. onDragStart caches the item's preferred and minimum cell spans. On every move,
 * positionDragShadow maps the drag view's visual center to a target cell and either draws an
 * outline there or asks the CellLayout to make room. acceptDrop and saveDroppedItemToDB call
 * findDropArea to settle the final cell in mTargetCell, which the save then writes into the item.
 * Pending items are animated in and finished asynchronously through the WidgetController, and a
 * failed drop sends the wall back to the standroid home page.
 */
package com.garridex.launcher.drag;

import android.appwidget.AppWidgetHostView;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.launcher2.CellLayout;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DragSource;
import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.PendingAddWidgetInfo;
import com.android.launcher2.Wall;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.StandroidView;
import com.garridex.readerlibrary.external.IntentContract;

/**
 * Handles dragging into and out of standroids.
 */
public class StandroidDragHandler extends BaseDragHandler<StandroidView> {
    private static final String TAG = "StandroidDragHandler";

    // Constant used when there is no valid cell index.
    private static final int INVALID_CELL_INDEX = -1;

    // These fields keep track of the dragged item state.
    private int[] mDragDropPoint;
    /**
     * Drop point in the cell layout's own coordinates, set only by setDropPoint from the drag
     * view's visual center.
     */
    private int mDropPointX;
    private int mDropPointY;
    /**
     * Preferred span cached in onDragStart. saveDroppedItemToDB overwrites it when a drop resizes
     * an app widget item, and dropPendingAddItem uses it for the target rectangle.
     */
    private int[] mDragItemCellSpan = new int[2];
    /**
     * Smallest span createArea may shrink the item to when the preferred span does not fit.
     */
    private int[] mDragItemMinCellSpan = new int[2];
    /**
     * Last cell found by findNearestArea or createArea, where a negative coordinate means no area
     * was found. findDropArea leaves the final cell here for saveDroppedItemToDB to read.
     */
    private int[] mTargetCell = new int[2];
    /**
     * Set in onDragEnter and turned into a pixel adjustment in getPositionToAnimateDropTo.
     */
    private int[] mDragOffset  = new int[2];  // Used to offset the cell where drag view is targeted

    // These fields keep track of valid drop index whilst dragging over this layout.
    private int mDragOverCellX = INVALID_CELL_INDEX;
    private int mDragOverCellY = INVALID_CELL_INDEX;
    /**
     * Cell for which a reorder was last requested, so createArea runs once per new target cell
     * rather than on every drag-over move. A value of -1 makes the next occupied cell reorder.
     */
    private int mLastReorderX = -1;
    private int mLastReorderY = -1;

    public StandroidDragHandler(StandroidView layout) {
        super(layout);
    }

    @Override
    public boolean isDropEnabled(DropTarget.DragObject dragObject) {
        return isObjectAllowedOnStandroid(dragObject);
    }

    @Override
    public boolean acceptDrop(DropTarget.DragObject dragObject) {
        // Rejects disallowed item types and any drop while the wall's current home page is not
        // STANDROID. Drags that started in this handler skip the space check. Others need
        // findDropArea with MODE_ACCEPT_DROP to succeed, or a no-space toast is shown. findDropArea
        // also updates mTargetCell and the drop point as a side effect.
        boolean acceptDrop = true;
        // Can only drop applications or content or widgets.
        if (!isObjectAllowedOnStandroid(dragObject)
                || mLauncher.getWall().getCurrentHomeScreenPage() != IntentContract.HomePage.STANDROID) {
            acceptDrop = false;
        } else if (dragObject.dragSource != this){
            // If the item just moved within the standroid, then this check is not necessary.
            if (!findDropArea(dragObject, CellLayout.MODE_ACCEPT_DROP, null)) {
                Toast.makeText(mLauncher, mLauncher.getString(R.string.shortcut_no_space),
                        Toast.LENGTH_SHORT).show();
                acceptDrop = false;
            }
        }
        return acceptDrop;
    }

    /**
     * Returns true if the dragObject is a valid object to drop into a StandroidView.
     */
    public static boolean isObjectAllowedOnStandroid(DropTarget.DragObject dragObject) {
        ItemInfo item = dragObject.dragInfo;
        // Only applications, shortcuts and app widgets pass. isDropEnabled uses this same check
        // without the home page and space tests that acceptDrop adds.
        return item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                || item.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT
                || item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET;
    }

    @Override
    public void onDragStart(DragSource dragSource, ItemInfo item, int dragAction) {
        super.onDragStart(dragSource, item, dragAction);
        // The spans are cached once per drag and are read by positionDragShadow, findDropArea and
        // dropPendingAddItem, so this must run before any drag-over or drop.
        mDragItemCellSpan = StandroidView.getCellSpanForItem(mLauncher, item, mDragItemCellSpan);
        mDragItemMinCellSpan = StandroidView.getMinCellSpanForItem(mLauncher, item, mDragItemMinCellSpan);
    }

    @Override
    public void onDragEnter(DropTarget.DragObject dragObject) {
        super.onDragEnter(dragObject);
        // Resetting both trackers means the first positionDragShadow after entering sees a new
        // cell. Because the previous cell is invalid, it does so without calling
        // notifyDisableMultiselectActivation.
        cleanupReorder();
        cleanupDragOverCell();
        if (dragObject.dragSource instanceof AppBarDragHandler) {
            // The from-app-bar drag view is wider than the shadow view we normally drag inside
            // the Tapestry.  Adjust the render offset with a bias so that it shows in the middle.
            mDragOffset[0] = dragObject.dragView.getWidth();
            mDragOffset[1] = 0;
        } else {
            mDragOffset[0] = 0;
            mDragOffset[1] = 0;
        }
    }

    @Override
    public void onDragExit(DropTarget.DragObject dragObject) {
        super.onDragExit(dragObject);
        // The item will not land here, so the outline is removed and temporary state is reverted,
        // putting back any items the reorder preview moved.
        mLayout.getCellLayout().clearCurrentDragOutline();
        mLayout.getCellLayout().revertTempState();

        cleanupReorder();
        cleanupDragOverCell();
    }

    @Override
    public void onDropCompleted(DropTarget target, DropTarget.DragObject d, boolean isFlingToDelete,
            boolean success) {
        // On a failed drop the wall returns to the standroid home page. It goes there directly
        // when already on the root tapestry, and otherwise through the transition controller,
        // which goes to the root first.
        if (!success) {
            Wall wall = mLauncher.getWall();
            if (wall.onRootTapestry()) {
                mLauncher.getWall().gotoHomePage(true, IntentContract.HomePage.STANDROID);
            } else {
                mLauncher.getTapestryTransitionController().gotoRootThenHomePage(IntentContract.HomePage.STANDROID);
            }
        }
        super.onDropCompleted(target, d, isFlingToDelete, success);
        mChildDragView = null; // No longer needed.
    }

    @Override
    protected void getPositionToAnimateDropTo(View dropView, int[] dropPos) {
        super.getPositionToAnimateDropTo(dropView, dropPos);
        // Adjust the drop location for the centered drag view.
        if (mDragOffset[0] != 0) {
            // Example: a 300 px wide app-bar drag view dropped as a 100 px wide view gives (100 -
            // 300) / 2 = -100, shifting the drop position 100 px left so the two views share a
            // center. A zero offset leaves the position as the base class computed it. The field
            // is overwritten with this pixel value, so onDragEnter must set it again before the
            // next drop.
            mDragOffset[0] = (dropView.getWidth() - mDragOffset[0]) / 2;
        }
        if (mDragOffset[1] != 0) {
            mDragOffset[1] = (dropView.getHeight() - mDragOffset[1]) / 2;
        }
        dropPos[0] += mDragOffset[0];
        dropPos[1] += mDragOffset[1];
    }

    @Override
    protected void removeViewOnBeginDrag(View view, ItemInfo itemInfo) {
        mLayout.removeContentView(view);
    }

    @Override
    protected void positionDragShadow(DropTarget.DragObject dragObject) {
        final CellLayout cellLayout = mLayout.getCellLayout();
        // The visual center is stored back into mDragDropPoint, so the same array is reused on
        // every move; setDropPoint then makes it relative to the cell layout.
        mDragDropPoint = DragHelper.getDragViewVisualCenter(dragObject, mDragDropPoint);
        setDropPoint(mDragDropPoint[0], mDragDropPoint[1]);
        mTargetCell = cellLayout.findNearestArea(mDropPointX, mDropPointY,
                mDragItemCellSpan[0], mDragItemCellSpan[1], mTargetCell);

        // A new target cell resets the reorder tracker so the occupied branch below reorders
        // again. Multiselect activation is disabled only when moving off a previously valid cell,
        // not on the first cell after entering.
        if (mTargetCell[0] != mDragOverCellX || mTargetCell[1] != mDragOverCellY) {
            if (mDragOverCellX != INVALID_CELL_INDEX && mDragOverCellY != INVALID_CELL_INDEX) {
                notifyDisableMultiselectActivation();
            }
            mDragOverCellX = mTargetCell[0];
            mDragOverCellY = mTargetCell[1];
            cleanupReorder();
        }

        // Occupancy is tested with the full preferred span held in mDragItemCellSpan.
        int minSpanX = mDragItemCellSpan[0];
        int minSpanY = mDragItemCellSpan[1];
        boolean nearestDropOccupied =
            cellLayout.isLocationOccupied(mTargetCell[0], mTargetCell[1], minSpanX, minSpanY, dragObject.dragView);
        // A free cell only shows the outline and undoes any earlier temporary reorder. An occupied
        // cell asks createArea, once per new cell, to make room, shrinking the item toward its
        // minimum span if needed. The returned span is drawn and flagged as changed when it
        // differs from the preferred span.
        if (!nearestDropOccupied) {
            cellLayout.visualizeDropLocation(null, dragObject.dragOutline, mTargetCell[0],
                    mTargetCell[1], mDragItemCellSpan[0], mDragItemCellSpan[1], false);
            cellLayout.revertTempState();
        } else if ((mLastReorderX != mTargetCell[0]) || mLastReorderY != mTargetCell[1]) {
            mLastReorderX = mTargetCell[0];
            mLastReorderY = mTargetCell[1];

            int span[] = new int[2];
            mTargetCell = cellLayout.createArea(mDropPointX, mDropPointY, mDragItemMinCellSpan[0],
                    mDragItemMinCellSpan[1], mDragItemCellSpan[0], mDragItemCellSpan[1],
                    null, mTargetCell, span, CellLayout.MODE_DRAG_OVER);

            // Negative coordinates mean no area could be made, so any temporary moves are
            // reverted.
            if (mTargetCell[0] < 0 || mTargetCell[1] < 0) {
                cellLayout.revertTempState();
            }
            boolean spanHasChange = (span[0] != mDragItemCellSpan[0] || span[1] != mDragItemCellSpan[1]);
            cellLayout.visualizeDropLocation(null, dragObject.dragOutline, mTargetCell[0], mTargetCell[1],
                    span[0], span[1], spanHasChange);
        }
    }

    @Override
    protected boolean saveDroppedItemToDB(DropTarget.DragObject dragObject, ItemInfo dropItemInfo) {
        // createArea gets MODE_ON_DROP_EXTERNAL for pending items and MODE_ON_DROP for all others.
        int saveDropMode = (dropItemInfo instanceof PendingAddItemInfo)
                ? CellLayout.MODE_ON_DROP_EXTERNAL : CellLayout.MODE_ON_DROP;

        boolean success = false;
        int[] resultSpan = new int[2];
        // findDropArea sets mTargetCell and, through resultSpan, the span actually granted, which
        // may be smaller than the preferred one.
        if (findDropArea(dragObject, saveDropMode, resultSpan)) {
            dropItemInfo.container = LauncherSettings.Favorites.CONTAINER_STANDROID;
            dropItemInfo.cellX = mTargetCell[0];
            dropItemInfo.cellY = mTargetCell[1];

            if (dropItemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
                // If the drop changed the size of the widget, update the widget's size
                // ranges and size in the dropItemInfo.
                if (resultSpan[0] != mDragItemCellSpan[0] || resultSpan[1] != mDragItemCellSpan[1]) {
                    mDragItemCellSpan[0] = resultSpan[0];
                    mDragItemCellSpan[1] = resultSpan[1];
                    int[] newSize = WidgetController.getPixelSpan(mLauncher,
                            mDragItemCellSpan[0], mDragItemCellSpan[1], null);
                    dropItemInfo.spanX = newSize[0];
                    dropItemInfo.spanY = newSize[1];

                    AppWidgetHostView widgetView = null;
                    // The widget view comes from the pending item's bound widget, or from the
                    // dragged child when that is an AppWidgetHostView. With neither, only the item
                    // info is updated.
                    if (dropItemInfo instanceof PendingAddWidgetInfo) {
                        widgetView = ((PendingAddWidgetInfo) dropItemInfo).boundWidget;
                    } else if (mChildDragView instanceof AppWidgetHostView) {
                        widgetView = (AppWidgetHostView) mChildDragView;
                    }
                    if (widgetView != null) {
                        WidgetController.updateWidgetSizeRangesFromPixels(widgetView, dropItemInfo.spanX, dropItemInfo.spanY);
                    }
                }
            }

            // Pending items finish asynchronously in dropPendingAddItem, so this method returns
            // false for them. Other items are marked most recently used and saved by the base
            // class.
            if (dropItemInfo instanceof PendingAddItemInfo) {
                dropPendingAddItem(dragObject, (PendingAddItemInfo) dropItemInfo);
            } else {
                dropItemInfo.setMostRecentlyUsed();
                success = super.saveDroppedItemToDB(dragObject, dropItemInfo);
            }
        } else {
            Log.w(TAG, "Could not find empty cell for item - why did acceptDrop lie to us?");
            // When no area is found nothing is saved, and the drag view is cleaned up at once
            // instead of after the drop animation.
            dragObject.deferDragViewCleanupPostAnimation = false;
        }
        return success;
    }

    /**
     * Finds an area large enough to drop the drag item, using the given CellLayout.createArea mode.
     *
     * @param mode The mode passed to CellLayout.createArea.
     * @param resultSpan Receives the resulting cell span; may be null.
     *
     * @return true if a suitable area is found
     */
    private boolean findDropArea(DropTarget.DragObject dragObject, int mode, int[] resultSpan) {
        CellLayout cellLayout = mLayout.getCellLayout();
        // Computes the visual center afresh rather than reusing the one cached by
        // positionDragShadow.
        int[] newDropPoint = DragHelper.getDragViewVisualCenter(dragObject, null);
        setDropPoint(newDropPoint[0], newDropPoint[1]);

        // The nearest area with the preferred span seeds createArea, which may reorder items and
        // shrink the span down to the minimum. resultSpan receives the resulting span when it is
        // not null.
        mTargetCell = cellLayout.findNearestArea(mDropPointX, mDropPointY,
                mDragItemCellSpan[0], mDragItemCellSpan[1], mTargetCell);

        mTargetCell = cellLayout.createArea(mDropPointX, mDropPointY,
                mDragItemMinCellSpan[0], mDragItemMinCellSpan[1],
                mDragItemCellSpan[0], mDragItemCellSpan[1], null,
                mTargetCell, resultSpan, mode);

        return mTargetCell[0] >= 0 && mTargetCell[1] >= 0;
    }

    private void dropPendingAddItem(final DropTarget.DragObject dragObject, final PendingAddItemInfo pendingInfo) {
        // Runs when the WidgetController finishes the pending item. Animated views are always
        // cleared, but only on success is the view added, marked most recently used and written to
        // the database.
        WidgetController.PendingAddCallback callback = new WidgetController.PendingAddCallback() {
            @Override
            public void onFinished(ItemInfo item, boolean success) {
                mLauncher.getDragLayer().clearAllAnimatedViews();
                if (success) {
                    addViewOnDrop(item, success);
                    item.setMostRecentlyUsed();
                    LauncherModel.updateItemInDatabase(mLauncher, item, ItemInfo.FIELDS_USED);
                }
            }
        };

        // The tapestry guid is captured now, when the drop happens, not when the animation ends.
        final String parentGuid = mLauncher.getCurrentTapestryGuid();
        Runnable onAnimationCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                mLauncher.getWidgetController().processPendingItemFromDrop(pendingInfo, parentGuid,
                        LauncherSettings.Favorites.CONTAINER_STANDROID, callback);
            }
        };
        CellLayout cellLayout = mLayout.getCellLayout();
        Rect r = new Rect();
        // Uses the cellX and cellY that saveDroppedItemToDB wrote just before calling here. The
        // rectangle is offset by the cell layout's position so it is in drag layer coordinates,
        // and the pending item is processed only after the drag view reaches it.
        cellLayout.cellToRect(pendingInfo.cellX, pendingInfo.cellY,
                mDragItemCellSpan[0], mDragItemCellSpan[1], r);
        int[] loc = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(cellLayout, loc);
        r.offset(loc[0], loc[1]);
        DragHelper.animatePendingItemDrop(mLauncher, dragObject.dragView, r, pendingInfo,
                DragLayer.ANIMATION_END_REMAIN_VISIBLE, onAnimationCompleteRunnable);
    }

    @Override
    protected View addViewOnDrop(ItemInfo dropItemInfo, boolean success) {
        // Reuses mChildDragView for the new view and animates it in. onDropCompleted sets that
        // field to null.
        return mLayout.addContentViewForItem(dropItemInfo, mChildDragView, true /* animateIn */);
    }

    @Override
    public void beginResizing(ItemInfo itemInfo, View pinnedView, DragView dragView,
            boolean showResizeHandles) {
        // Remember the current cell as the temporary cell in the layout params so that the item
        // can return to its original cell on cancel.
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) pinnedView.getLayoutParams();
        // Null layout params skip saving the cell, but resizing still starts.
        if (lp != null) {
            lp.tmpCellX = lp.cellX;
            lp.tmpCellY = lp.cellY;
        }
        mLauncher.getWall().getStandroidResizeFrameHandler().startResize(itemInfo, pinnedView,
                dragView, mLayout.getCellLayout(), showResizeHandles);
    }

    private void setDropPoint(int dragDropPointX, int dragDropPointY) {
        // Example: a center at x 400 with the cell layout's left edge at 40 gives a drop point x
        // of 360.
        mDropPointX = dragDropPointX - mLayout.getCellLayout().getLeft();
        mDropPointY = dragDropPointY - mLayout.getCellLayout().getTop();
    }

    private void cleanupReorder() {
        // A value of -1 means no reorder has happened yet, so the next occupied target cell
        // triggers createArea.
        mLastReorderX = -1;
        mLastReorderY = -1;
    }

    private void cleanupDragOverCell() {
        mDragOverCellX = -1;
        mDragOverCellY = -1;
    }

    @Override
    protected void trackItemDropped(DropTarget.DragObject dragObject) {
        DragSource dragSource = dragObject.dragSource;
        // The analytics title is the widget label for app widget items, which are cast to
        // LauncherAppWidgetInfo, and the item title otherwise. The base class tracking runs in
        // every case.
        if (dragSource != this) {
            // Only track analytic here if the item didn't come from this standroid already.
            String title;
            ItemInfo item = dragObject.dragInfo;

            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {
                title = WidgetController.getWidgetLabel(mLauncher, (LauncherAppWidgetInfo) item);
            } else {
                title = item.title;
            }
            AnalyticsHelper.onStandroidItemAdded(mLauncher, title, item.itemType);
        }
        super.trackItemDropped(dragObject);
    }
}
