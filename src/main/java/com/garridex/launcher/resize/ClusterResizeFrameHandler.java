/*
 * Drives resizing of an item in a ClusterLayout. startResize lifts the item's view into the
 * DragLayer, leaves a shadow view in its layout slot and attaches a ClusterResizeFrame, whose
 * callbacks then size and place the shadow. On realign, the view is drawn into the DragView and
 * animated onto the shadow, then put back in the drag layer. onResizeComplete writes the new spans
 * to the item and the database and swaps the view back into the layout. The flags mIsResizing,
 * mRealigning and mForceComplete order these steps, and a completion asked for during a realign
 * waits until the animation chain ends.
 */
package com.garridex.launcher.resize;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.DragLayer;
import com.android.launcher2.DragView;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.helpers.ImageHelper;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.view.ClusterLayout;

/**
 * class for listeners on the resize frame.
 *
 */

public final class ClusterResizeFrameHandler implements OnResizeListener {

	// Glue variables
	private Launcher mLauncher;
	private ClusterLayout mLayout;
	private ClusterResizeFrame mResizeFrame;
	private View mResizeShadowView;

	/**
	 * Twice the cluster_item_spacing dimension. Half of it is each side margin of the shadow, and
	 * all of it is extra room when the wall auto-scrolls.
	 */
	private int mClusterItemSpacing;

	private int mClusterRowItemMaxHeight;
	//View to lock on
	private View mPinnedView;
	private DragView mDragView;
	private ItemInfo mItemInfo;

	/**
	 * Frame border counted on both sides. It is taken off before span scaling in onResizeComplete
	 * and added back after.
	 */
	private int mFrameSize;

	// Reused coordinate buffers
	private int[] mTouchPoint;
	private int[] mDragLayerPoint;

	/**
	 * Set when completion is asked for during a realign, so the animation runnables finish the
	 * resize once the view is back in the drag layer.
	 */
	private boolean mForceComplete = false;

	private boolean mIsResizing = false;

	/**
	 * Runs after setupForAnimation has put the DragView where the pinned view was. If the DragView
	 * already sits on the shadow, the two are swapped at once. Otherwise the frame is hidden and
	 * the DragView animates toward the shadow, ending in mOnFinishAnimateToShadow.
	 */
	private Runnable mAnimateToShadow = new Runnable() {

		@Override
		public void run() {
			DragLayer dragLayer = mLauncher.getDragLayer();
			int[] toLocation = new int[2];
			dragLayer.getLocationInDragLayer(mResizeShadowView, toLocation);

			if (toLocation[0] == mDragView.getTranslationX() && toLocation[1] == mDragView.getTranslationY()) {
				dragLayer.removeView(mDragView);
				dragLayer.addView(mPinnedView);
				mRealigning = false;
				if (mForceComplete) {
					dragLayer.clearAllAnimatedViews();
					mPinnedView.post(mOnPinnedViewAddedToDragLayer);
				}
			} else {
				mResizeFrame.setVisibility(View.INVISIBLE);
				dragLayer.animateViewIntoPosition(mDragView, mResizeShadowView, toLocation[0], toLocation[1], mDragView.getAlpha(), DragLayer.ANIMATION_END_REMAIN_VISIBLE, mOnFinishAnimateToShadow);
			}
			// Scrolls the wall so the shadow is fully in view. With the shadow at x = -30 and
			// spacing 16, diff is -46, a scroll of 46 to the left.
			if(toLocation[0] < 0){
				int diff = toLocation[0]-mClusterItemSpacing;
				mLauncher.getWall().getScrollView().smoothScrollBy(diff, 0);
			}else if((toLocation[0]+mResizeShadowView.getWidth()) > dragLayer.getWidth()){
				int diff = toLocation[0]+mResizeShadowView.getWidth()-dragLayer.getWidth()+mClusterItemSpacing;
				mLauncher.getWall().getScrollView().smoothScrollBy(diff, 0);
			}
		}

	};

