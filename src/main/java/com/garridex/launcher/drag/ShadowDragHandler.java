/*
 * A drag handler for DropTargetLayout view groups that stands in for the dragged item inside the
 * layout with an ImageView shadow of the drag outline. The shadow is created at the first drag
 * start and reused afterwards. Entering refreshes and shows the shadow, and each positioning moves
 * it to the drag-drop point. On drop the layout swaps the shadow for the real item, and at drag
 * end a shadow that is still attached is cleared and removed.
 */
package com.garridex.launcher.drag;

import android.animation.LayoutTransition;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher2.DragSource;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;

public class ShadowDragHandler<DragLayout extends ViewGroup & DropTargetLayout> extends BaseDragHandler<DragLayout> {

    private static final String TAG = "ShadowDragHandler";
    protected ImageView mDragShadow;
    /**
     * Passed to DragHelper.getDragDropPoint and replaced by its result on every positioning.
     */
    private int[] mDragDropPoint;

    public ShadowDragHandler(DragLayout layout) {
        super(layout);
    }

    @Override
    public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
        super.onDragStart(source, info, dragAction);
        if (mDragShadow == null) {
            mDragShadow = createDragShadowView();
        }
    }

    @Override
    public void onDragEnter(DropTarget.DragObject dragObject) {
        super.onDragEnter(dragObject);
        // The CHANGING transition runs only while the drag is inside the layout; onDragExit turns
        // it off again.
        mLayout.enableTransitionAnimation(LayoutTransition.CHANGING);
        resetDragShadow();
        // The bitmap is refreshed only when the shadow is not in the layout, so re-entering while
        // it is still attached keeps the current image.
        if (mDragShadow.getParent() == null) {
            updateDragShadowView(dragObject);
        }
        mDragShadow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDragExit(DropTarget.DragObject dragObject) {
        super.onDragExit(dragObject);
        mLayout.disableTransitionAnimation(LayoutTransition.CHANGING);
    }

    @Override
    public void onDragEnd() {
        super.onDragEnd();
        // After a drop the shadow may already have been swapped out of the layout, so it is
        // cleared and removed only if it still has a parent.
        if (mDragShadow != null && mDragShadow.getParent() != null) {
            mDragShadow.setImageBitmap(null);
            mLayout.removeDragShadow(mDragShadow);
        }
    }

    @Override
    protected final void removeViewOnBeginDrag(View child, ItemInfo info) {
        mLayout.swapViewWithShadowView(child, info, null);
    }

    @Override
    protected final void positionDragShadow(DropTarget.DragObject dragObject) {
        mDragDropPoint = DragHelper.getDragDropPoint(dragObject, mDragDropPoint);
        mLayout.insertDragShadowAt(mDragShadow, dragObject.dragInfo, mDragDropPoint[0], mDragDropPoint[1]);
    }

    @Override
    protected boolean saveDroppedItemToDB(DropTarget.DragObject dragObject, ItemInfo dropItem) {
        // Runs before the base save, so the order taken from the shadow's place is on dropItem
        // when it is saved.
        mLayout.updateDragShadowInfoOrder(mDragShadow, dropItem);
        return super.saveDroppedItemToDB(dragObject, dropItem);
    }

    @Override
    protected View addViewOnDrop(ItemInfo dropItemInfo, boolean success) {
        // The success flag is ignored; the layout's swap always decides which view is returned.
        return mLayout.swapDragShadowWithItem(mDragShadow, dropItemInfo, mChildDragView);
    }

    /**
     * Creates the view shown as the drag shadow in the layout while an item
     * is dragged.
     */
    protected ImageView createDragShadowView() {
        return new ImageView(mLauncher);
    }

    protected final void updateDragShadowView(DropTarget.DragObject dragObject) {
        Bitmap outlineBitmap = getDragShadowBitmap(dragObject);
        mDragShadow.setImageBitmap(outlineBitmap);
        ViewGroup.LayoutParams params = mDragShadow.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.height = outlineBitmap.getHeight();
        // Height matches the bitmap, width is two pixels narrower. For example, a 120x80 outline
        // gives a 118x80 shadow. Existing layout params are reused.
        params.width = outlineBitmap.getWidth() - 2;
        mDragShadow.setLayoutParams(params);
    }

    protected Bitmap getDragShadowBitmap(DropTarget.DragObject dragObject) {
        return dragObject.dragOutline;
    }

    private void resetDragShadow() {
        // Clears any alpha or horizontal shift left on the reused shadow from an earlier drag.
        if (mDragShadow != null) {
            mDragShadow.setAlpha(1.0f);
            mDragShadow.setTranslationX(0);
        }
    }
}
