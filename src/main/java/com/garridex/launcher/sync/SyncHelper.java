/*
 * Starts the reader's library sync service through IntentContract intents, either once on demand
 * or on an hourly repeating alarm.
 */
package com.garridex.launcher.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garridex.launcher.Launcher;
import com.garridex.readerlibrary.external.IntentContract;

public class SyncHelper {

    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    public static final long SYNC_TIMEOUT_NAVIGATE_INTO_BOOKLIST = 1000 * 60 * 10;

    private static final long UPDATE_INTERVAL = AlarmManager.INTERVAL_HOUR;

    public static void setSyncTimer(Launcher launcher) {
        AlarmManager alarm = (AlarmManager) launcher.getSystemService(
                Context.ALARM_SERVICE);
        Intent intent = IntentContract.createStartLibrarySyncServiceIntent(false, false);
        // Request code 0 with no flags returns the same PendingIntent for an equal intent, so
        // calling this again replaces the existing alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(launcher, 0, intent, 0);
        // A trigger time of 0 is already past, so the first sync fires soon after scheduling; RTC
        // alarms do not wake the device, and inexact repeats let the system batch them around the
        // hour.
        alarm.setInexactRepeating(AlarmManager.RTC, 0, UPDATE_INTERVAL, pendingIntent);
    }

    public static void startSyncWithReader(
            Context context, boolean ignorePreviousSyncTime, boolean allowNotifications) {

        Intent intent = IntentContract.createStartLibrarySyncServiceIntent(
                ignorePreviousSyncTime, allowNotifications);
        context.startService(intent);
    }

    /**
     * Same as the boolean overload, except that the intent carries an explicit timeout in
     * milliseconds.
     */
    public static void startSyncWithReader(
            Context context, long syncTimeoutInMillis, boolean allowNotifications) {

        Intent intent = IntentContract.createStartLibrarySyncServiceIntent(
                syncTimeoutInMillis, allowNotifications);
        context.startService(intent);
    }
}