	/**
	 * Re-reads the shadow's position at animation end and animates again until the DragView
	 * matches it. Only then is the pinned view re-added at the DragView's spot and the frame
	 * restore posted.
	 */
	private Runnable mOnFinishAnimateToShadow = new Runnable() {

		@Override
		public void run() {
			DragLayer dragLayer = mLauncher.getDragLayer();
			int[] toLocation = new int[2];
			dragLayer.getLocationInDragLayer(mResizeShadowView, toLocation);

			if (toLocation[0] == mDragView.getTranslationX() && toLocation[1] == mDragView.getTranslationY()) {
				DragLayer.LayoutParams lp = (DragLayer.LayoutParams) mPinnedView.getLayoutParams();
				lp.setX((int) mDragView.getTranslationX());
				lp.setY((int) mDragView.getTranslationY());
				dragLayer.addView(mPinnedView, lp);
				dragLayer.clearAllAnimatedViews();
				mPinnedView.post(mOnPinnedViewAddedToDragLayer);
			} else {
				dragLayer.animateViewIntoPosition(mDragView, mResizeShadowView, toLocation[0], toLocation[1], mDragView.getAlpha(), DragLayer.ANIMATION_END_REMAIN_VISIBLE, mOnFinishAnimateToShadow);
			}
		}
	};

	/**
	 * Posted so it runs after the pinned view is back in the drag layer. It re-snaps and shows the
	 * frame, then carries out any completion deferred during the realign.
	 */
	private Runnable mOnPinnedViewAddedToDragLayer = new Runnable() {
		@Override
		public void run() {
			mResizeFrame.snapToView(false);
			mResizeFrame.setVisibility(View.VISIBLE);
			mRealigning = false;

			if (mForceComplete) {
				mLauncher.getDragLayer().removeResizeFrame();
				onResizeComplete();
				mForceComplete = false;
			}

		}
	};

	/**
	 * True from onResizeRealign until the pinned view is back in the drag layer. While set it
	 * blocks a second realign, defers completion and refuses value updates.
	 */
	private boolean mRealigning;

	public ClusterResizeFrameHandler(Launcher launcher, ClusterLayout controller) {
		mLauncher = launcher;
		mLayout = controller;

		mClusterRowItemMaxHeight = ClusterLayout.getClusterRowItemMaxHeight(mLauncher);

		mTouchPoint = new int[2];
		mDragLayerPoint = new int[2];

		Resources res = launcher.getResources();
		mFrameSize = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
		mClusterItemSpacing = res.getDimensionPixelOffset(R.dimen.cluster_item_spacing) * 2;
	}

	/**
	 * Does nothing if the item is null, not resizable, or a resize is already running. The view's
	 * position is read before the swap, because the shadow then takes its layout slot. The view is
	 * re-added to the drag layer at that same spot with custom positioning.
	 */
	public void startResize(final ItemInfo itemInfo, View pinnedView, final DragView dragView, final boolean showHandles) {	
		//Return if itemInfo is null or not resizable or if already resizing
		if (itemInfo == null || !itemInfo.isResizable() || mIsResizing) {
			return;
		}
		mIsResizing = true;
		mItemInfo = itemInfo;
		mPinnedView = pinnedView;
		mDragView = dragView;
		final DragLayer dragLayer = mLauncher.getDragLayer();
		int[] pinnedViewLocation = new int[2];
		dragLayer.getLocationInDragLayer(mPinnedView, pinnedViewLocation);
		//Swap the pinned view with the shadow view
		mLayout.swapViewWithShadowView(mPinnedView, mItemInfo, getResizeShadowView(mPinnedView));

		//Add pinned view to layout at same position before it disappears from layout

		DragLayer.LayoutParams lp = new DragLayer.LayoutParams(mPinnedView.getWidth(),
				mPinnedView.getHeight());
		lp.setX(pinnedViewLocation[0]);
		lp.setY(pinnedViewLocation[1]);
		lp.customPosition = true;
		// The drag view's alpha is set first because the pinned view's alpha comes from it: 0.84 -
		// 0.14 = 0.70.
		dragView.setAlpha(DRAG_VIEW_ALPHA);
		dragLayer.addView(mPinnedView, lp);
		mPinnedView.setVisibility(View.VISIBLE);
		mPinnedView.setAlpha(dragView.getAlpha() - ALPHA_OFFSET);

		// Posted so the frame is built around the pinned view after it is in the drag layer. If
		// the drag layer flagged a cancel meanwhile, the resize ends at once.
		mPinnedView.post(new Runnable() {
			@Override
			public void run() {
				mLayout.enableTransitionAnimation(LayoutTransition.CHANGING);
				mLauncher.lockScreenOrientation();
				if(dragLayer.isCancelResize()){
					onResizeComplete();
				}else{
					mResizeFrame = new ClusterResizeFrame(mLauncher, mPinnedView, itemInfo, dragLayer, ClusterResizeFrameHandler.this, showHandles);
					dragLayer.addResizeFrame(mResizeFrame);
				}
			}
		});
		if (pinnedView instanceof ImageHelper.PicassoImageLoader) {
			((ImageHelper.PicassoImageLoader) pinnedView).loadFullImage();
		}
	}

