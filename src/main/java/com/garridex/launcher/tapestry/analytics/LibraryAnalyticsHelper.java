/*
 * Reports a manual sync as an analytics event, with the caller's tapestry title stored under the
 * InitiatedFrom attribute.
 */
package com.garridex.launcher.tapestry.analytics;

import android.content.Context;

import com.garridex.et.AnalyticsGenericEventBuilder;

public class LibraryAnalyticsHelper {

    private static final String ON_MANUAL_SYNC_INITIATED = "ManualSyncInitiated";

    private static final String KEY_INITIATED_FROM = "InitiatedFrom";

    public static void onManualSyncInitiated(Context context, String tapestryTitle) {
        new AnalyticsGenericEventBuilder(context, ON_MANUAL_SYNC_INITIATED)
                .addAttribute(KEY_INITIATED_FROM, tapestryTitle)
                .track();
    }

}
