/*
 * The launcher's Application: made once per process, it holds the model that loads the launcher
 * database, the just-in-time hint controller built by JITHelper, and whether the screen is large;
 * at start it reads whether Pocket is offered (PocketHelper.setDisplayPocket).
 * It registers the model for package added, removed and changed broadcasts, so the app lists and
 * the app shortcuts follow installs and uninstalls.
 */
package com.android.launcher2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garridex.jit.JITController;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.JITHelper;
import com.garridex.launcher.helpers.PocketHelper;

public class LauncherApplication extends Application {
    private static JITController sJITController;
    private static boolean sIsScreenLarge;

    private LauncherModel mModel;

    @Override
    public void onCreate() {
        super.onCreate();
        sIsScreenLarge = getResources().getBoolean(R.bool.is_large_screen);
        sJITController = JITHelper.createJITModel(this);
        PocketHelper.setDisplayPocket(this);

        mModel = new LauncherModel(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Package broadcasts come from the system, which reaches unexported receivers too.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mModel, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mModel, filter);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(mModel);
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public static JITController getJITController() {
        return sJITController;
    }

    /**
     * Builds the hint controller afresh, so every hint can show again (the demo video asks this).
     */
    public static void resetJitController(Context context) {
        sJITController = JITHelper.createJITModel(context.getApplicationContext());
    }

    public static boolean isScreenLarge() {
        return sIsScreenLarge;
    }
}
