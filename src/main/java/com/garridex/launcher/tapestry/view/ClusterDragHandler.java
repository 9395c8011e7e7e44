/*
 * Runs drag and drop for a cluster layout on top of ShadowDragHandler. When a drag starts, it
 * looks up tapestries for books, marks recent use on smart tapestries and removes the help
 * placeholder. While dragging, the shadow is a translucent clone on smart tapestries, an app bar
 * outline for loose app shortcuts, or the default bitmap. On drop, app shortcuts are wrapped in a
 * new AppBarInfo. Pending widgets are animated and bound asynchronously, and mDroppingPendingItem
 * with mDragEnded defers the base drag-end cleanup until binding finishes.
 */
package com.garridex.launcher.tapestry.view;

import android.graphics.Bitmap;
import android.view.View;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DragSource;
import com.android.launcher2.DragView;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.PendingAddItemInfo;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.drag.ShadowDragHandler;
import com.garridex.launcher.helpers.AddToCollectionHelper;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.item.AppBarInfo;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.CloneableInfo;
import com.garridex.launcher.item.HelpItemInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.ShelfSyncer;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.util.ArrayList;

/*
 * Manages the dragging/dropping of items within a cluster
 */
public class ClusterDragHandler extends ShadowDragHandler<ClusterLayout> {

	@SuppressWarnings("unused")
	private static final String TAG = "ClusterDragHandler";

	/**
	 * Alpha for the shadow of a cloneable item over a smart tapestry, where the dragged item is
	 * shown as a copy.
	 */
	private static final float CLONE_SHADOW_ALPHA = 0.3f;
	
	/**
	 * The item before any app bar wrapping, set in getItemToDrop and read in saveDroppedItemToDB.
	 */
	private ItemInfo mDragItem;
	/**
	 * Pixel shift added to the drop animation target; it is reset per shadow and only set for app
	 * bar outlines.
	 */
	private int[] mDragShadowOffset = new int[2];
	/**
	 * True from a pending widget drop until its bind callback, so onDragEnd skips the base cleanup
	 * in the meantime.
	 */
	private boolean mDroppingPendingItem = false;
	private View mViewBeingResized;
	private boolean mDragEnded = false;
	/**
	 * Armed by enableSaveCustomSortOnDrop and cleared at every drag start, so it applies to one
	 * drag only.
	 */
	private boolean mShouldSaveCustomSortOnDrop;
	
	public ClusterDragHandler(ClusterLayout layout) {
		super(layout);
	}

	public View getDragShadowView() {
		return mDragShadow;
	}

	public View getResizeView() {
		return mViewBeingResized;
	}
	
	public void resetResizeView() {
		mViewBeingResized = null;
	}

	@Override
	public void onDragStart(DragSource source, final ItemInfo info, int dragAction) {
		if(LauncherSettings.Favorites.isKoboContentType(info)) {
			// The tapestry lookup for the book's volumeID runs off the UI thread.
			new StatelessAsyncTask() {
				@Override
				protected void doTask() {
					LauncherModel.setTapestryGuidsWithContentId(mLauncher, ((BookInfo) info).volumeID);
				}
			}.submit();
		}
		// Cleared before the base start so a pending callback from this drag sees the drag as
		// running.
		mDragEnded = false;
		super.onDragStart(source, info, dragAction);
		ClusterAdapter adapter = mLayout.getAdapter();
		// The help placeholder must not take a slot while dragging; onDragEnd restores it if the
		// cluster is left empty.
		adapter.removeEmptyItemInfo();
		
		// On smart tapestries, dragging counts as use, so the recent-use mark is stored right
		// away.
		if (LauncherSettings.Favorites.isSmartTapestry(info.parent_guid)) {
			info.setMostRecentlyUsed();
			LauncherModel.updateItemInDatabase(mLauncher, info, ItemInfo.FIELDS_POSITION);
		}
		mShouldSaveCustomSortOnDrop = false;
	}

	@Override
	public void onDragEnd() {
		mDragEnded = true;
		// When a pending widget is binding, its callback calls onDragEnd again, and then the base
		// cleanup runs.
		if (!mDroppingPendingItem) {
			// (if an item was dropped, then dragging will end when pending widget is finished being added)
			super.onDragEnd();
		}
		ClusterAdapter adapter = mLayout.getAdapter();
		if (adapter.isEmpty()) {
			adapter.setEmptyItemInfo(new HelpItemInfo(mLauncher.getCurrentTapestryGuid()));
		}
	}
	
