/*
 * Turns drag deltas into layout params for a resize frame and for the view it resizes. startResize
 * records the view's baseline size without the pinned border, its position, the allowed delta
 * limits, the frame's active handles and the frame's offsets from the view. updateFrameLayout and
 * updateViewLayout apply the same edge logic to each target, so startResize must run before
 * either.
 */
package com.garridex.launcher.resize;

import android.content.Context;
import android.view.View;

import com.android.launcher2.DragLayer;
import com.android.launcher2.ItemInfo;
import com.garridex.launcher.R;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.tapestry.view.ClusterLayout;

public class ClusterResizeViewHelper {

	/**
	 * Bit flags with values 1, 2, 4 and 8, combined by getActiveHandleFlag. updateLayout reads
	 * only LEFT and TOP.
	 */
	public static int ACTIVE_HANDLE_LEFT = 1 << 0;
	public static int ACTIVE_HANDLE_TOP = 1 << 1;
	public static int ACTIVE_HANDLE_RIGHT = 1 << 2;
	public static int ACTIVE_HANDLE_BOTTOM = 1 << 3;

	private int mActiveHandleFlags;
	private int mBaselineViewWidth;
	private int mBaselineViewHeight;
	private int mBaselineViewX;
	private int mBaselineViewY;
	private View mViewToResize;
	private ItemInfo mItemInfo;

	private int mMinAllowedDeltaX;
	private int mMinAllowedDeltaY;
	private int mMaxAllowedDeltaY;
	private ClusterResizeFrame mResizeFrame;

	private int mMaxViewSizeHeight;

	/**
	 * Pinned border on both sides, or 0 for other items, in which case baselines are the full view
	 * size.
	 */
	private int mItemFrameSize;

	private boolean mIsCenterResize;

	private float mOrientationScaleFactor;

	//For resize frame
	private int xDiff;

	/**
	 * Offsets of the frame from the view, with xDiff, added only to frame params so the frame
	 * keeps its margin around the resized view.
	 */
	private int yDiff;
	private int widthDiff;
	private int heightDiff;

	public ClusterResizeViewHelper(Context context, View viewToResize, ClusterResizeFrame frame, ItemInfo itemInfo, boolean isCenterResize) {
		mViewToResize = viewToResize;
		mItemInfo = itemInfo;
		mResizeFrame = frame;
		mMaxViewSizeHeight = ClusterLayout.getItemMaxHeight(context);
		mIsCenterResize = isCenterResize;
		if (itemInfo instanceof PinnedItemInfo) {
			mItemFrameSize = context.getResources().getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2; //*2 because of border+width from both sides.
		} else {
			mItemFrameSize = 0;
		}
		mOrientationScaleFactor = context.getResources().getInteger(R.integer.pinned_item_orientation_scale_percentile)/100.0f;
	}
	
	public void startResize() {
		//Resize baseline view adjusting border width(border width x2)
		mBaselineViewWidth = mViewToResize.getWidth() - mItemFrameSize;
		mBaselineViewHeight = mViewToResize.getHeight() - mItemFrameSize;
		
		mBaselineViewX = mViewToResize.getLeft();
		mBaselineViewY = mViewToResize.getTop();

		// Limits come from the minimum spans scaled by orientation. Width 300, minSpanX 200 and
		// scale 0.8 give 300 - 160 = 140. The max y delta is the room left below the item max
		// height.
		mMinAllowedDeltaX = (int) (mViewToResize.getWidth() - (mItemInfo.minSpanX * mOrientationScaleFactor));
		mMinAllowedDeltaY = (int) (mViewToResize.getHeight() - (mItemInfo.minSpanY * mOrientationScaleFactor));
		mMaxAllowedDeltaY = mMaxViewSizeHeight - mViewToResize.getHeight();
		mActiveHandleFlags = mResizeFrame.getActiveHandleFlags();
		
		xDiff = mResizeFrame.getLeft() - mBaselineViewX;
		yDiff = mResizeFrame.getTop() - mBaselineViewY;
		widthDiff = mResizeFrame.getMeasuredWidth() - mBaselineViewWidth;
		heightDiff = mResizeFrame.getMeasuredHeight() - mBaselineViewHeight;
	}

