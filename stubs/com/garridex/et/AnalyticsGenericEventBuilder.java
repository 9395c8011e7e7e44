/*
 * Stand-in for the device maker's analytics service (see Analytics): gathers an event's
 * attributes and metrics, and track() hands them to Analytics.trackGenericEvent, which logs them.
 */
package com.garridex.et;

import android.content.Context;

import java.util.HashMap;

public class AnalyticsGenericEventBuilder {

    private final Context mContext;
    private final String mName;
    private final HashMap<String, String> mAttributes = new HashMap<String, String>();
    private final HashMap<String, Integer> mMetrics = new HashMap<String, Integer>();

    public AnalyticsGenericEventBuilder(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public AnalyticsGenericEventBuilder addAttribute(String name, String value) {
        mAttributes.put(name, value);
        return this;
    }

    public AnalyticsGenericEventBuilder addMetric(String name, int value) {
        mMetrics.put(name, value);
        return this;
    }

    public void track() {
        Analytics.trackGenericEvent(mContext, mName, mAttributes, mMetrics);
    }
}
