/*
 * Hover target for dragging one item onto a cluster view. While hovering, the view is hidden and a
 * blurred, slightly enlarged outline image is added to the drag layer in its place. A drop hands
 * the hover view, drag object and outline view to CreateTapestryFlowController. removeHoverOutline
 * takes the outline away and shows the view again.
 */
package com.garridex.launcher.drag;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DropTarget;
import com.android.launcher2.HolographicOutlineHelper;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.tapestry.view.AppBarView;

public class ClusterHoverTarget extends HoverTarget {

	/**
	 * One ImageView reused for every hover; it is in the drag layer only between setHoverState and
	 * removeHoverOutline.
	 */
	private ImageView mHoverOutlineView;

	public ClusterHoverTarget(Launcher launcher) {
		super(launcher);
		mHoverOutlineView = new ImageView(launcher);
	}

	@Override
	public void onDrop(DropTarget.DragObject dragObject) {
		// The outline stays in place on a drop, because unsetHoverState removes it only for
		// incomplete drags.
		CreateTapestryFlowController controller = new CreateTapestryFlowController(getLauncher(), this, mHoverView, dragObject, mHoverOutlineView);
		controller.start();
	}

	@Override
	protected boolean canHover(DropTarget.DragObject dragObject) {
		ItemInfo hoverItemInfo = (ItemInfo)mHoverView.getTag();
		boolean isSameContentId = false;
		if(LauncherSettings.Favorites.isKoboContentType(hoverItemInfo) && 
				LauncherSettings.Favorites.isKoboContentType(dragObject.dragInfo)){
			// Both infos are cast to BookInfo only after both pass isKoboContentType, and dropping
			// a book on another entry for the same volumeID is refused.
			isSameContentId = ((BookInfo)hoverItemInfo).volumeID.equals(((BookInfo)dragObject.dragInfo).volumeID);
		}		
		// App-bar views never accept apps or shortcuts, and the current tapestry must allow
		// creating a new tapestry.
		return !((mHoverView instanceof AppBarView) && (dragObject.dragInfo instanceof ApplicationInfo || dragObject.dragInfo instanceof ShortcutInfo)) &&
			   LauncherModel.getCurrentTapestry().isNewTapestryCreatable() && !isSameContentId &&
			   super.canHover(dragObject);
	}

	// Draws the view into a bitmap padded by the outer blur radius and applies a blurred outline
	private Bitmap createDragOutline(View v, Resources resources) {
		int mMaxOuterBlurRadius = HolographicOutlineHelper.MAX_OUTER_BLUR_RADIUS;
		final int outlineColor = resources.getColor(android.R.color.holo_blue_light);
		// For example, a 100x80 view with radius 12 gives a 112x92 bitmap.
		final Bitmap answer = Bitmap.createBitmap(v.getWidth() + mMaxOuterBlurRadius, v.getHeight() + mMaxOuterBlurRadius,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas();
		canvas.setBitmap(answer);
		canvas.save();
		// Shifting by half the radius centres the view in the padded bitmap, so in that example it
		// is drawn at 6,6.
		canvas.translate(-v.getScrollX() + mMaxOuterBlurRadius / 2, -v.getScrollY() + mMaxOuterBlurRadius / 2);
		v.draw(canvas);
		canvas.restore();

		final HolographicOutlineHelper sOutlineHelper = new HolographicOutlineHelper();
		sOutlineHelper.applyThickExpensiveOutlineWithBlur(answer, canvas, outlineColor, outlineColor, false);
		// Detaches the bitmap from the canvas once drawing is done.
		canvas.setBitmap(null);

		return answer;
	}

	@Override
	protected void setHoverState(DropTarget.DragObject dragObject) {

		Bitmap outline = createDragOutline(mHoverView, getLauncher().getResources());
		DragLayer dragLayer = getDragLayer();
		Rect rec = new Rect();
		dragLayer.getDescendantRectRelativeToSelf(mHoverView, rec);

		// The real view is hidden so that only the outline shows where it was.
		mHoverView.setVisibility(View.GONE);

		DragLayer.LayoutParams lp = new DragLayer.LayoutParams(outline.getWidth(), outline.getHeight());
		// Half the padding on each axis, so the larger outline stays centred over the view's
		// original rectangle.
		int xDiff = (outline.getWidth() - mHoverView.getWidth()) / 2;
		int yDiff = (outline.getHeight() - mHoverView.getHeight()) / 2;
		lp.setX(rec.left - xDiff);
		lp.setY(rec.top - yDiff);
		lp.customPosition = true;
		mHoverOutlineView.setImageBitmap(outline);
		mHoverOutlineView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100);
		// Inserted just below the topmost child of the drag layer.
		dragLayer.addView(mHoverOutlineView, dragLayer.getChildCount() - 1, lp);
	}

	@Override
	public void unsetHoverState(DropTarget.DragObject dragObject) {
		
		// A completed drop keeps the outline for the drop flow; other exits remove it.
		if(dragObject != null && !dragObject.dragComplete){
			removeHoverOutline();
		}
		
	}

	public void removeHoverOutline() {	
		DragLayer dragLayer = getDragLayer();
		dragLayer.removeView(mHoverOutlineView);
		mHoverOutlineView.setImageBitmap(null);
		mHoverView.setVisibility(View.VISIBLE);
	}

}
