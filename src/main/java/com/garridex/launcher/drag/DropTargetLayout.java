/*
 * Contract that a ViewGroup implements so ShadowDragHandler can place, reorder, swap and remove a
 * drag shadow view inside it. ShadowDragHandler calls swapViewWithShadowView at drag start and
 * insertDragShadowAt on each positioning. On drop it calls updateDragShadowInfoOrder and then
 * swapDragShadowWithItem, and at drag end it calls removeDragShadow.
 */
package com.garridex.launcher.drag;

import android.view.View;

import com.android.launcher2.ItemInfo;

public interface DropTargetLayout {
    /**
     * ShadowDragHandler calls this on drop, before the item is saved, with the dropped item's
     * info.
     */
    void updateDragShadowInfoOrder(View dragShadow, ItemInfo info);

    /**
     * Shows the drag shadow <code>dragShadow</code> at the position under
     * <code>lastTouchX</code>, <code>lastTouchY</code>.
     */
    void insertDragShadowAt(View dragShadow, ItemInfo info, int lastTouchX, int lastTouchY);

    /**
     * Called at drag end only when the shadow still has a parent.
     */
    void removeDragShadow(View dragShadow);

    /**
     * Swaps the drag shadow view, with the actual view. Returns the
     * repositioned, swapped view. Called on drop.
     */
    View swapDragShadowWithItem(View dragShadow, ItemInfo dropInfo, View childDragView);

    /**
     * Swaps the drag shadow view, with the actual view. Called on drag begin.
     */
    void swapViewWithShadowView(View child, ItemInfo info, View dragShadow);

    /**
     * Enable transitions for specified operation types.
     *
     * @param operationType Can be one of LayoutTransition.APPEARING, LayoutTransition.DISAPPEARING,
     * LayoutTransition.CHANGE_APPEARING, LayoutTransition.CHANGE_DISAPPEARING or LayoutTransition.CHANGING.
     */
    void enableTransitionAnimation(int operationType);

    /**
     * Disable transitions for specified operation type.
     *
     * @param operationType Can be one of LayoutTransition.APPEARING, LayoutTransition.DISAPPEARING,
     * LayoutTransition.CHANGE_APPEARING, LayoutTransition.CHANGE_DISAPPEARING or LayoutTransition.CHANGING.
     */
    void disableTransitionAnimation(int operationType);
}
