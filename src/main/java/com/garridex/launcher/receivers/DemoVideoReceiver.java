/*
 * Resets the JIT controller through the launcher application when the demo video reports that it
 * has started, but only while the device is in demo mode; all other actions are ignored.
 */
package com.garridex.launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.launcher2.LauncherApplication;
import com.garridex.util.Utils;

public class DemoVideoReceiver extends BroadcastReceiver {


    private static final String TAG = "DemoVideoReceiver";

    public DemoVideoReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.garridex.demo.video.ACTION_VIDEO_START".equals(action)) {
            Log.i(TAG, "com.garridex.demo.video.ACTION_VIDEO_START received in Launcher.");
            // Outside demo mode the broadcast is only logged.
            if (Utils.isInDemoMode(context.getContentResolver())) {
                LauncherApplication.resetJitController(context);
            }
        }
    }
}
