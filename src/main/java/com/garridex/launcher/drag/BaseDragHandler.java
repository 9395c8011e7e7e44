/*
 * Base class for handlers that start drags from the children of one layout and take drops into it.
 * enableHandler registers it with the launcher's DragController. A long click starts the drag
 * through DragHelper.beginDragShared, and the child view is removed once the drag really begins. A
 * drop converts and saves the item, re-adds a view through addViewOnDrop and animates the drag
 * view onto it. Long clicks and screen orientation stay locked from onDragStart until
 * resetInteractionStates, and mChildDragView marks a drag in progress, which also blocks pinch
 * resizing.
 */
package com.garridex.launcher.drag;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.AppsCustomizePagedView;
import com.android.launcher2.CheckLongPressHelper;
import com.android.launcher2.DragController;
import com.android.launcher2.DragSource;
import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.ClusterDragHandler;

/**
 * DragLayout is the concrete layout type, and its bounds serve as this drop target's area through
 * getLeft, getTop, getHitRect and getLocationInDragLayer.
 */
public abstract class BaseDragHandler<DragLayout extends ViewGroup> implements DragController.DragListener, DropTarget, DragSource,
		View.OnLongClickListener {

	private static final String TAG = "BaseDragHandler";
	/**
	 * Stays null when the layout is in edit mode, so every method that reaches the launcher needs
	 * a real runtime context.
	 */
	protected Launcher mLauncher;
	protected DragLayout mLayout;
	/**
	 * Set on a long click that starts a drag and cleared in onDragEnd; isResizeAllowed refuses to
	 * resize while it is non-null.
	 */
	protected View mChildDragView;

	public BaseDragHandler(DragLayout layout) {
		if (!layout.isInEditMode()) {
			mLauncher = (Launcher) layout.getContext();
		}
		mLayout = layout;
	}

	public View getChildDragView() {
		return mChildDragView;
	}

	/**
	 * Must be paired with disableHandler, or the controller keeps sending drag and drop callbacks
	 * to this handler.
	 */
	public final void enableHandler() {
		DragController dragController = mLauncher.getDragController();
		dragController.addDropTarget(this);
		dragController.addDragListener(this);
	}

	public final void disableHandler() {
		DragController dragController = mLauncher.getDragController();
		dragController.removeDropTarget(this);
		dragController.removeDragListener(this);
	}

	/**
	 * Common entry point for starting a drag from a long click on a child view.
	 */
	@Override
	public boolean onLongClick(final View v) {
		boolean beginDrag = true;
		CheckLongPressHelper mCheckLongPressHelper = new CheckLongPressHelper(v);
		// While a resize is showing, the frames are cleared and the long press is re-posted, and
		// the method still returns true without starting a drag.
		if (mLauncher.getWall().isResizeInProgress()) {
			mLauncher.getDragLayer().clearAllResizeFrames(); // Clear all the resize frames if they are being shown
			mCheckLongPressHelper.postCheckForLongPress();
		} else if (!mLauncher.isDraggingEnabled() || !mLauncher.getWall().allowLongPress() || !v.isShown() ||
				mLauncher.getTapestryTransitionController().isTapestryTransitionInProcess() || mLauncher.getMultiSelectManager().isActive()) {
			// Dragging is refused while dragging is disabled, the wall refuses long presses, the
			// view is hidden, a tapestry transition is running or multiselect is active.
			beginDrag = false;
		} else {

			Object tag = v.getTag();
			if (tag != null && tag instanceof ItemInfo) {

				final ItemInfo itemInfo = (ItemInfo) tag;
				// An item with bit 2 of its status set cannot be dragged, and the long click is
				// reported as not consumed.
				if ((itemInfo.status & 2) == 0) {

					mChildDragView = v;
					 
					// The runnable runs only once the drag has begun; the child count is updated
					// with the true flag, and animateDropView later makes the matching call with
					// false.
					DragHelper.beginDragShared(mLauncher, v, this, new Runnable() {
						@Override
						public void run() {
							removeViewOnBeginDrag(v, itemInfo);
							LauncherModel.updateTapestryChildCount(itemInfo, true); // Update the tapestry child count
						}
					});
					mLauncher.getWall().checkAndTrackJITEvent();

				} else {
					beginDrag = false;
				}

			} else {
				// No drag starts here, but beginDrag stays true, so the long click is still
				// reported as consumed.
				Log.w(TAG, "Can't get ItemInfo from tag - can't begin drag");
			}
		}
		return beginDrag;
	}

	@Override
	public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
		// Undone by resetInteractionStates after the drop completes or the drop animation
		// finishes.
		mLauncher.getWall().getScrollContentContainer().setLongClickable(false);
		mLauncher.lockScreenOrientation();
	}

	protected void resetInteractionStates() {
		// While multiselect is active, long clicks and the screen orientation stay locked.
		if (!mLauncher.getMultiSelectManager().isActive()) {
			mLauncher.getWall().getScrollContentContainer().setLongClickable(true);
			mLauncher.unlockScreenOrientation(true);
		}
	}

	/**
	 * Removes the dragged view from its layout when the drag begins.
	 *
	 * @param v		The view from where the drag originated
	 * @param item	The item being dragged
	 */
	protected abstract void removeViewOnBeginDrag(View v, ItemInfo item);

	@Override
	public void onDragEnd() {
		// Clearing this lets isResizeAllowed pass again.
		mChildDragView = null;
	}

	@Override
	public void onDragEnter(DragObject dragObject) {

	}

	@Override
	public void onDragOver(DragObject dragObject) {
		// No shadow is positioned while the drag is scrolling the content.
		if (!dragObject.dragCausingScroll) {
			positionDragShadow(dragObject);
		}
	}

	protected abstract void positionDragShadow(DragObject dragObject);

	@Override
	public void onDragExit(DragObject dragObject) {
		if (!dragObject.dragComplete) {
			// The drag left this target without being dropped
			notifyDisableMultiselectActivation();
		}
	}

	/**
	 * This base implementation just calls the {@link #acceptDrop(DropTarget.DragObject)} method.
	 */
	@Override
	public boolean isDropEnabled(DragObject dragObject) {
		return acceptDrop(dragObject);
	}

	@Override
	public boolean acceptDrop(DragObject dragObject) {
		// Because of this default, isDropEnabled is false unless a subclass overrides acceptDrop.
		return false;
	}

	@Override
	public void onDrop(DropTarget.DragObject dragObject) {
		// The order matters: the item is converted or cloned first, saveDroppedItemToDB then sets
		// its parent_guid, and animateDropView compares that parent_guid with the current
		// tapestry.
		ItemInfo dropItem = getItemToDrop(dragObject);

		if (saveDroppedItemToDB(dragObject, dropItem)) {
			animateDropView(dragObject, dropItem, true, null);
			mLauncher.showWall(true);

			trackItemDropped(dragObject);
		}
	}

	@Override
	public void onDropCompleted(DropTarget target, DropTarget.DragObject d, boolean isFlingToDelete, boolean success) {

		// A failed drop animates the item back to its origin
		if (!success) {
			// Runs on the drag source; a failed drop re-adds the view and animates back with
			// success false, while a successful one leaves the animation to the target's onDrop.
			animateDropView(d, d.dragInfo, false, target);
		} else {
			resetInteractionStates();
		}
	}

	protected ItemInfo getItemToDrop(DragObject dragObject) {
		ItemInfo dragItemInfo = dragObject.dragInfo;
		// Apps dragged from the all apps pane are dropped as shortcuts
		if (dragObject.dragSource instanceof AppsCustomizePagedView && dragItemInfo instanceof ApplicationInfo) {
			// For example, an ApplicationInfo dragged from AppsCustomizePagedView is saved as the
			// ShortcutInfo that makeShortcut returns, not as the app entry.
			dragItemInfo = ((ApplicationInfo) dragItemInfo).makeShortcut();
		}
		return LauncherModel.cloneIfNeeded(dragItemInfo, true);
	}

	protected void trackItemDropped(DragObject dragObject) {
		DragSource dragSource = dragObject.dragSource;
		String moveMethod = AnalyticsHelper.getMoveMethod(dragObject);

		// For cluster drags, the new row index is looked up by the item's guid in the bottom or
		// non-bottom set, depending on the position layout string.
		if (dragSource instanceof ClusterDragHandler) { // Item was dragged from one of the clusters

			String newLayoutPosition = AnalyticsHelper.getPositionLayout(dragObject.dragInfo);
			boolean isBottom = newLayoutPosition.equals("bottom");
			ClusterAdapter adapter = mLauncher.getWall().getClusterLayout().getAdapter();
			int newPosition = adapter.getRowIndex(isBottom, dragObject.dragInfo.guid);

			AnalyticsHelper.onPinItemMove(mLauncher, dragObject.dragInfo.itemType, dragObject.itemPosition, newPosition,
										  dragObject.itemLayoutPosition, newLayoutPosition, moveMethod);

		} else if (dragSource instanceof AppBarDragHandler &&
				   !((AppBarDragHandler) dragSource).isDashboardHandler()) { // Item was dragged from app bar

			// Items from a non-dashboard app bar are cast to ShortcutInfo, and their position
			// field is reported as the new position.
			ShortcutInfo dragInfoShortcut = (ShortcutInfo) dragObject.dragInfo;
			AnalyticsHelper.onPinItemMove(mLauncher, dragObject.dragInfo.itemType, dragObject.itemPosition,
										  dragInfoShortcut.position, moveMethod);
		}
	}

	protected boolean saveDroppedItemToDB(DragObject dragObject, ItemInfo dropItem) {
		// The parent is set before saving, so the stored item belongs to the tapestry now shown.
		dropItem.parent_guid = mLauncher.getCurrentTapestryGuid();
		// Add the pinned item to the database
		if (dropItem.guid.equals(ItemInfo.NO_ID)) {
			mLauncher.getWall().checkAndTrackJITEvent();
			LauncherModel.addPinnedItem(mLauncher, dropItem);
		} else {
			LauncherModel.updateItemInDatabase(mLauncher, dropItem, ItemInfo.FIELDS_POSITION);
		}

		return true;
	}

	private void animateDropView(DragObject dragObject, ItemInfo dropItemInfo, boolean success, DropTarget dropTarget) {

		// The count and hero updates run before the animation check, so they happen even when no
		// animation is played.
		LauncherModel.updateTapestryChildCount(dropItemInfo, false);
		LauncherModel.updateTapestryHeroItem(dropItemInfo);

		// The animation is skipped on skipAnimationOnCancel, when the item belongs to a tapestry
		// other than the one shown, or while a tapestry animation runs; the drag view is then
		// cleaned up at once.
		if (dragObject.skipAnimationOnCancel || !mLauncher.getCurrentTapestryGuid().equals(dropItemInfo.parent_guid) || mLauncher.getTapestryTransitionController().isAnimationInProcess()) {
			// No animation to be played
			Log.w(TAG, "View drop animation not needed. So just hide it.");
			dragObject.deferDragViewCleanupPostAnimation = false;
			resetInteractionStates();
		} else { // The animation will be always played, even if not successful

			// Runs for failed drops too, so a cancelled item gets its view back at its origin.
			final View child = addViewOnDrop(dropItemInfo, success);

			// Animate the drag view into the position of the added view
			final DragView dragView = dragObject.dragView;
			if (dragView != null) {
				if (dragView.hasDrawn()) {
					// Kept invisible until the drag view lands on it, so the item does not show
					// twice.
					child.setVisibility(View.INVISIBLE);

					final Runnable onFinishedRunnable = new Runnable() {
						@Override
						public void run() {
							resetInteractionStates();
						}
					};
					// Posting waits for the new child to be laid out, so its location in the drag
					// layer is valid.
					child.post(new Runnable() {

						@Override
						public void run() {
							int[] dropAnimationPosition = new int[2];
							getPositionToAnimateDropTo(child, dropAnimationPosition);

							if (dragObject.dragInfo instanceof ApplicationInfo) {
								// Apps are offset by the app bar view offset
				                dropAnimationPosition[0] += mLauncher.getResources().getDimensionPixelOffset(R.dimen.appBarViewOffsetX);
				                dropAnimationPosition[1] += mLauncher.getResources().getDimensionPixelOffset(R.dimen.appBarViewOffsetY);
							}

							// Animates at scale 1f, and interaction states are reset only when the
							// animation ends.
							mLauncher.getDragLayer().animateViewIntoPosition(dragView, child, dropAnimationPosition[0], dropAnimationPosition[1], 1f, onFinishedRunnable);
						}
					});
				} else {
					// The drag view has not been drawn, so don't animate, just cleanup happens right away
					dragObject.deferDragViewCleanupPostAnimation = false;
					resetInteractionStates();
				}
			}

		}
	}

	private boolean isResizeAllowed(boolean isResizeLocal) {
		// Resizing needs no child drag in progress, no tapestry animation, no cancelled resize in
		// the drag layer and inactive multiselect.
		return isResizeLocal && mChildDragView == null && !mLauncher.getTapestryTransitionController().isAnimationInProcess() &&
				!mLauncher.getDragLayer().isCancelResize() && !mLauncher.getMultiSelectManager().isActive();
	}

	/**
	 * Hook called once pinch mode has begun; it does nothing here.
	 */
	protected void beginResizing(ItemInfo itemInfo, View childView, DragView dragView, boolean isResizeExternal) { }

	/**
	 * Both down events are passed to beginPinchMode, and the view's tag must be an ItemInfo for
	 * the hook call.
	 */
	public boolean beginResizing(final View childView, final MotionEvent downEvent1, final MotionEvent downEvent2) {

		boolean beginResize = true;

		// Begin resizing
		if (isResizeAllowed(true)) {
			mLauncher.getDragLayer().setTempPinnedViewForResize(childView);
			mLauncher.getDragLayer().beginPinchMode(downEvent1, downEvent2);

			final DragView dv = DragHelper.buildDragView(childView, mLauncher);
			final ItemInfo itemInfo = (ItemInfo) childView.getTag();
			beginResizing(itemInfo, childView, dv, false);
		} else {
			beginResize = false;	
		}

		return beginResize;
	}

	/**
	 * Does nothing here.
	 */
	@Override
	public void saveOldPosition(DragObject dragObject, ItemInfo dropItem) {
	}

	/**
	 * Get the location of the view in the drag layer
	 *
	 * @param dropViewToTrack		The view the drop animates to
	 * @param dropAnimationPosition	Receives the location of dropViewToTrack
	 *
	 */
	protected void getPositionToAnimateDropTo(View dropViewToTrack, int[] dropAnimationPosition) {
		mLauncher.getDragLayer().getLocationInDragLayer(dropViewToTrack, dropAnimationPosition);
	}

	protected abstract View addViewOnDrop(ItemInfo itemInfo, boolean success);

	@Override
	public final void getLocationInDragLayer(int[] loc) {
		// Reports the location of the whole layout, not of any child.
		mLauncher.getDragLayer().getLocationInDragLayer(mLayout, loc);
	}

	@Override
	public final int getLeft() {
		return mLayout.getLeft();
	}

	@Override
	public final int getTop() {
		return mLayout.getTop();
	}

	@Override
	public final void getHitRect(Rect outRect) {
		mLayout.getHitRect(outRect);
	}

	@Override
	public final boolean supportsFlingToDelete() {
		// Fling-to-delete is never supported, so the two fling callbacks below do nothing.
		return false;
	}

	@Override
	public final void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec) {
	}

	@Override
	public final void onFlingToDeleteCompleted() {
	}

	@Override
	public final DropTarget getDropTargetDelegate(DragObject dragObject) {
		// Null means drops are handled here and never passed on to another target.
		return null;
	}

	/**
	 * Disables multi selection activation on the wall.
	 */
	public void notifyDisableMultiselectActivation() {
		mLauncher.getWall().disableMultiSelectActivation();
	}

}
