/*
 * Hands the install and uninstall shortcut broadcasts of other apps to the service that handles
 * each, with the request's extras. The uninstall entry is a class of its own so that the manifest
 * can guard it with its own permission.
 */
package com.garridex.launcher.installshortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShortcutRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?> service = this instanceof Uninstall ? UninstallShortcutService.class : InstallShortcutService.class;
        context.startService(new Intent(intent).setClass(context, service));
    }

    public static class Uninstall extends ShortcutRequestReceiver {
    }
}
