/*
 * Callback of an Alarm: onAlarm runs on the main thread once the alarm's delay has passed.
 */
package com.android.launcher2;

public interface OnAlarmListener {
    void onAlarm(Alarm alarm);
}
