/*
 * The view of one app widget on the launcher. It remembers the orientation it was inflated in, so
 * a widget inflated for the other orientation can be made again. The widget's own views take the
 * touches, so this view hands every touch to its touch listener (the pinch-resize handler) first
 * and turns a held touch into a long click, which starts the launcher's drag. While multi-select
 * is on it takes the taps itself to select or deselect its item, and draws the selection mark.
 */
package com.android.launcher2;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

public class LauncherAppWidgetHostView extends AppWidgetHostView {

    private final int mPreviousOrientation;
    private OnTouchListener mTouchListener;
    private boolean mHasPerformedLongPress;

    private final Runnable mCheckForLongPress = new Runnable() {
        public void run() {
            if (getParent() != null && performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }
    };

    public LauncherAppWidgetHostView(Context context) {
        super(context);
        mPreviousOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    protected View getErrorView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.appwidget_error, this, false);
    }

    public boolean orientationChangedSinceInflation() {
        return mPreviousOrientation != getResources().getConfiguration().orientation;
    }

    private MultiSelectManager getMultiSelectManager() {
        return ((Launcher) getContext()).getMultiSelectManager();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null && mTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getMultiSelectManager().isActive()) {
            return true;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mHasPerformedLongPress = false;
            postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_DOWN:
            removeCallbacks(mCheckForLongPress);
            break;
        default:
            break;
        }
        // The rest of a gesture that became a long press belongs to the drag, not the widget.
        return mHasPerformedLongPress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MultiSelectManager manager = getMultiSelectManager();
        if (manager.isActive() && ev.getActionMasked() == MotionEvent.ACTION_UP
                && getTag() instanceof MultiSelectable) {
            MultiSelectable item = (MultiSelectable) getTag();
            if (manager.isItemSelected(item)) {
                manager.deselectItem(item);
            } else {
                manager.selectItem(item);
            }
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mCheckForLongPress);
        }
        return true;
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        removeCallbacks(mCheckForLongPress);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }
}
