/*
 * Something a dragged item can be dropped on. The DragController finds the target under the touch
 * from its hit rect and its location in the drag layer, offers the drag only when isDropEnabled,
 * sends enter, over and exit while the touch moves, and acceptDrop then onDrop on release.
 * getDropTargetDelegate may hand the drag to another target. DragObject is the state of the
 * running drag that targets and sources read and write.
 */
package com.android.launcher2;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.garridex.launcher.item.TapestryInfo;

public interface DropTarget {

    class DragObject {
        /** Touch point relative to the current target (to the drag layer when there is none). */
        public int x;
        public int y;
        /** Touch point inside the drag view. */
        public int xOffset;
        public int yOffset;
        /** Set once the touch was released or the drag cancelled. */
        public boolean dragComplete;
        public DragView dragView;
        public ItemInfo dragInfo;
        public DragSource dragSource;
        public Bitmap dragOutline;
        /** True leaves the drag view in place after the drop for whoever animates and removes it. */
        public boolean deferDragViewCleanupPostAnimation = true;
        /** Set by a target whose drop ends later, in DragController.onDeferredDropCompleted. */
        public boolean deferDropCompleted;
        /** True while the touch sits in an edge zone that scrolls the wall. */
        public boolean dragCausingScroll;
        public boolean skipAnimationOnCancel;
        /** The tapestry shown, and how deep it is, when the drag began. */
        public TapestryInfo tapestryInfo;
        public int itemDragLevel;
        /** The item's place before the drag, filled by the source's saveOldPosition. */
        public int itemPosition;
        public String itemLayoutPosition;
    }

    boolean isDropEnabled(DragObject dragObject);

    void onDrop(DragObject dragObject);

    void onDragEnter(DragObject dragObject);

    void onDragOver(DragObject dragObject);

    void onDragExit(DragObject dragObject);

    void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec);

    boolean acceptDrop(DragObject dragObject);

    DropTarget getDropTargetDelegate(DragObject dragObject);

    void getHitRect(Rect outRect);

    void getLocationInDragLayer(int[] loc);

    int getLeft();

    int getTop();
}