	public void updateFrameLayout(int deltaX, int deltaY) {
		DragLayer.LayoutParams frameParams = (DragLayer.LayoutParams) mResizeFrame.getLayoutParams();
		updateLayout(frameParams, mBaselineViewX, mBaselineViewY, 
				mBaselineViewWidth, mBaselineViewHeight, deltaX, deltaY, true);
	}
	
	public DragLayer.LayoutParams updateViewLayout(int deltaX, int deltaY) {
		DragLayer.LayoutParams viewToResizeParams = (DragLayer.LayoutParams) mViewToResize.getLayoutParams();
		updateLayout(viewToResizeParams, mBaselineViewX, mBaselineViewY, 
				mBaselineViewWidth, mBaselineViewHeight, deltaX, deltaY, false);
		// Baselines exclude the border, so it is added back here to give the view's full size.
		viewToResizeParams.width += mItemFrameSize;
		viewToResizeParams.height += mItemFrameSize;
		return viewToResizeParams;
	}
	
	public int getMinAllowedDeltaX() {
		return mMinAllowedDeltaX;
	}
	
	public int getMinAllowedDeltaY() {
		return mMinAllowedDeltaY;
	}

	public int getMaxAllowedDeltaY() {
		return mMaxAllowedDeltaY;
	}

	public int getBaselineViewWidth() {
		return mBaselineViewWidth;
	}
	
	public int getBaselineViewHeight() {
		return mBaselineViewHeight;
	}
	
	public boolean isHorizontalView() {
		return mBaselineViewWidth > mBaselineViewHeight;
	}
	
	private void updateLayout(DragLayer.LayoutParams lp, int baselineViewX, int baselineViewY, 
			int baselineViewWidth, int baselineViewHeight,  
			int deltaX, int deltaY, boolean isFrameResize) {
		
		// On a moving near edge the size changes by the negated delta, so a left or top drag of
		// -30 grows the size by 30. Center resize treats both near edges as moving.
		boolean moveLeftEdge = mIsCenterResize ? true : (mActiveHandleFlags & ACTIVE_HANDLE_LEFT) != 0;
		boolean moveTopEdge = mIsCenterResize ?  true : (mActiveHandleFlags & ACTIVE_HANDLE_TOP) != 0;
		
		deltaY = moveTopEdge ? -deltaY : deltaY;
		int[] newSize = new int[2];
		newSize[0] = baselineViewWidth  + (moveLeftEdge ? -deltaX : deltaX);
		newSize[1] = baselineViewHeight + deltaY;
		
		// adjustNewSize may change the array in place, and the position math below uses the
		// adjusted size.
		if (mViewToResize instanceof ResizeView) {
			((ResizeView)mViewToResize).adjustNewSize(newSize);
		}
		
		int newX;
		int newY;

		// The near edge shifts by the size change, only half of it in center resize. Width 200 to
		// 170 with the left handle moves x right by 30, or by 15 when centered. Right or bottom
		// drags leave x and y alone.
		if (moveLeftEdge) {
			int dX = baselineViewWidth - newSize[0];
			newX = baselineViewX + (mIsCenterResize ? dX / 2 : dX);
			lp.x = newX + (isFrameResize ? xDiff : 0);
		}
		if (moveTopEdge) {
			int dY = baselineViewHeight - newSize[1];
			newY = baselineViewY + (mIsCenterResize ? dY / 2 : dY);
			lp.y = newY + (isFrameResize ? yDiff : 0);
		}
		lp.width = newSize[0] + (isFrameResize ? widthDiff : 0);
		lp.height = newSize[1] + (isFrameResize ? heightDiff : 0);

	}

	public interface ResizeView {
		public void adjustNewSize(int[] size);
	}
	
	public static int getActiveHandleFlag(boolean left, boolean top, boolean right, boolean bottom) {
		int flag = 0;
		if (left) {
			flag |= ACTIVE_HANDLE_LEFT;
		}
		if (top) {
			flag |= ACTIVE_HANDLE_TOP;
		}
		if (right) {
			flag |= ACTIVE_HANDLE_RIGHT;
		}
		if (bottom) {
			flag |= ACTIVE_HANDLE_BOTTOM;
		}
		return flag;
	}
	
}
