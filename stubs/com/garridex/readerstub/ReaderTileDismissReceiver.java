/*
 * Stands in for the reader app's receiver of the activity feed's dismiss broadcast
 * (TileDataContentResolver.ACTION_DISMISS_TILE, sent to the reader's package): it deletes the
 * named tile from the reader's tiles. The start and the tests register it for that action.
 */
package com.garridex.readerstub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garridex.readerlibrary.external.TileDataContentResolver;

public class ReaderTileDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new TileDataContentResolver(context).deleteTile(intent.getIntExtra("data_type", 0),
                intent.getStringExtra("data_id"), intent.getLongExtra("date_stamp", 0));
    }
}
