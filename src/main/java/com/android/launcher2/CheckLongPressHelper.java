/*
 * Performs a long click on a view once a touch has been held for the system long-press timeout.
 * postCheckForLongPress starts the wait (for example on touch down) and cancelLongPress stops it;
 * the long click is performed at most once per wait, and only while the view is attached.
 */
package com.android.launcher2;

import android.view.View;
import android.view.ViewConfiguration;

public class CheckLongPressHelper {
    private final View mView;
    private boolean mHasPerformedLongPress;

    private final Runnable mCheckForLongPress = new Runnable() {
        @Override
        public void run() {
            if (mView.getParent() != null && mView.isAttachedToWindow() && !mHasPerformedLongPress
                    && mView.performLongClick()) {
                mView.setPressed(false);
                mHasPerformedLongPress = true;
            }
        }
    };

    public CheckLongPressHelper(View v) {
        mView = v;
    }

    public void postCheckForLongPress() {
        mHasPerformedLongPress = false;
        mView.removeCallbacks(mCheckForLongPress);
        mView.postDelayed(mCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelLongPress() {
        mHasPerformedLongPress = false;
        mView.removeCallbacks(mCheckForLongPress);
    }
}
