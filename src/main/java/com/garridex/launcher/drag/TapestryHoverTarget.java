/*
 * Makes a view standing for another tapestry act as a drop target during drags. When a droppable
 * item stays over it, an alarm clicks the view after NAVIGATE_TIME milliseconds to navigate there.
 * If indicators are enabled and the item cannot drop, an indicator alarm shows the lock icon
 * instead. A drop animates the drag view into the target and then either processes a pending item
 * into the tapestry, or clones or moves the item there and shows the wall. Books are also filed
 * into a shelf right away.
 */
package com.garridex.launcher.drag;

import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import com.android.launcher2.Alarm;
import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.OnAlarmListener;
import com.android.launcher2.PendingAddItemInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.ShelfSyncer;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

/**
 * A view that can be dragged/dropped/clicked on that represents a tapestry in a different 
 * location.
 *
 */
public class TapestryHoverTarget extends HoverTarget {
    private static final String TAG = "TapestryHoverTarget";

    // When an item is dragged onto a tapestry and over the target for a certain length of time,
    // we will navigate to it.
    private static final long NAVIGATE_TIME = 1000;
    
    private DropIndicatorHandler mIndicatorHandler;
    
    /**
     * False until setIndicatorsEnabled is called. When true, canHover always allows hovering so
     * indicators can be shown for items that cannot drop.
     */
    private boolean mAreIndicatorsEnabled;
    
    public TapestryHoverTarget(Launcher launcher) {
        super(launcher);
        mIndicatorHandler = new DropIndicatorHandler(launcher);
        mIndicatorHandler.addOrderedIndicator(DropIndicatorHandler.DropIndicator.LOCK_ICON);
        mAreIndicatorsEnabled = false;
    }

    private OnAlarmListener mNavigateAlarmListener = new OnAlarmListener() {
        @Override
        public void onAlarm(Alarm alarm) {
            // Fires after NAVIGATE_TIME of hovering and navigates by performing the hover view's
            // click.
            mHoverView.callOnClick();
        }
    };
    
    @Override
    public boolean acceptDrop(DropTarget.DragObject dragObject) {
        boolean accept = false;
        ItemInfo dragItem = dragObject.dragInfo;
        // A book from another tapestry that is already in the target is refused with a toast
        // before canDrop is checked; the BookInfo cast relies on isKoboContentType. Otherwise a
        // droppable item is accepted, except that only tapestries may be dropped on the root
        // tapestry.
        if (!dragObject.tapestryInfo.guid.equals(getTapestryInfo().guid)
                && LauncherSettings.Favorites.isKoboContentType(dragItem)
                && LauncherModel.isBookInTapestry(getTapestryInfo().guid, ((BookInfo) dragItem).volumeID)) {
            Toast.makeText(mLauncher, mLauncher.getResources().getString(R.string.toast_item_already_exists), Toast.LENGTH_SHORT).show();
        } else if (canDrop(dragObject)) {
            accept = true;
            if (!(dragItem instanceof TapestryInfo)) {
                // Non-tapestries cannot be dropped on root.
                TapestryInfo taggedTap = getTapestryInfo();
                if (taggedTap.isRootTapestry()) {
                    accept = false;
                }
            }
        }
        return accept;
    }
    
    @Override
    public void onDragEnter(DropTarget.DragObject dragObject) {
        super.onDragEnter(dragObject);

        if (canDrop(dragObject)) {
            // A droppable item starts the navigate timer. Otherwise, with indicators on, the
            // indicator alarm is set with zero delay.
            setAlarm(mNavigateAlarmListener, NAVIGATE_TIME);
        } else if (mAreIndicatorsEnabled) {
            setAlarm(mIndicatorHandler.getIndicatorAlarmListener(), 0);  
        }
    }
    
    @Override
    public void onDrop(DropTarget.DragObject dragObject) {
        Runnable onFinishedDropping = getDropAnimationCompleteRunnable(dragObject);
        DragView dragView = dragObject.dragView;
        int[] dropPos = new int[2];
        getLocationInDragLayer(dropPos);
        int dragViewWidth = dragView.getWidth();
        int dragViewHeight = dragView.getHeight();
        // Example: a 200 x 100 drag view at x 50, y 30 gives offsets 50 - 100 = -50 and 30 - 50 =
        // -20, centering the view on the drag point.
        dropPos[0] += dragObject.x - dragViewWidth / 2;
        dropPos[1] += dragObject.y - dragViewHeight / 2;

        // Unlock the screen orientation since we've completed the drag and drop
        getLauncher().unlockScreenOrientation(false);
        trackItemDropped(dragObject); 
        
        Rect to = new Rect(dropPos[0], dropPos[1], dropPos[0] + dragViewWidth, dropPos[1]
                + dragViewHeight);
        // The move into the tapestry waits for this 500 ms animation, but the shelf update below
        // runs right away.
        getDragLayer().animateViewIntoTarget(dragView, to, 0, 500, onFinishedDropping);
        
        TapestryInfo dropTapestry = getTapestryInfo();
        ItemInfo dragItem = dragObject.dragInfo;
        if (ShelfSyncer.canItemBeAddedToShelf(dragItem)) {
            String volumeID = ((BookInfo) dragItem).volumeID;
            ShelfSyncer.addOrMoveToNewOrExistingShelf(mLauncher, dragObject.tapestryInfo, dropTapestry, volumeID);
        }
    }

