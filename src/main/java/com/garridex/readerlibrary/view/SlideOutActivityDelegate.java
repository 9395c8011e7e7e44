/*
 * Gives an activity the behaviour of a panel that slides in over the right edge of the screen:
 * its window is as wide as arl__tablet_right_screen_overlay_width, full height, anchored right,
 * animated in and out sideways, and closed by a touch outside it or a fling towards the right
 * edge. Panels opened from one another with startActivityForResult close together through
 * cascadeFinish: each one finishing that way hands RESULT_CASCADE_FINISH to its opener, which then
 * finishes the same way.
 */
package com.garridex.readerlibrary.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garridex.readerlibrary.R;

public class SlideOutActivityDelegate {

    public static final int RESULT_CASCADE_FINISH = Activity.RESULT_FIRST_USER + 100;

    private final Activity mActivity;
    private final GestureDetector mGestureDetector;
    private boolean mFlung;

    public SlideOutActivityDelegate(Activity activity) {
        mActivity = activity;
        final Resources res = activity.getResources();
        final float minDistance = res.getDimension(R.dimen.arl__fling_distance_threshold);
        final float minVelocity = res.getDimension(R.dimen.arl__fling_velocity_threshold);
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getRawX() - e1.getRawX();
                float dy = e2.getRawY() - e1.getRawY();
                // Only a mostly horizontal, fast enough fling to the right closes the panel.
                mFlung = dx > minDistance && velocityX > minVelocity && dx > Math.abs(dy);
                return mFlung;
            }
        });
    }

    public void onCreate() {
        Window window = mActivity.getWindow();
        window.setWindowAnimations(R.style.ARL__WindowSlideAnimationRightToLeft);
        mActivity.setFinishOnTouchOutside(true);
    }

    /**
     * Sizes and anchors the panel; run again after a configuration change, as the width depends
     * on the screen.
     */
    public void setupUI() {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.width = mActivity.getResources().getDimensionPixelSize(R.dimen.arl__tablet_right_screen_overlay_width);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    /**
     * Returns true when the event ended a fling that closed the panel.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        mFlung = false;
        mGestureDetector.onTouchEvent(event);
        if (mFlung) {
            mActivity.finish();
            return true;
        }
        return false;
    }

    public void onConfigurationChanged() {
        setupUI();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CASCADE_FINISH) {
            cascadeFinish();
        }
    }

    public void cascadeFinish() {
        mActivity.setResult(RESULT_CASCADE_FINISH);
        mActivity.finish();
    }
}
