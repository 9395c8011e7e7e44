/*
 * Runs the sequence that turns a drop into a new tapestry: it asks for a name, creates the
 * tapestry, moves the dragged item (and an optional hovered item) into it, and then finishes the
 * deferred drop. Control passes through callbacks in a fixed order: the name dialog's confirm
 * callback, the model's finish runnable, an optional outline animation, a wall scroll to the new
 * spine, a drop animation into the spine, and finally onFlowComplete. Cancelling the dialog
 * instead ends the drop as unsuccessful. A static flag shared by all instances marks a creation as
 * in progress from start until the cancel path or onFlowComplete clears it.
 */
package com.garridex.launcher.drag;

import android.graphics.Rect;
import android.view.View;

import com.android.launcher2.DragLayer;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.Wall;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.helpers.RenameTapestryHelper;
import com.garridex.launcher.helpers.TapestryCreateFinishRunnable;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.ShelfSyncer;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.tapestry.view.SubTapestryContainerView;
import com.garridex.launcher.tapestry.view.TapestrySpineView;

public class CreateTapestryFlowController {
    /**
     * Duration in ms of the shrink-and-fade of the drag view onto the new spine on the multi-item
     * path.
     */
    private static final int ANIMATE_MULTI_ITEM_DURATION = 750;
    /**
     * Passed to scrollToCreateTapestry as the scroll speed, and also used as the divisor that
     * turns the remaining scroll distance into the drag view's slide duration.
     */
    private static final int ANIMATE_SCROLL_SPEED = 3;
    /**
     * Pixels added below the drag view's current top to set the target top on the single-item
     * path.
     */
    private static final int DROP_POSITION_Y_OFFSET = 200;
    private static final int MOVE_HOVER_OUTLINE_VIEW_DURATION = 400;
    private static final int MOVE_ITEMS_INTO_TAPESTRY_DURATION = 500;
    /**
     * Static, so it is shared across all controllers; set in start and cleared only by the cancel
     * callback or by onFlowComplete, so it stays true if the flow reaches neither.
     */
    private static boolean sIsCreationInProcess = false;

    private ItemInfo mHoverInfo;
    private View mHoverView;
    private Launcher mLauncher;
    private HoverTarget mHoverTarget;
    private Wall mWall;
    private DragLayer mDragLayer;
    private SubTapestryContainerView mSubTapestryContainer;
    private DropTarget.DragObject mDragObject;
    private View mHoverOutlineView;
    private TapestrySpineView mCreatedTapestrySpineView;
    private TapestryInfo mCreatedTapestryInfo;

    /**
     * Used for a drop onto the create target itself: with no hovered view and no outline, the flow
     * later takes the single-item path and logs a call-to-action creation.
     */
    public CreateTapestryFlowController(Launcher launcher, HoverTarget hoverTarget, DropTarget.DragObject dragObject) {
        this(launcher, hoverTarget, null, dragObject, null);
    }

    public CreateTapestryFlowController(Launcher launcher, HoverTarget hoverTarget,
            View hoverView, DropTarget.DragObject dragObject, View hoverOutlineView) {
        mLauncher = launcher;

        mHoverTarget = hoverTarget;
        mHoverView = hoverView;
        // The hovered view's tag must be an ItemInfo; onFlowComplete uses it to remove the item
        // from the cluster and move it into the new tapestry.
        if (hoverView != null) {
            mHoverInfo = (ItemInfo)hoverView.getTag();
        }

        mDragObject = dragObject;
        mHoverOutlineView = hoverOutlineView;
        // Wall, drag layer and subtapestry container are read once here, and the whole flow relies
        // on these same instances.
        mWall = mLauncher.getWall();
        mDragLayer = mLauncher.getDragLayer();
        mSubTapestryContainer = mWall.getSubtapestryContainer();
    }

