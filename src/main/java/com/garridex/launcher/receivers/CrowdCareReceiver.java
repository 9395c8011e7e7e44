/*
 * Mirrors the CrowdCare new-message broadcast into a single flow tile. A nonzero message count
 * adds or replaces the tile with plural-aware text and the message id, while a count of zero
 * deletes it. Add and remove use the same tile id and category, so removal finds exactly the tile
 * that was added.
 */
package com.garridex.launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTileType;

import org.json.JSONObject;

public class CrowdCareReceiver extends BroadcastReceiver {

    private static final String TAG = CrowdCareReceiver.class.getSimpleName();
    private static final String ACTION_NEWMESSAGE = "com.crowdcare.agent.k.intent.action.CrowdCareNewMessage";
    private static final String KEY_MESSAGE_COUNT = "msgCount";
    private static final String KEY_MESSAGE_ID = "msgId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NEWMESSAGE.equals(intent.getAction())) {
            // A missing count extra defaults to 0, so it is handled like no messages and removes
            // the tile.
            int msgCount = intent.getIntExtra(KEY_MESSAGE_COUNT, 0);
            if (msgCount == 0)
                removeCrowdCareTile(context);
            else {
                Resources resources = context.getResources();
                // The count is passed twice, once to choose the plural form and once as the format
                // argument; a count of 3 picks the plural text and fills in 3.
                String msgCountString = resources.getQuantityString(R.plurals.arl__crowdcare_notification,
                        msgCount, msgCount);
                // -1 marks an absent id, and addCrowdCareTile then leaves the id field out of the
                // JSON.
                int messageId = intent.getIntExtra(KEY_MESSAGE_ID, -1);
                addCrowdCareTile(context, msgCountString, messageId);
            }
        }
    }

    protected void addCrowdCareTile(Context context, String msgText, int messageId) {
        TileDataContentResolver resolver = new TileDataContentResolver(context);
        String tileType = FlowTileType.CROWDCARE.name();
        int tileCategory = 60;
        // Must match the id and category in removeCrowdCareTile, or deletion would miss this tile.
        String tileId = "78a1d6f3-21e7-4e35-bd9e-8cb16900275e";
        JSONObject json = new JSONObject();
        try {
            json.put("main_text", msgText);
            if (messageId > -1)
                json.put("crowdcare_message_id", messageId);
        } catch (Exception e) {
            // Returning here writes nothing, so any existing tile keeps its previous text.
            Log.e(TAG, "Error creating CrowdCare tile data.");
            return;
        }
        String jsonString = json.toString();
        resolver.addOrReplaceTile(tileType, tileId, tileCategory, jsonString);
    }

    protected void removeCrowdCareTile(Context context) {
        TileDataContentResolver resolver = new TileDataContentResolver(context);
        int tileCategory = 60;
        String tileId = "78a1d6f3-21e7-4e35-bd9e-8cb16900275e";
        resolver.deleteTile(tileCategory, tileId, 0L);
    }
}