    private TapestryInfo getTapestryInfo() {
        // The hover view's tag must be a TapestryInfo or this cast fails.
        return (TapestryInfo) mHoverView.getTag();
    }
    
    private Runnable getDropAnimationCompleteRunnable(DropTarget.DragObject dragObject) {
        // The target tapestry and the item are read now, at drop time, and used later when the
        // animation completes.
        final TapestryInfo tapestryInfo = getTapestryInfo();
        final ItemInfo itemInfo = dragObject.dragInfo;
        Runnable onFinishedDropping = new Runnable() {
            @Override
            public void run() {
                if (itemInfo instanceof PendingAddItemInfo) {
                    PendingAddItemInfo pendingInfo = (PendingAddItemInfo) itemInfo;
                    getLauncher().getWidgetController().processPendingItemFromDrop(pendingInfo, tapestryInfo.guid, null);
                } else {
                    moveIntoTapestry(tapestryInfo, itemInfo);
                }
            }
        };
        return onFinishedDropping;
    }

    /**
     * Moves the dropped item into the tapestry being hovered over and shows the wall.
     */
    private void moveIntoTapestry(TapestryInfo hovering, ItemInfo dropItem) {
        LauncherModel.cloneOrMove(getLauncher(), hovering, dropItem);
        
        // Now that the item has moved, show the wall again.
        getLauncher().showWall(true);
    }

    private void trackItemDropped(DropTarget.DragObject dragObject) {
        // Tapestry moves report the destination as one level deeper than the current one. Other
        // items report an immediate drop with their positions.
        if (dragObject.dragInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
            TapestryInfo dragTapestry = (TapestryInfo) dragObject.dragInfo;
            AnalyticsHelper.onTapestryMove(getLauncher(), dragTapestry.guid, dragTapestry.title, 
                    dragObject.itemDragLevel, LauncherModel.getCurrentLevelsDeep() + 1);
        } else {
            AnalyticsHelper.onPinItemMove(getLauncher(), dragObject.dragInfo.itemType, 
                    dragObject.itemPosition, dragObject.itemLayoutPosition,"ImmediateDrop");
        }
    }

    @Override
    protected boolean canHover(DropTarget.DragObject dragObject) {
        // When showing only indicators, don't disable drop targets any time
        // that canDrop() is disabled.  We'll let the rest of the handler figure that 
        // out and show the indicators only.
        return mAreIndicatorsEnabled ? true : super.canHover(dragObject);
    }

    @Override
    public void getHitRect(Rect outRect) {
        // When not showing, don't compute hit rect as a target can be dropped into 
        // the hit rect of a hidden view.
        if (!mHoverView.isShown()) {
            outRect.setEmpty();
        } else {
            super.getHitRect(outRect);
        }
    }
    
    @Override
    protected boolean canDrop(DropTarget.DragObject dragObject) {
        // Droppability always uses the base hover rule, so enabling indicators widens hovering
        // without making undroppable items droppable.
        return super.canHover(dragObject);
    }

    @Override
    protected void setHoverView(View view) {
        super.setHoverView(view);
        // Indicators are drawn on the same view that serves as the hover target.
        mIndicatorHandler.setHoverView(view);
    }
    
    @Override
    public void onDragExit(DropTarget.DragObject dragObject) {
        super.onDragExit(dragObject);
        
        // Indicators are removed whenever the drag leaves.
        mIndicatorHandler.removeAllIndicators();
    }
    
    @Override
    public void onViewDetachedFromWindow(View tapestryView) {
        super.onViewDetachedFromWindow(tapestryView);
        
        // onDragExit is not guaranteed to be called, so clean up the indicators here as well.
        mIndicatorHandler.removeAllIndicators();
    }

    public void setIndicatorsEnabled(boolean allow) {
        mAreIndicatorsEnabled = allow;
    }
}
