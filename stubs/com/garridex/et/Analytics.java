/*
 * Stand-in for the device maker's analytics (event tracking) service, which is not part of this
 * project: each event is written to the log (tag "Analytics") with its attributes and metrics
 * instead of being sent.
 */
package com.garridex.et;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Analytics {

    static final String TAG = "Analytics";

    public static void trackEvent(Context context, String category, String action, String label, int value) {
        Log.i(TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public static void trackGenericEvent(Context context, String name, HashMap<String, String> attributes,
            HashMap<String, Integer> metrics) {
        Log.i(TAG, "event " + name + " attributes=" + attributes + " metrics=" + metrics);
    }
}
