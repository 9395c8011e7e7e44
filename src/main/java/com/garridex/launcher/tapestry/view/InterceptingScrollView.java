/*
 * A scroll view that decides whether a drag becomes a horizontal scroll by looking at the
 * gesture's angle from the touch-down point. onInterceptTouchEvent records the down coordinates,
 * and determineScrollingStart measures the movement against them. No scroll starts while the wall
 * is still switching state. Moving past the touch slop cancels long presses on this view and on
 * every view passed to init. Gestures steeper than 60 degrees are left alone, and those between 30
 * and 60 degrees need proportionally more movement to start. init must be called before any touch
 * arrives, because mWall and the view array are used without checks.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.launcher2.Wall;

public class InterceptingScrollView extends DynamicScrollView {
    private Wall mWall;
    private View [] mViewsToCancelLongPress;
    private float mYDown;
    private float mXDown;
    /**
     * Sets the largest extra slop multiplier reached at the maximum angle: 1 + 4 = 5.
     */
    static final float TOUCH_SLOP_DAMPING_FACTOR = 4.0f;
    /**
     * Below 30 degrees the normal touch slop applies with no damping.
     */
    static final float START_DAMPING_TOUCH_SLOP_ANGLE = (float)Math.PI / 6;
    static final float MAX_SWIPE_ANGLE = (float)Math.PI / 3;


    public InterceptingScrollView(Context context) {
        super(context);
    }

    public InterceptingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptingScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(Wall pWall, View ... pViewsToCancelLongPress)
    {
        mWall = pWall;
        mViewsToCancelLongPress = pViewsToCancelLongPress;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mXDown = event.getX();
                mYDown = event.getY();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
                // An up event that never became a drag tells the wall to disable multi-select
                // activation.
                if(!mIsBeingDragged)
                {
                    mWall.disableMultiSelectActivation();
                }
                break;
        }
        return super.onTouchEvent(event);
    }
    @Override
    protected void determineScrollingStart(MotionEvent ev)
    {
        if(!mWall.isFinishedSwitchingState())
        {
            return;
        }
        float xDiff = Math.abs(ev.getX() - mXDown);
        float yDiff = Math.abs(ev.getY() - mYDown);

        // A purely vertical move returns here, so it neither cancels long presses nor starts a
        // scroll.
        if(Float.compare(xDiff, 0) == 0)
        {
            return;
        }
        float angle = (float)Math.atan(yDiff/xDiff);

        //Cancel any long press as soon as the user moves beyond the touch slop.
        if(xDiff > getTouchSlop() || yDiff > getTouchSlop())
        {
            cancelLongPress();
        }

        //If the angle is too great here, we won't go through the scrollview
        if(angle > MAX_SWIPE_ANGLE)
        {
            return;
        }
        else if(angle > START_DAMPING_TOUCH_SLOP_ANGLE)
        {
            // The damping grows from 1 at 30 degrees to 5 at 60 degrees. At 45 degrees, (pi/4 -
            // pi/6) / (pi/6) = 0.5, sqrt gives 0.707, times 4 gives 2.83, plus 1 gives a slop
            // multiplier of about 3.83.
            float damping = angle - START_DAMPING_TOUCH_SLOP_ANGLE;
            damping = damping / START_DAMPING_TOUCH_SLOP_ANGLE;
            damping = (float)Math.sqrt(damping);
            damping *= TOUCH_SLOP_DAMPING_FACTOR;
            damping += 1;
            super.determineScrollingStart(ev,  damping);
            return;
        }
        else
        {
            super.determineScrollingStart(ev);
            return;
        }
    }

    //Also cancel long presses on the registered views
    @Override
    public void cancelLongPress() {
        super.cancelLongPress();

        // Only the first call while mAllowLongPress is set reaches the registered views, because
        // the flag is cleared here.
        if (mAllowLongPress) {
            mAllowLongPress = false;
            for (int i = 0; i < mViewsToCancelLongPress.length; i++) {
                mViewsToCancelLongPress[i].cancelLongPress();
            }
        }
    }

}