    public void start() {
        sIsCreationInProcess = true;

        // Defers completion so the drag controller waits until onDeferredDropCompleted is called,
        // either from the cancel callback or from onFlowComplete.
        mDragObject.deferDropCompleted = true;

        // The first callback receives the entered title; the second runs on cancel and ignores the
        // title it receives.
        RenameTapestryHelper
                .createDialogNewTapestryName(
                        mLauncher,
                        new RenameTapestryHelper.RenameTapestryCallback() {
                            @Override
                            public void execute(final String title) {
                                // Creates the tapestry under the wall's current tapestry guid with
                                // the entered title; the runnable runs once the model has
                                // finished, and getTapestry then yields the created info.
                                LauncherModel.addNewTapestryInfo(mLauncher,
                                        new TapestryCreateFinishRunnable() {
                                            @Override
                                            public void run() {
                                                mCreatedTapestryInfo = getTapestry();

                                                // The new spine view is kept as the target for both
                                                // the scroll and the drop animations that follow.
                                                mCreatedTapestrySpineView = mSubTapestryContainer
                                                        .addTapestrySpineView(
                                                                mCreatedTapestryInfo, true);

                                                // Read before any contents move, so the syncer knows
                                                // which shelf to take the books out of.
                                                TapestryInfo oldShelf = LauncherModel.getCurrentTapestry();

                                                String volumeIdForDragView = null;
                                                String volumeIdForHoverView = null;

                                                if (mDragObject.dragInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOK) {
                                                    volumeIdForDragView = ((BookInfo) mDragObject.dragInfo).volumeID;
                                                }

                                                // With a hovered view, the creation is logged as a
                                                // merge of two items; otherwise it is logged as a
                                                // drag onto the create target, with -1 in place of
                                                // the hovered item type.
                                                if (mHoverView != null) {
                                                    ItemInfo hoverInfo = (ItemInfo) mHoverView
                                                            .getTag();
                                                    if (hoverInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_BOOK) {
                                                        volumeIdForHoverView = ((BookInfo) hoverInfo).volumeID;
                                                    }

                                                    AnalyticsHelper
                                                            .onTapestryCreate(mLauncher,
                                                                    mCreatedTapestryInfo.guid,
                                                                    mDragObject.dragInfo.itemType,
                                                                    hoverInfo.itemType,
                                                                    "MergeItems",
                                                                    title);
                                                } else {
                                                    AnalyticsHelper
                                                            .onTapestryCreate(mLauncher,
                                                                    mCreatedTapestryInfo.guid,
                                                                    mDragObject.dragInfo.itemType,
                                                                    -1,
                                                                    "DragCallToAction",
                                                                    title);
                                                }

                                                // Only books carry a volume ID, so the shelf sync
                                                // runs only if at least one of the two items is a
                                                // book; either ID may be null.
                                                if (volumeIdForDragView != null
                                                        || volumeIdForHoverView != null) {
                                                    ShelfSyncer
                                                            .removeContentsFromOldShelfAndMoveToNewOne(
                                                                    mLauncher, oldShelf,
                                                                    mCreatedTapestryInfo,
                                                                    volumeIdForDragView,
                                                                    volumeIdForHoverView);
                                                }

                                                // An outline means two items are being merged: the
                                                // outline slides onto the drag view while fading
                                                // out, then is removed before the multi-item scroll.
                                                // For example, a drag view at (300, 500) and an
                                                // outline at (100, 450) give a shift of (200, 50).
                                                if (mHoverOutlineView != null) {
                                                    int[] dragViewXY = new int[2];
                                                    int[] hoverOutlineViewXY = new int[2];

                                                    mDragLayer.getLocationInDragLayer(
                                                            mDragObject.dragView, dragViewXY);

                                                    mDragLayer.getLocationInDragLayer(
                                                            mHoverOutlineView, hoverOutlineViewXY);

                                                    final float xDiff = dragViewXY[0]
                                                            - hoverOutlineViewXY[0];
                                                    final float yDiff = dragViewXY[1]
                                                            - hoverOutlineViewXY[1];

                                                    mHoverOutlineView
                                                        .animate()
                                                        .translationXBy(xDiff)
                                                        .translationYBy(yDiff)
                                                        .alpha(0f)
                                                        .setDuration(MOVE_HOVER_OUTLINE_VIEW_DURATION)
                                                        .withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Only a cluster hover target has an outline to
                                                                // remove.
                                                                if(mHoverTarget instanceof ClusterHoverTarget){
                                                                    ((ClusterHoverTarget)mHoverTarget).removeHoverOutline();
                                                                }
                                                                velocityScrollToEndAnimation(true);
                                                            }
                                                        });
                                                } else {
                                                    velocityScrollToEndAnimation(false);
                                                }
                                            }
                                        }, mWall.getCurrentTapestryGuid(), title, false);
                            }
                        }, new RenameTapestryHelper.RenameTapestryCallback() {
                            @Override
                            public void execute(String oldTitle) {
                                if(mHoverTarget instanceof ClusterHoverTarget){
                                    ((ClusterHoverTarget)mHoverTarget).removeHoverOutline();
                                }
                                mLauncher.getDragController().onDeferredDropCompleted(mHoverTarget, false);
                                sIsCreationInProcess = false;
                            }
                        }).show();
    }

    /**
     * Hides the hovered view, then scrolls the wall to the new spine; the runnable given to the
     * scroll picks the drop animation, so the flow continues only when the wall invokes it.
     */
    private void velocityScrollToEndAnimation(final boolean multiItem) {
        if(mHoverView != null){
            mHoverView.setVisibility(View.INVISIBLE);
        }

        if (multiItem) {
            // The slide duration grows with the remaining scroll distance: maxScroll 1200 and
            // scrollX 300 give 900 / 3 = 300 ms. If the wall is already at max scroll, the
            // duration is 0.
            int dur = (mWall.getScrollView().getMaxScroll() - mWall.getScrollView().getScrollX()) / ANIMATE_SCROLL_SPEED;
            mDragObject.dragView.animate().translationX(-mDragObject.dragView.getWidth() / 2).setDuration(dur);
        }

        mWall.scrollToCreateTapestry(true,
                mCreatedTapestrySpineView, false, new Runnable() {
                    @Override
                    public void run() {
                        if (multiItem) {
                            animatePinnedItemsIntoTapestry();
                        } else {
                            animateSingleItemIntoTapestry();
                        }
                    }
                },
                ANIMATE_SCROLL_SPEED);
    }

    /**
     * Moves the drag view so its center lines up with the spine's center while shrinking and
     * fading it to nothing, then finishes the drop.
     */
    private void animatePinnedItemsIntoTapestry(){
        // Animate to the spine after create
        int[] spineviewPosition = new int[2];
        mDragLayer.getLocationInDragLayer(mCreatedTapestrySpineView, spineviewPosition);

        // Example: a spine at x 400 with width 60 and a drag view 200 wide give 400 + 30 - 100 =
        // 330. translationX is set absolutely here, which replaces the earlier half-width shift.
        final float finalX = spineviewPosition[0] + mCreatedTapestrySpineView.getWidth()/2 - mDragObject.dragView.getWidth()/2;

        mDragObject.dragView.animate().translationX(finalX).scaleX(0f).scaleY(0f).alpha(0f)
        .setDuration(ANIMATE_MULTI_ITEM_DURATION)
        .withEndAction(new Runnable() {
            @Override
            public void run() {
                onDropAnimationComplete();
            }
        });
    }

    private void animateSingleItemIntoTapestry(){
        // Posted to the container, so the positions of the newly added spine and the drag view are
        // read on a later pass of the UI queue rather than immediately.
        mSubTapestryContainer.post(new Runnable() {
            @Override
            public void run() {
                Rect rec = new Rect();

                int[] spineviewPosition = new int[2];
                int[] dragobjectPosition = new int[2];
                mDragLayer.getLocationInDragLayer(mCreatedTapestrySpineView, spineviewPosition);
                mDragLayer.getLocationInDragLayer(mDragObject.dragView, dragobjectPosition);

                // Only the top and left of the rect are set; the target sits
                // DROP_POSITION_Y_OFFSET pixels below where the drag view is now.
                rec.top = dragobjectPosition[1] + DROP_POSITION_Y_OFFSET;

                // Center the drag view horizontally over the new spine
                int dragObjectWidth = mDragObject.dragView.getWidth();
                // Example: a drag view 200 wide and a spine 60 wide give 100 - 30 = 70, so left =
                // spine x - 70, which puts both centers on the same vertical line.
                int lengthDifference = (dragObjectWidth/2 - mCreatedTapestrySpineView.getWidth()/2);
                rec.left = spineviewPosition[0] - lengthDifference;

                mDragLayer.animateViewIntoTarget(mDragObject.dragView, rec, 0f,
                        MOVE_ITEMS_INTO_TAPESTRY_DURATION, new Runnable() {
                    @Override
                    public void run() {
                        onDropAnimationComplete();
                    }
                });
            }
        });
    }

    /**
     * Shows the wall, then either hands a pending-add item to the widget controller for the new
     * tapestry or moves an existing item directly; both routes end in onFlowComplete.
     */
    private void onDropAnimationComplete() {
        mLauncher.showWall(true);

        ItemInfo dragInfo = mDragObject.dragInfo;
        if (dragInfo instanceof PendingAddItemInfo) {
            PendingAddItemInfo pendingInfo = (PendingAddItemInfo) dragInfo;
            WidgetController.PendingAddCallback callback = new WidgetController.PendingAddCallback() {
                @Override
                public void onFinished(ItemInfo item, boolean success) {
                    onFlowComplete();
                }
            };
            // The callback calls onFlowComplete whatever its success flag is, so the flow finishes
            // even when adding the pending item fails.
            mLauncher.getWidgetController().processPendingItemFromDrop(pendingInfo,
                    mCreatedTapestryInfo.guid, callback);
        } else {
            moveDragItemIntoNewTapestry(dragInfo);
        }
    }

    private void moveDragItemIntoNewTapestry(ItemInfo dragInfo) {
        // The model places the dragged item into the new tapestry, and the flow then finishes
        // synchronously.
        LauncherModel.cloneOrMove(mLauncher, mCreatedTapestryInfo, dragInfo);
        onFlowComplete();
    }

    /**
     * Final step of the success path: updates the spine, completes the deferred drop, disposes of
     * the hovered item and clears the in-progress flag.
     */
    private void onFlowComplete() {
        mCreatedTapestrySpineView.animateShowNumHeroItems();

        // Cleared before the drop is completed, so the drag controller no longer holds back
        // cleanup of the drag view.
        mDragObject.deferDragViewCleanupPostAnimation = false;
        mLauncher.getDragController().onDeferredDropCompleted(mHoverTarget, true);

        if (mHoverView != null) {
            // 1. Remove the hover item from the wall with an animation
            ClusterLayout.SmoothClusterRemoveListener handler = new ClusterLayout.SmoothClusterRemoveListener() {
                @Override
                public void onFinish() {
                    // Restores the view that velocityScrollToEndAnimation hid, and unlocks
                    // orientation only once the cluster removal animation has ended.
                    mHoverView.setVisibility(View.VISIBLE);
                    mLauncher.unlockScreenOrientation(true);
                }
            };

            ClusterLayout cl = mWall.getClusterLayout();
            // Uses the ItemInfo captured in the constructor, so the hovered view's tag must not
            // change during the flow.
            cl.smoothRemoveItem(mHoverInfo, handler);

            // 2. Move the hover item into the new tapestry.
            LauncherModel.moveItemIntoTapestry(mLauncher, mCreatedTapestryInfo, mHoverInfo, true);

        } else {
            // With no hovered item there is nothing to remove, so orientation is unlocked at once.
            mLauncher.unlockScreenOrientation(true);
        }

        // Cleared right away, even while the cluster removal animation may still be running.
        sIsCreationInProcess = false;
    }

    /**
     * Reports the shared flag, which is true from start until the flow is cancelled or completes.
     */
    public static boolean isCreationInProcess() {
        return sIsCreationInProcess;
    }
}
