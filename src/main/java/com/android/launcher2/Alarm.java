/*
 * A one-shot timer on the main thread. setAlarm posts this alarm for the given delay, restarting
 * it if it is already pending; when the delay passes the listener's onAlarm runs. cancelAlarm
 * drops a pending alarm, and alarmPending tells whether one is waiting.
 */
package com.android.launcher2;

import android.os.Handler;
import android.os.Looper;

public class Alarm implements Runnable {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAlarmListener mListener;
    private boolean mPending;

    public void setOnAlarmListener(OnAlarmListener listener) {
        mListener = listener;
    }

    public void setAlarm(long millisecondsInFuture) {
        mHandler.removeCallbacks(this);
        mPending = true;
        mHandler.postDelayed(this, millisecondsInFuture);
    }

    public void cancelAlarm() {
        mHandler.removeCallbacks(this);
        mPending = false;
    }

    public boolean alarmPending() {
        return mPending;
    }

    @Override
    public void run() {
        mPending = false;
        if (mListener != null) {
            mListener.onAlarm(this);
        }
    }
}