	@Override
	public void onResizeUpdate(int width, int height) {
		// Sizes the shadow to the frame's size. It then reinserts the shadow at the active
		// corner's x, made layout-relative by subtracting the layout's drag layer x.
		mResizeShadowView.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams layoutParams = mResizeShadowView.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;

		boolean addOnTop = true;
		boolean addOnBottom = true;

		mLauncher.getDragLayer().getLocationInDragLayer(mLayout, mDragLayerPoint);
		mResizeFrame.getActiveCornerCoordinates(mTouchPoint);

		// Taller than a row item: both orders become 0. An item already on both rows gets -1 on
		// the side being dragged. A one-row item may be inserted only into its own row.
		if (height > mClusterRowItemMaxHeight) {
			mItemInfo.topOrder = 0;
			mItemInfo.bottomOrder = 0;
		} else if (mItemInfo.isOnBothRows()) {
			if (mResizeFrame.isResizeFromTop()) {
				mItemInfo.topOrder = -1;
				mItemInfo.bottomOrder = 0;
			} else {
				mItemInfo.topOrder = 0;
				mItemInfo.bottomOrder = -1;
			}
		} else {
			if (mItemInfo.isOnlyOnTopRow()) {
				addOnBottom = false;
			} else {
				addOnTop = false;
			}
		}

		mLayout.insertDragShadowAtPosition(mTouchPoint[0] - mDragLayerPoint[0], addOnTop, addOnBottom);
		mResizeShadowView.requestLayout();
	}

	@Override
	public void onResizeRealign() {
		if (mRealigning) {
			return;
		}
		mRealigning = true;
		// setupForAnimation swaps the pinned view for the DragView. The animation is then posted
		// on the DragView so it starts once that view is attached.
		mPinnedView.post(new Runnable() {
			@Override
			public void run() {
				setupForAnimation();
				mDragView.post(mAnimateToShadow);
			}			
		});

	}

