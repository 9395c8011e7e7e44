/*
 * A drop target that never accepts a drop. While a drag hovers over the view given to
 * setHoverView, a hover alarm lets the DropIndicatorHandler show a tint and a lock icon, and the
 * launcher's drop target bar is forced hidden until the drag leaves. Hit testing and position come
 * from that hover view.
 */
package com.garridex.launcher.drag;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.android.launcher2.Alarm;
import com.android.launcher2.DropTarget;
import com.garridex.launcher.Launcher;

public class VoidDropTarget implements DropTarget, View.OnAttachStateChangeListener {

    /**
     * Delay given to the hover alarm; a drag that leaves sooner cancels the alarm and shows no
     * indicator.
     */
    private static final int INDICATOR_HOVER_TIME = 200;

    private Launcher mLauncher;
    private View mHoverView;
    private DropIndicatorHandler mIndicatorHandler;
    private Alarm mHoverAlarm = new Alarm();

    public VoidDropTarget(Launcher launcher) {
        this.mLauncher = launcher;
        mIndicatorHandler = new DropIndicatorHandler(launcher);
        mIndicatorHandler.addOrderedIndicator(DropIndicatorHandler.DropIndicator.TINT);
        mIndicatorHandler.addOrderedIndicator(DropIndicatorHandler.DropIndicator.LOCK_ICON);
    }

    /**
     * The old view loses its listener and indicators first, so its detach events and leftover
     * indicators cannot affect the new target; passing null just clears the target.
     */
    public void setHoverView(View view) {
        if (mHoverView != null) {
            mHoverView.removeOnAttachStateChangeListener(this);

            mIndicatorHandler.removeAllIndicators();
        }

        mHoverView = view;

        mIndicatorHandler.setHoverView(mHoverView);

        if (mHoverView != null) {
            mHoverView.addOnAttachStateChangeListener(this);
        }
    }

    public DropIndicatorHandler getIndicatorHandler() {
        return mIndicatorHandler;
    }

    public boolean isDropEnabled(DragObject dragObject) {
        // Returns false when the dragged item's parent_guid equals the current tapestry guid.
        if (mLauncher.getCurrentTapestryGuid().equals(dragObject.dragInfo.parent_guid)) {
            return false;
        } else {
            return true;
        }
    }

    public void onDrop(DragObject dragObject) {
    }

    public void onDragEnter(DragObject dragObject) {
        // Cancelling first restarts the delay on every enter.
        mHoverAlarm.cancelAlarm();
        mHoverAlarm.setOnAlarmListener(mIndicatorHandler.getIndicatorAlarmListener());
        mHoverAlarm.setAlarm(INDICATOR_HOVER_TIME);
        mLauncher.getDropTargetBar().setForceHidden(true);
    }

    public void onDragOver(DragObject dragObject) {
    }

    public void onDragExit(DragObject dragObject) {
        mHoverAlarm.cancelAlarm();
        // Undoes all that enter did, including the forced hiding of the drop target bar.
        mIndicatorHandler.removeAllIndicators();
        mLauncher.getDropTargetBar().setForceHidden(false);
    }

    public void onFlingToDelete(DragObject dragObject, int x, int y, PointF vec) {
    }

    public boolean acceptDrop(DragObject dragObject) {
        return false;
    }

    public DropTarget getDropTargetDelegate(DragObject dragObject) {
        return null;
    }

    /**
     * These read mHoverView directly, so a hover view must be set before the target is queried.
     */
    public void getHitRect(Rect outRect) {
        mHoverView.getHitRect(outRect);
    }

    public void getLocationInDragLayer(int[] loc) {
        mLauncher.getDragLayer().getLocationInDragLayer(mHoverView, loc);
    }

    public int getLeft() {
        return mHoverView.getLeft();
    }

    public int getTop() {
        return mHoverView.getTop();
    }

    public void onViewAttachedToWindow(View v) {
    }

    public void onViewDetachedFromWindow(View v) {
        mIndicatorHandler.removeAllIndicators();
    }
}
