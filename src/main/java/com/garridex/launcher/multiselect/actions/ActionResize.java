/*
 * Starts resizing one resizable item, by a route that depends on its container. Items outside the
 * standroid container sit in the wall's cluster layout. The wall first scrolls to such an item, and a
 * ResizeScrollEndListener begins the resize once scrolling ends. Items in the standroid container are
 * resized directly in the standroid view, after which the wall switches to that home page.
 */
package com.garridex.launcher.multiselect.actions;

import android.view.View;

import com.android.launcher2.DragView;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.Wall;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.tapestry.view.DynamicScrollView;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

public class ActionResize extends SingleItemAction {

	@Override
	protected boolean isEnabledForItem(MultiSelectable item) {
		// Only ItemInfo selections can qualify; any other MultiSelectable is rejected before
		// isResizable is asked.
		return item instanceof ItemInfo && ((ItemInfo) item).isResizable();
	}

	@Override
	public void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
		final ItemInfo infoToResize = multiSelectManager.getFirstItemInfo();
		Wall wall = launcher.getWall();
		
		if (!infoToResize.container.equals(LauncherSettings.Favorites.CONTAINER_STANDROID)) {
			ClusterLayout layout = wall.getClusterLayout();

			// This may be null when the item is not currently laid out; the listener handles that
			// after scrolling.
			View resizeView = layout.findViewByGuid(infoToResize.guid);
			ResizeScrollEndListener listener = new ResizeScrollEndListener(launcher, resizeView, infoToResize);
			// Scroll flags depend on whether the item's view is currently laid out
			wall.scrollToResizeItem(infoToResize, listener, null != resizeView ? 12 : 20, true, 0);
		}
		else {
			View resizeView = wall.getStandroidView().findViewByGuid(infoToResize.guid);
			// When the item has no view in the standroid view, nothing happens, including no page
			// change.
			if (resizeView != null) {
				DragView dragView = DragHelper.buildDragView(resizeView, launcher);
				wall.getStandroidView().getStandroidDragHandler().beginResizing(infoToResize, resizeView, dragView, true);
				wall.gotoHomePage(true, IntentContract.HomePage.STANDROID);
			}
		}

	}

	/**
	 * This listener is used when the resize option is selected.<br>
	 * After scrolling to the item to resize, the resizeView may have changed, or is null. Try to grab the relevant view again,
	 * and when it is not null, perform the steps as when triggering resize by dragging.
	 *
	 */
	public class ResizeScrollEndListener implements DynamicScrollView.ScrollEndListener {
		private Launcher mLauncher;
		private View mResizeView;
		private ItemInfo mItemInfo;

		/**
		 * 
		 * @param launcher the reference to Launcher
		 * @param viewToResize the View on main wall
		 * @param infoToResize the ItemInfo to resize
		 */
		public ResizeScrollEndListener(Launcher launcher, View viewToResize, ItemInfo infoToResize) {
			mLauncher = launcher;
			mResizeView = viewToResize;
			mItemInfo = infoToResize;
		}

		@Override
		public void onScrollEnd() {
			// A view found at construction is kept as it is. Only a null one is looked up again,
			// and if it is still null the resize is skipped.
			if (mResizeView == null) {
				//try harder to find the view
				mResizeView = mLauncher.getWall().getClusterLayout().findViewByGuid(mItemInfo.guid);
			}
			if(mResizeView !=null){
				DragView dragView = DragHelper.buildDragView(mResizeView, mLauncher);
				mLauncher.getWall().getClusterLayout().getClusterDragHandler().beginResizing(mItemInfo, mResizeView, dragView, true);
			}
		}

	}
}
