/*
 * Starts a sync with the reader, and a Pocket sync when signed in to Pocket, whenever a
 * connectivity broadcast arrives while the device is connected, and ignores broadcasts that leave
 * it offline.
 */
package com.garridex.launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.sync.SyncHelper;
import com.garridex.readerlibrary.util.ConnectionUtil;

/**
 * Receiver that triggers a sync with the reader
 * when a connectivity change leaves the device connected
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public ConnectivityReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Uses the application context, so the sync helper gets a long-lived context rather than
		// the receiver's.
		context = context.getApplicationContext();
		if (ConnectionUtil.isConnected(context)) {
			SyncHelper.startSyncWithReader(context, LauncherPrefs.isReaderSyncNeverOccured(context), true);
			if (PocketHelper.getDisplayPocket() && PocketHelper.isSignedIn(context)) {
				PocketHelper.syncPocket(context);
			}
		}
	}

}
