/*
 * Small device helpers: closing streams quietly and reading the device-wide flags that the
 * launcher follows (demo mode of a shop unit, and whether Pocket is offered) from
 * android.provider.Settings.Global.
 */
package com.garridex.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    private static final String TAG = "Utils";

    /** Set to 1 by the system while the device runs as a shop demo unit. */
    public static final String SETTING_DEMO_MODE = "device_demo_mode";
    /** Set to 0 by the device maker to hide Pocket; Pocket is shown when it is absent. */
    public static final String SETTING_DISPLAY_POCKET = "display_pocket";

    /**
     * Closes the stream, ignoring null and logging a failure instead of throwing it.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close stream", e);
            }
        }
    }

    public static boolean getDisplayPocketFlag(ContentResolver resolver) {
        return Settings.Global.getInt(resolver, SETTING_DISPLAY_POCKET, 1) != 0;
    }

    public static boolean isInDemoMode(ContentResolver resolver) {
        return Settings.Global.getInt(resolver, SETTING_DEMO_MODE, 0) != 0;
    }
}
