/*
 * What the DragController scrolls while a drag is held near the left or right edge of the drag
 * layer (the Wall). onEnterScrollArea is asked when the touch enters an edge zone (direction 0 is
 * left, 1 right) and may refuse; scroll is then called after a short wait, and again each time the
 * scroller asks the controller to re-trigger; onExitScrollArea ends it when the touch leaves the
 * zone or the drag ends.
 */
package com.android.launcher2;

public interface DragContinualScroller {
    boolean onEnterScrollArea(int x, int y, int direction);

    /** x is the touch x in the drag layer, scrollThreshold the width of the edge zone. */
    void scroll(int x, int scrollThreshold);

    boolean onExitScrollArea();
}