	@Override
	public void onDragEnter(DropTarget.DragObject dragObject) {
		super.onDragEnter(dragObject);
		// Clone shadows are drawn translucent to show that the original stays where it is.
		if (showCloneShadow(dragObject.dragInfo)) {
			mDragShadow.setAlpha(CLONE_SHADOW_ALPHA);
		}
		
		positionDragShadow(dragObject);
	}

	/**
	 * Only lets items be reordered while dragging over the cluster if its sorting isn't disabled.
	 */
	@Override
	public void onDragOver(DropTarget.DragObject dragObject) {
		// Bit 0x200 in the tapestry status disables sorting, so no reordering happens under the
		// pointer.
		if (isClusterReorderable()) {
			super.onDragOver(dragObject);
		}
	}
	
	@Override
	public void onDragExit(DropTarget.DragObject dragObject) {
		super.onDragExit(dragObject);
		
		// Clone shadows stay visible after exit; other shadows are hidden.
		if (mDragShadow != null && !showCloneShadow(dragObject.dragInfo)) {
			mDragShadow.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean acceptDrop(DropTarget.DragObject dragObject) {
		ItemInfo model = dragObject.dragInfo;
		boolean accept = false;
		
		// Tapestry items are always rejected.
		if (model.itemType != LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
			TapestryInfo currentTapestry = LauncherModel.getCurrentTapestry();
			
			// Pinnable tapestries take anything. Otherwise, only items already in this cluster are
			// taken, and never on the root tapestry.
			if (currentTapestry.isPinningAllowed()	// user created clusters can accept any drops
			|| 
				(currentTapestry.guid.equals(model.parent_guid) && !mLauncher.onRootTapestry()))	// other, reorderable clusters should accept only drops from within the cluster
			{
				accept = true;
			}
		}
		
		return accept;
	}
	
	/**
	 * Records the item's original layout position and row index in the cluster.
	 */
	@Override
	public void saveOldPosition(DropTarget.DragObject d, ItemInfo dragInfo) {
		d.itemLayoutPosition = AnalyticsHelper.getPositionLayout(dragInfo);
		// The layout string picks which row list getRowIndex searches for the item's guid.
		boolean isBottom = d.itemLayoutPosition.equals("bottom");
		d.itemPosition = mLayout.getAdapter().getRowIndex(isBottom, dragInfo.guid);
	}
	
	@Override
	public void beginResizing(ItemInfo info, View view, DragView dragView, boolean showHandles) {
		// Resizing is done by the wall's frame handler; the view is kept for getResizeView until
		// resetResizeView is called.
		mLauncher.getWall().getResizeFrameHandler().startResize(info, view, dragView, showHandles);
		mViewBeingResized = view;
	}
	
	@Override
	protected ItemInfo getItemToDrop(DropTarget.DragObject d) {
		mDragItem = super.getItemToDrop(d);		// save original drag item in case app shortcut gets wrapped
		// For example, an app dragged from All Apps is not yet in CONTAINER_CLUSTER, so it lands
		// wrapped in a fresh AppBarInfo.
		return isAppShortcut(mDragItem) ? new AppBarInfo() : mDragItem;	// wrap app shortcut in app bar
	}
	
	@Override
	protected boolean saveDroppedItemToDB(DropTarget.DragObject dragObject, ItemInfo dropItem) {
		boolean isItemSaved;
		//If dropping kobo content type item from a cluster to another,
		//check whether it exists in the target cluster.
		if(!dragObject.tapestryInfo.guid.equals(LauncherModel.getCurrentTapestryGuid())
				&& LauncherSettings.Favorites.isKoboContentType(dropItem)
				&& LauncherModel.isBookInTapestry(LauncherModel.getCurrentTapestryGuid(),
						((BookInfo)dropItem).volumeID)) {
			dragObject.deferDragViewCleanupPostAnimation = false;
			AddToCollectionHelper.showToast(mLauncher, R.string.toast_item_already_exists);
			isItemSaved = false;
		} else if (dropItem instanceof PendingAddItemInfo) {		// widget needs to be bound before it's saved in the DB
			// Widgets are bound first; the callback of dropPendingAddItem does the save, so false
			// is returned here.
			mLayout.updateDragShadowInfoOrder(mDragShadow, dropItem);
			dropPendingAddItem(dragObject, (PendingAddItemInfo) dropItem);
			isItemSaved = false;
		} else {
			// CONTAINER_CLUSTER marks a cluster item, which keeps isAppShortcut from wrapping it
			// again on a later drag.
			dropItem.container = LauncherSettings.Favorites.CONTAINER_CLUSTER;
			
			// items dropped from All Apps or a cluster different from the current cluster should have MRU
			// this is what ultimately bubbles them to the top for sorting
			if (dropItem.itemType != LauncherSettings.Favorites.ITEM_TYPE_APPBAR
					&& isClusterReorderable()) {
				dropItem.setMostRecentlyUsed();
			}
			
			isItemSaved = super.saveDroppedItemToDB(dragObject, dropItem);
			
			if (isItemSaved) {
				// The first explicit reorder in a book list writes the current book list order to
				// the database, then switches the sort type to custom.
				if (mShouldSaveCustomSortOnDrop
						&& LauncherSettings.Favorites.isBookListTapestry(dropItem.parent_guid)
						&& dropItem instanceof BookInfo) {
					LauncherPrefs.addCustomSortEnabledPref(mLauncher, dropItem.parent_guid);
					if (LauncherPrefs.getSortType(mLauncher, dropItem.parent_guid)
							!= BookSortingHelper.TapestryBookListSortType.BY_CUSTOM) {
						LauncherModel.updateItemsInDatabase(mLauncher, mLayout.getAdapter().getBookList(), ItemInfo.FIELDS_POSITION);
						LauncherPrefs.setSortType(mLauncher, dropItem.parent_guid, BookSortingHelper.TapestryBookListSortType.BY_CUSTOM);
					}
				}
				
				if (dropItem instanceof AppBarInfo) {
					// if the drag item was a Shortcut, save it into the wrapping AppBarInfo
					if (mDragItem instanceof ShortcutInfo) {
						AppBarInfo barInfo = (AppBarInfo) dropItem;
						mDragItem.setMostRecentlyUsed();
						mDragItem.parent_guid = barInfo.parent_guid;
						LauncherModel.addOrMoveItemInDatabase(mLauncher, mDragItem, barInfo.guid, ItemInfo.FIELDS_ALL);
						barInfo.add((ShortcutInfo) mDragItem);
					}
					// dragged from App Bar
					else if (mDragItem instanceof AppBarInfo) {
						// grab all the shortcuts in the app bar
						ArrayList<ShortcutInfo> shortcutInfos = ((AppBarInfo) mDragItem).getContents();
						ArrayList<ItemInfo> itemsToUpdate = new ArrayList<ItemInfo>();
						
						for (ShortcutInfo model : shortcutInfos) {
							model.parent_guid = mDragItem.parent_guid;	// use the app bar's new parent guid
							itemsToUpdate.add(model);
						}
						
						// save the shortcuts' updated parent guids
						LauncherModel.updateItemsInDatabase(mLauncher, itemsToUpdate, ItemInfo.FIELDS_POSITION);
					}
				} 
				//If the item is supported by the device, and its current location doesn't have it, add to shelf.
				else if (ShelfSyncer.canItemBeAddedToShelf(dropItem)) {
					final TapestryInfo tapestryInfo = LauncherModel.getCurrentTapestry();
					final String volumeId = ((BookInfo)dropItem).volumeID;
					ShelfSyncer.addOrMoveToNewOrExistingShelf(mLauncher, dragObject.tapestryInfo, tapestryInfo, volumeId);
				}
				
			}
		}
		
		return isItemSaved;
	}
	
	@Override
	protected void getPositionToAnimateDropTo(View dropView, int[] location) {
		super.getPositionToAnimateDropTo(dropView, location);

		// cancel animation needs to take into account the padding of the shadow bitmap
		location[0] += mDragShadowOffset[0];
		location[1] += mDragShadowOffset[1];
	}
	
	private void dropPendingAddItem(DropTarget.DragObject dragObject, final PendingAddItemInfo pendingInfo) {
		mDroppingPendingItem = true;
		// Captured now because mDragShadow may change before the animation finishes.
		final View dragShadow = mDragShadow;
		WidgetController.PendingAddCallback callback = new WidgetController.PendingAddCallback() {
			
			@Override
			public void onFinished(ItemInfo item, boolean isSuccess) {
				// Cleared on both success and failure before the shadow is swapped.
				mLauncher.getDragLayer().clearAllAnimatedViews();
				
				if (isSuccess) {
					// swap drag shadow with actual item so we can remove scaling remnants
					View swappedView = mLayout.swapDragShadowWithItem(dragShadow, item, null);
					swappedView.setVisibility(View.VISIBLE);
					
					item.setMostRecentlyUsed();
					LauncherModel.updateItemInDatabase(mLauncher, item, ItemInfo.FIELDS_USED);
				}
				
				mDroppingPendingItem = false;
				// If onDragEnd already ran, it skipped the base cleanup, so it is re-run now that
				// binding is done.
				if (mDragEnded) {
					// drag has already ended, clean up now
					// otherwise, cleanup will happen when drag is over
					ClusterDragHandler.this.onDragEnd();
				}
			}
		};
		
		// Captured at drop time so the widget is bound to the cluster it was dropped on.
		final String parentGuid = mLauncher.getCurrentTapestryGuid();
		Runnable onAnimationCompleteRunnable = new Runnable() {
			@Override
			public void run() {
				// After the drop animation, the shadow is hidden and the widget controller binds
				// the item, then calls back.
				dragShadow.setVisibility(View.INVISIBLE);
				mLauncher.getWidgetController().processPendingItemFromDrop(pendingInfo, parentGuid, callback);
			}
		};
		
		DragHelper.animatePendingItemDrop(mLauncher, dragObject.dragView, dragShadow, pendingInfo, 
				DragLayer.ANIMATION_END_REMAIN_VISIBLE, onAnimationCompleteRunnable);
	}
	
	@Override
	protected Bitmap getDragShadowBitmap(DropTarget.DragObject d) {
		ItemInfo itemInfo = d.dragInfo;
		// Reset on every shadow so only app bar outlines shift the drop animation.
		mDragShadowOffset[0] = 0;
		mDragShadowOffset[1] = 0;
		
		// App shortcuts take priority over clone shadows, and the base bitmap is the fallback.
		return isAppShortcut(itemInfo) ? createAppBarOutline(d)
				: showCloneShadow(d.dragInfo) ? d.dragView.getBitmap() 
				: super.getDragShadowBitmap(d);
	}

	private Bitmap createAppBarOutline(DropTarget.DragObject dragObject) {
		// first convert the drag info into shortcut info, to be wrapped by a new AppBarInfo
		ShortcutInfo shortcutInfo = 
				(dragObject.dragInfo instanceof ApplicationInfo) ? 
				((ApplicationInfo) dragObject.dragInfo).makeShortcut() 
				: (ShortcutInfo) dragObject.dragInfo;
		AppBarInfo temp = new AppBarInfo();
		temp.add(shortcutInfo);
		
		// create an App Bar with the one drag item to measure its size
		AppBarView view = AppBarView.fromXml(mLauncher, temp);
		// Both specs of 0 are UNSPECIFIED, giving the bar's natural size. A layout pass is needed
		// before it can be drawn into a bitmap.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		
		measureDragShadowOffset(view, dragObject);

		// Currently, the drag shadow offset is from the top left corner of the *item*
		// we want to know where the *App Bar* is located in relation
		return DragHelper.createDragShadow(view, mLauncher.getResources());
	}
	
	private void measureDragShadowOffset(AppBarView appBarView, DropTarget.DragObject dragObject) {
		// Starts from the first icon's position inside the bar, so the shadow's origin is the icon
		// rather than the bar's corner.
		mDragShadowOffset = appBarView.getIconViewPositionAtIndex(0);

		// center App Bar on icon's Y
		mDragShadowOffset[1] += (mLayout.getMeasuredHeight() - appBarView.getMeasuredHeight()) / 2;
		
		// Centers horizontally when the drag did not come from a plain app bar; for example, a 120
		// px item and an 80 px drag view add 20.
		if (!(dragObject.dragSource instanceof AppBarView) || (dragObject.dragSource instanceof AppBarDashboardView)) {
			
			// center App Bar on icon's X if duplicating a shortcut
			View appBarItemView = appBarView.mContent.getChildAt(0);
			mDragShadowOffset[0] += (appBarItemView.getMeasuredWidth() - dragObject.dragView.getMeasuredWidth()) / 2;
		} 
	}

	private static boolean isAppShortcut(ItemInfo itemInfo) {
		// Shortcuts or apps not already in CONTAINER_CLUSTER count as loose app shortcuts needing a
		// bar.
		return ((itemInfo instanceof ShortcutInfo) || (itemInfo instanceof ApplicationInfo))
				&& !itemInfo.container.equals(LauncherSettings.Favorites.CONTAINER_CLUSTER); 
	}
	
	private static boolean isClusterReorderable() {
		return (LauncherModel.getCurrentTapestry().status & 0x200) == 0;
	}

	private static boolean showCloneShadow(ItemInfo dragInfo) {
		// A clone shadow is shown only for CloneableInfo items over a smart tapestry.
		return LauncherSettings.Favorites.isSmartTapestry(LauncherModel.getCurrentTapestryGuid())
				&& dragInfo instanceof CloneableInfo;
	}
	
	/**
	 * Tells the handler to save the sort type for a folder once the item is dropped there.
	 * By default, the handler preserves original sort so if an item is simply dragged within 
	 * a folder, it won't be sent to the top. But if the user explicitly reorders, we need to
	 * save custom sort.
	 */
	public void enableSaveCustomSortOnDrop() {
		mShouldSaveCustomSortOnDrop = true;
	}
}