	@Override
	public boolean onResizeComplete() {
		// While realigning, the pinned view is not in the drag layer. So the request is stored in
		// mForceComplete and false is returned, and mOnPinnedViewAddedToDragLayer calls back here
		// later.
		if (!mRealigning) {
			DragLayer dragLayer = mLauncher.getDragLayer();
			dragLayer.removeView(mPinnedView);
			mLayout.updateDragShadowInfoOrder(null, mItemInfo);
			mItemInfo.setMostRecentlyUsed();
			int w = mPinnedView.getWidth();
			int h = mPinnedView.getHeight();
			// Pinned item spans are kept without orientation scaling: the border is removed, the
			// rest divided by the scale, and the border added back. With border 8, scale 0.8 and
			// width 208: 200 / 0.8 + 8 = 258.
			if (mItemInfo instanceof PinnedItemInfo) {
				float orientationScale = mLauncher.getResources().getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;
				w = (int) ((w-mFrameSize) / orientationScale + mFrameSize);
				h = (int) ((h-mFrameSize) / orientationScale + mFrameSize);
			} else if (mItemInfo instanceof LauncherAppWidgetInfo) {

				int[] sizeInCell = WidgetController.getWidgetPixelSpanFromLayoutSize(mLauncher, w, h);
				w = sizeInCell[0];
				h = sizeInCell[1];
			}
			int oldSpanX = mItemInfo.spanX;
			int oldSpanY = mItemInfo.spanY;
			mItemInfo.spanX = w;
			mItemInfo.spanY = h;


			//For analytics
			boolean resized = false;
			if (mItemInfo.spanX > oldSpanX || mItemInfo.spanY > oldSpanY) {
				resized = true;
			}
			AnalyticsHelper.onPinItemResize(mLauncher, mItemInfo.itemType, resized);
			LauncherModel.updateItemInDatabase(mLauncher, mItemInfo, ItemInfo.FIELDS_SIZE);

			// Puts the view back in place of the shadow and fades it in. reset must come after
			// this, as it nulls the fields used here.
			View child = mLayout.swapDragShadowWithItem(null, mItemInfo, mPinnedView);
			child.animate().alpha(1.0f).setDuration(100L).start();
			reset();
			mLauncher.unlockScreenOrientation(true);

			mIsResizing = false;
			dragLayer.resetCancelResize();
			return true;
		}
		mForceComplete = true;
		return false;
	}

	/**
	 * Draws the pinned view to a bitmap for the DragView, places the DragView at the pinned view's
	 * drag layer coordinates, and swaps them so only the DragView moves during the animation.
	 */
	private DragLayer setupForAnimation() {
		Bitmap dragBitmap = DragHelper.createDragBitmap(mPinnedView);		
		mDragView.setBitmap(dragBitmap);

		DragLayer.LayoutParams dragViewlp = new DragLayer.LayoutParams(dragBitmap.getWidth(), dragBitmap.getHeight());		
		
		DragLayer.LayoutParams mPinnedViewLp = (DragLayer.LayoutParams) mPinnedView.getLayoutParams();
		
		mDragView.setTranslationX(mPinnedViewLp.getX());
		mDragView.setTranslationY(mPinnedViewLp.getY());
		
		DragLayer dragLayer = mLauncher.getDragLayer();
		dragLayer.addView(mDragView, dragViewlp);
		dragLayer.removeView(mPinnedView);
		
		return dragLayer;
	}

	private void reset() {
		mLayout.disableTransitionAnimation(LayoutTransition.CHANGING);
		mItemInfo = null;
		mPinnedView = null;
		mDragView = null;
	}

	private View getResizeShadowView(View viewToResize) {
		// One shadow view is created lazily and reused for every resize. Each call hides it and
		// copies the view's current size into cluster layout params.
		if (mResizeShadowView == null) {
			mResizeShadowView = new View(mLauncher);
			mResizeShadowView.setBackgroundResource(R.drawable.shadow_resize_frame_holo);
		}
		mResizeShadowView.setVisibility(View.INVISIBLE);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mLayout.generateLayoutParams(viewToResize.getLayoutParams());
		lp.height = viewToResize.getHeight();
		lp.width = viewToResize.getWidth();
		//Make sure that both sides have same amount of padding
		lp.leftMargin = lp.rightMargin = mClusterItemSpacing / 2;
		mResizeShadowView.setLayoutParams(lp);
		return mResizeShadowView;
	}

	@Override
	public void onResizeSnapToView() {
		// Hidden until the next onResizeUpdate shows it again.
		mResizeShadowView.setVisibility(View.INVISIBLE);

	}

	public boolean isResizing() {
		return mIsResizing;
	}
	
	@Override
	public boolean isResizeValueUpdatable(){
		// Frame updates are accepted only during a resize that is neither realigning nor waiting
		// on a forced completion.
		return mIsResizing && !mRealigning && !mForceComplete;
	}

}
