/*
 * A drop target tied to one view that switches to a hovering state once a drag dwells over the
 * view. The drag must stay inside a small square around one point for HOVER_TIME milliseconds,
 * after which isDropEnabled reports true. A static list of weak references keeps at most one
 * target per view. Each target follows its view's attach state to add itself to, or remove itself
 * from, the drag controller. Entering dims the view and exiting restores it and clears the hover
 * state, so every new entry needs the full dwell time.
 */
package com.garridex.launcher.drag;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.android.launcher2.Alarm;
import com.android.launcher2.DragController;
import com.android.launcher2.DragLayer;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.OnAlarmListener;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HoverTarget implements DropTarget, View.OnAttachStateChangeListener {

    private static final String TAG = "HoverTarget";
    private static final int HOVER_TIME = 300;
    /**
     * Cleared references are pruned only while unregisterTargetsForView walks the list.
     */
    private static List<WeakReference<HoverTarget>> sHoverTargets = new LinkedList<WeakReference<HoverTarget>>();
    protected Launcher mLauncher;
    protected View mHoverView;
    private int[] mDragPoint = new int[2];
    private Rect mTouchSlopArea = new Rect();
    private int mTouchSlop;
    private boolean mIsHovering = false;
    private Alarm mHoverAlarm = new Alarm();

    public static void registerHoverTarget(View hoverView, HoverTarget hoverTarget) {
        // First, make sure there is no old target registered for it
        unregisterTargetsForView(hoverView);
        hoverTarget.setHoverView(hoverView);
        sHoverTargets.add(new WeakReference<HoverTarget>(hoverTarget));
    }

    public static void unregisterTargetsForView(View hoverView) {
        Iterator<WeakReference<HoverTarget>> iter = sHoverTargets.iterator();
        while (iter.hasNext()) {
            WeakReference<HoverTarget> ref = iter.next();
            HoverTarget target = ref.get();
            if (target == null) {
                iter.remove();
            } else if (target.mHoverView == hoverView) {
                iter.remove();
                target.setHoverView(null);
            }
        }
    }

    public HoverTarget(Launcher launcher) {
        mLauncher = launcher;
        mTouchSlop = mLauncher.getResources().getDimensionPixelSize(R.dimen.hover_target_slop_margin);
    }

    protected DragLayer getDragLayer() {
        return mLauncher.getDragLayer();
    }

    protected Launcher getLauncher() {
        return mLauncher;
    }

    protected View getHoverView() {
        return mHoverView;
    }

    /**
     * Unhooks from the old view first, so that its attach events no longer add this target. The
     * new target is added to the drag controller at once only if the view already has a window
     * token; otherwise onViewAttachedToWindow adds it later.
     */
    protected void setHoverView(View hoverView) {
        if (mHoverView != null) {
            mHoverView.removeOnAttachStateChangeListener(this);
            getDragController().removeDropTarget(this);
        }
        mHoverView = hoverView;
        if (mHoverView != null) {
            mHoverView.addOnAttachStateChangeListener(this);
            if (mHoverView.getWindowToken() != null) {
                getDragController().addDropTarget(this, 50);
            }
        }
    }

    private OnAlarmListener mHoverAlarmListener = new OnAlarmListener() {
        @Override
        public void onAlarm(Alarm alarm) {
            // Marks hovering only if a drag is still running and the last touch is still inside
            // the slop square, meaning the pointer stayed put. After this, isDropEnabled returns
            // true until reset.
            if (mHoverView != null && getDragController().isDragging() && isLastTouchInSlop(mDragPoint)) {
                mIsHovering = true;
                getDragController().forceMoveEvent();
            }
        }
    };

    @Override
    public final boolean isDropEnabled(DragObject dragObject) {
        boolean result = false;
        if (canHover(dragObject)) {
            if (mIsHovering) {
                result = true;
            } else if (!dragObject.dragCausingScroll) {
                if (isLastTouchInBounds(mDragPoint)) {
                    if (!isLastTouchInSlop(mDragPoint)) {
                        centerSlopAt(mDragPoint[0], mDragPoint[1]);
                        setAlarm(mHoverAlarmListener, HOVER_TIME);
                    }
                } else {
                    reset();
                }
            }
        }
        return result;
    }

    protected DragController getDragController() {
        return mLauncher.getDragController();
    }

    protected void centerSlopAt(int x, int y) {
        mTouchSlopArea.set(x - mTouchSlop, y - mTouchSlop, x + mTouchSlop, y + mTouchSlop);
    }

    protected boolean isLastTouchInBounds(int[] coords) {
        // Fills coords with the last move point; the boolean result is used as whether that point
        // lies on this target.
        return getDragController().getLastMoveCoords(this, coords);
    }

    protected boolean isLastTouchInSlop(int[] coords) {
        // An empty slop rect contains no point, so after reset the first in-bounds touch always
        // starts a new dwell.
        return isLastTouchInBounds(coords) ? mTouchSlopArea.contains(coords[0], coords[1]) : false;
    }

    protected void setAlarm(OnAlarmListener listener, long timeDelay) {
        // Cancelling first keeps at most one pending alarm, and each call restarts the full delay.
        mHoverAlarm.cancelAlarm();
        mHoverAlarm.setOnAlarmListener(listener);
        mHoverAlarm.setAlarm(timeDelay);
    }

    /**
     * Unlike unsetHoverState, this does not check for a null hover view.
     */
    protected void setHoverState(DragObject dragObject) {
        // Default implementation sets alpha to 50%
        mHoverView.setAlpha(.5f);
    }

    protected void unsetHoverState(DragObject dragObject) {
        // Default implementation resets alpha
        if (mHoverView != null) {
            mHoverView.setAlpha(1.0f);
        }
    }

    /**
     * Called on drag exit and when the touch leaves the bounds, so hovering never carries over to
     * a later entry.
     */
    protected void reset() {
        mIsHovering = false;
        mHoverAlarm.cancelAlarm();
        mTouchSlopArea.setEmpty();
    }

    protected boolean canHover(DragObject dragObject) {
        // The hover view's tag must be an ItemInfo. Hovering is allowed only when bit 0x40 is
        // clear in that item's status and bit 0x80 is clear in the dragged item's status.
        ItemInfo info = (ItemInfo) mHoverView.getTag();
        return ((info.status & 0x40) == 0 && ((dragObject.dragInfo.status & 0x80) == 0));
    }

    protected boolean canDrop(DragObject dragObject) {
        // Implementation detail: same as canHover
        return canHover(dragObject);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        // Nothing to do
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        setHoverState(dragObject);
    }

    @Override
    public void onDragOver(DragObject dragObject) {

    }

    @Override
    public void onDragExit(DragObject dragObject) {
        unsetHoverState(dragObject);
        reset();
    }

    @Override
    public void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec) {
        // Nothing to do
    }

    @Override
    public DropTarget getDropTargetDelegate(DragObject dragObject) {
        return null;
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        // Goes through canDrop, so a subclass can change drop acceptance without changing hover
        // behaviour.
        return canDrop(dragObject);
    }

    @Override
    public void getHitRect(Rect outRect) {
        // With no hover view the rect is empty, so hit tests against this target miss.
        if (mHoverView != null) {
            mHoverView.getHitRect(outRect);
        }
        else {
            outRect.setEmpty();
        }
    }

    @Override
    public void getLocationInDragLayer(int[] loc) {
        // This method and getLeft/getTop below assume a hover view is set.
        mLauncher.getDragLayer().getLocationInDragLayer(mHoverView, loc);
    }

    @Override
    public int getLeft() {
        return mHoverView.getLeft();
    }

    @Override
    public int getTop() {
        return mHoverView.getTop();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Attaching and detaching keep the drag controller's registration in step with the view,
        // using the same value 50 as setHoverView.
        getDragController().addDropTarget(this, 50);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        getDragController().removeDropTarget(this);
    }

}
