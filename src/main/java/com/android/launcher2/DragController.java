/*
 * Runs drag and drop. startDrag puts a DragView under the finger and tells the DragListeners; the
 * DragLayer then hands over every touch, and each move is sent to the drop target under the point
 * as enter, over and exit. Targets are tried from the highest priority down, and within a
 * priority the newest first, so views nested in a registered layout win over it. Releasing the
 * touch offers the drop to that target and reports the result to the drag source, unless the
 * target defers it until onDeferredDropCompleted. While the touch stays near the left or right
 * edge of the drag layer the Wall is asked to scroll.
 */
package com.android.launcher2;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.drag.BaseDragHandler;
import com.garridex.launcher.drag.view.AppBarDragView;
import com.garridex.launcher.tapestry.view.AppBarView;

import java.util.ArrayList;

public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    private static final int SCROLL_LEFT = 0;
    private static final int SCROLL_RIGHT = 1;
    /** How long the touch must stay in an edge zone before the wall scrolls. */
    private static final int SCROLL_DELAY = 500;
    /** Wait before scrolling again on reTriggerScrollEvent; longer than a wall page flip. */
    private static final int RESCROLL_DELAY = 900;

    public interface DragListener {
        void onDragStart(DragSource source, ItemInfo info, int dragAction);

        void onDragEnd();
    }

    private final Launcher mLauncher;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Width of the edge zones that scroll the wall. */
    private final int mScrollZone;

    /** Kept sorted by ascending priority, in the same order as mDropTargets. */
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final ArrayList<Integer> mDropTargetPriorities = new ArrayList<Integer>();
    private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();

    private boolean mDragging;
    private DropTarget.DragObject mDragObject;
    /** A dropped drag whose target finishes it later. */
    private DropTarget.DragObject mDeferredDragObject;
    private DropTarget mLastDropTarget;
    /** Last touch point in the drag layer. */
    private final int[] mLastTouch = new int[2];
    private final int[] mCoordinatesTemp = new int[2];
    private final Rect mRectTemp = new Rect();
    private boolean mInScrollArea;

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragging && mInScrollArea) {
                getScroller().scroll(mLastTouch[0], mScrollZone);
            }
        }
    };

    public DragController(Launcher launcher) {
        mLauncher = launcher;
        mScrollZone = launcher.getResources().getDimensionPixelSize(R.dimen.continual_scroll_zone);
    }

    private DragContinualScroller getScroller() {
        return mLauncher.getWall();
    }

    /**
     * Starts a drag of b, whose top-left is at dragLayerX, dragLayerY and which is shown at
     * initialScale; the current touch point becomes the registration point. onDragBegun (may be
     * null) runs once the drag view is up, to take the dragged view out of its layout. A drag
     * from an app bar in a layout gets an AppBarDragView, which can fly its icons apart on a drop.
     */
    public void startDrag(Bitmap b, Bitmap outline, int dragLayerX, int dragLayerY,
            DragSource source, ItemInfo dragInfo, int dragAction, float initialScale,
            Runnable onDragBegun) {
        if (mDragging) {
            cancelDrag();
        }
        int touchX = mLastTouch[0];
        int touchY = mLastTouch[1];
        int registrationX = touchX - dragLayerX;
        int registrationY = touchY - dragLayerY;

        DropTarget.DragObject d = new DropTarget.DragObject();
        d.xOffset = registrationX;
        d.yOffset = registrationY;
        d.dragSource = source;
        d.dragInfo = dragInfo;
        d.dragOutline = outline;
        d.tapestryInfo = LauncherModel.getCurrentTapestry();
        d.itemDragLevel = LauncherModel.getCurrentLevelsDeep();
        source.saveOldPosition(d, dragInfo);

        View sourceView = source instanceof BaseDragHandler
                ? ((BaseDragHandler<?>) source).getChildDragView() : null;
        if (sourceView instanceof AppBarView) {
            d.dragView = new AppBarDragView((AppBarView) sourceView, mLauncher, b, registrationX,
                    registrationY, 0, 0, b.getWidth(), b.getHeight(), initialScale);
        } else {
            d.dragView = new DragView(mLauncher, b, registrationX, registrationY, 0, 0,
                    b.getWidth(), b.getHeight(), initialScale);
        }
        mDragObject = d;
        mDragging = true;
        for (DragListener listener : new ArrayList<DragListener>(mListeners)) {
            listener.onDragStart(source, dragInfo, dragAction);
        }

        d.dragView.show(touchX, touchY, null);
        if (onDragBegun != null) {
            onDragBegun.run();
        }
        handleMoveEvent(touchX, touchY);
    }

    public boolean isDragging() {
        return mDragging;
    }

    /** The running drag, or null. */
    public DropTarget.DragObject getCurrentDragObject() {
        return mDragObject;
    }

    public View getDragView() {
        return mDragObject != null ? mDragObject.dragView : null;
    }

    public void addDragListener(DragListener listener) {
        mListeners.add(listener);
    }

    public void removeDragListener(DragListener listener) {
        mListeners.remove(listener);
    }

    public void addDropTarget(DropTarget target) {
        addDropTarget(target, 0);
    }

    /** Higher priorities are tried first; adding a target again moves it. */
    public void addDropTarget(DropTarget target, int priority) {
        removeTarget(target);
        int index = mDropTargets.size();
        while (index > 0 && mDropTargetPriorities.get(index - 1) > priority) {
            index--;
        }
        mDropTargets.add(index, target);
        mDropTargetPriorities.add(index, priority);
    }

    /** A target removed while the drag is over it gets its exit first. */
    public void removeDropTarget(DropTarget target) {
        if (mDragging && target == mLastDropTarget) {
            mLastDropTarget = null;
            target.onDragExit(mDragObject);
        }
        removeTarget(target);
    }

    private void removeTarget(DropTarget target) {
        int index = mDropTargets.indexOf(target);
        if (index >= 0) {
            mDropTargets.remove(index);
            mDropTargetPriorities.remove(index);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setLastTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                setLastTouch(ev);
                if (mDragging) {
                    handleMoveEvent(mLastTouch[0], mLastTouch[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
                setLastTouch(ev);
                if (mDragging) {
                    drop(mLastTouch[0], mLastTouch[1]);
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return mDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setLastTouch(ev);
                handleMoveEvent(mLastTouch[0], mLastTouch[1]);
                break;
            case MotionEvent.ACTION_UP:
                setLastTouch(ev);
                drop(mLastTouch[0], mLastTouch[1]);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    /** Keeps the touch point inside the drag layer. */
    private void setLastTouch(MotionEvent ev) {
        View dragLayer = mLauncher.getDragLayer();
        mLastTouch[0] = (int) Math.max(0, Math.min(ev.getX(), dragLayer.getWidth() - 1));
        mLastTouch[1] = (int) Math.max(0, Math.min(ev.getY(), dragLayer.getHeight() - 1));
    }

    /** Repeats the last move, so targets see a change of state while the touch stands still. */
    public void forceMoveEvent() {
        if (mDragging) {
            handleMoveEvent(mLastTouch[0], mLastTouch[1]);
        }
    }

    /**
     * Writes the last touch point relative to the target into coords and returns whether the
     * point lies on the target.
     */
    public boolean getLastMoveCoords(DropTarget target, int[] coords) {
        return hitTest(target, mLastTouch[0], mLastTouch[1], coords);
    }

    private boolean hitTest(DropTarget target, int x, int y, int[] coords) {
        Rect r = mRectTemp;
        target.getHitRect(r);
        target.getLocationInDragLayer(coords);
        r.offset(coords[0] - target.getLeft(), coords[1] - target.getTop());
        boolean inside = r.contains(x, y);
        coords[0] = x - coords[0];
        coords[1] = y - coords[1];
        return inside;
    }

    private void handleMoveEvent(int x, int y) {
        DropTarget.DragObject d = mDragObject;
        mLastTouch[0] = x;
        mLastTouch[1] = y;
        d.dragView.move(x, y);
        checkScrollState(x, y);
        d.dragCausingScroll = mInScrollArea;

        DropTarget target = findDropTarget(x, y);
        if (target != mLastDropTarget) {
            DropTarget last = mLastDropTarget;
            mLastDropTarget = target;
            if (last != null) {
                last.onDragExit(d);
            }
            if (target != null) {
                target.onDragEnter(d);
            }
        }
        if (target != null && mDragging) {
            target.onDragOver(d);
        }
    }

    /** Also leaves the point relative to the found target in the drag object's x and y. */
    private DropTarget findDropTarget(int x, int y) {
        DropTarget.DragObject d = mDragObject;
        int[] coords = mCoordinatesTemp;
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = mDropTargets.get(i);
            boolean inside = hitTest(target, x, y, coords);
            d.x = coords[0];
            d.y = coords[1];
            // Asked even when the point is elsewhere, so hover targets can reset themselves.
            if (target.isDropEnabled(d) && inside) {
                DropTarget delegate = target.getDropTargetDelegate(d);
                if (delegate != null) {
                    hitTest(delegate, x, y, coords);
                    d.x = coords[0];
                    d.y = coords[1];
                    return delegate;
                }
                return target;
            }
        }
        d.x = x;
        d.y = y;
        return null;
    }

    private void checkScrollState(int x, int y) {
        int width = mLauncher.getDragLayer().getWidth();
        boolean inZone = x < mScrollZone || x > width - mScrollZone;
        if (!inZone) {
            if (mInScrollArea) {
                exitScrollArea();
            }
        } else if (!mInScrollArea
                && getScroller().onEnterScrollArea(x, y, x < mScrollZone ? SCROLL_LEFT : SCROLL_RIGHT)) {
            mInScrollArea = true;
            mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
        }
    }

    private void exitScrollArea() {
        mInScrollArea = false;
        mHandler.removeCallbacks(mScrollRunnable);
        getScroller().onExitScrollArea();
    }

    /** Scrolls again after a while if the touch is still in the edge zone. */
    public void reTriggerScrollEvent() {
        if (mDragging && mInScrollArea) {
            mHandler.removeCallbacks(mScrollRunnable);
            mHandler.postDelayed(mScrollRunnable, RESCROLL_DELAY);
        }
    }

    private void drop(int x, int y) {
        DropTarget.DragObject d = mDragObject;
        handleMoveEvent(x, y);
        if (!mDragging) {
            return;
        }
        DropTarget target = mLastDropTarget;
        mLastDropTarget = null;
        d.dragComplete = true;
        boolean accepted = false;
        if (target != null) {
            target.onDragExit(d);
            if (target.acceptDrop(d)) {
                target.onDrop(d);
                accepted = true;
            }
        }
        if (d.deferDropCompleted) {
            mDeferredDragObject = d;
        } else {
            completeDrop(target, d, accepted);
        }
    }

    /** Ends a drop that its target deferred (DragObject.deferDropCompleted). */
    public void onDeferredDropCompleted(DropTarget target, boolean success) {
        DropTarget.DragObject d = mDeferredDragObject;
        if (d != null) {
            mDeferredDragObject = null;
            completeDrop(target, d, success);
        }
    }

    private void completeDrop(DropTarget target, DropTarget.DragObject d, boolean success) {
        d.dragSource.onDropCompleted(target, d, false, success);
        if (!d.deferDragViewCleanupPostAnimation) {
            d.dragView.remove();
        }
    }

    /** Ends the running drag without a drop; the source puts the item back. */
    public void cancelDrag() {
        if (!mDragging) {
            return;
        }
        DropTarget.DragObject d = mDragObject;
        if (mLastDropTarget != null) {
            DropTarget last = mLastDropTarget;
            mLastDropTarget = null;
            last.onDragExit(d);
        }
        d.dragComplete = true;
        completeDrop(null, d, false);
        endDrag();
    }

    private void endDrag() {
        if (!mDragging) {
            return;
        }
        mDragging = false;
        if (mInScrollArea) {
            exitScrollArea();
        }
        mLastDropTarget = null;
        for (DragListener listener : new ArrayList<DragListener>(mListeners)) {
            listener.onDragEnd();
        }
        mDragObject = null;
    }

    /** Cancels, without animating it back, a drag of an app that was just uninstalled. */
    public void onAppsRemoved(ArrayList<String> packageNames, Launcher launcher) {
        if (!mDragging) {
            return;
        }
        ItemInfo info = mDragObject.dragInfo;
        String packageName = null;
        if (info instanceof ShortcutInfo) {
            packageName = ((ShortcutInfo) info).getAppPackageName();
        } else if (info instanceof ApplicationInfo && ((ApplicationInfo) info).componentName != null) {
            packageName = ((ApplicationInfo) info).componentName.getPackageName();
        }
        if (packageName != null && packageNames.contains(packageName)) {
            mDragObject.skipAnimationOnCancel = true;
            cancelDrag();
        }
    }
}
