/*
 * Reacts to broadcasts whose integer event extra is mapped to PocketHelper actions: finishing
 * authentication, syncing, or forgetting authentication and clearing the Pocket tapestry and
 * the activity feed's Pocket tiles on logout. Every event is dropped while Pocket is not displayed.
 */
package com.garridex.launcher.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garridex.launcher.helpers.PocketHelper;

public class PocketEventReceiver extends BroadcastReceiver {

    private static final String EXTRA_EVENT = "com.pocket.broadcast.extra.event";

    private static final int EVENT_SYNC = 1;
    private static final int EVENT_LOGIN = 2;
    private static final int EVENT_LOGOUT = 3;
    private static final int EVENT_AUTH = 4;
    
    public PocketEventReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PocketHelper.getDisplayPocket())
            return;
        // A missing extra defaults to 0, which matches no case, so such a broadcast does nothing.
        final int event = intent.getIntExtra(EXTRA_EVENT, 0);
        switch (event) 
        {
            case EVENT_AUTH:
                PocketHelper.completeAuthentication(context);
                break;
            case EVENT_LOGIN:
                // A login event only triggers a sync when isRequestTokenAuthorized reports false;
                // otherwise it is ignored.
                if(!PocketHelper.isRequestTokenAuthorized(context))
                    PocketHelper.syncPocket(context);
                break;
            case EVENT_SYNC:
                PocketHelper.syncPocket(context);
                break;
            case EVENT_LOGOUT:
                // Logout first drops the stored authentication, then removes the Pocket items from
                // the tapestry and the Pocket tiles from the activity feed.
                PocketHelper.forgetAuthentication(context);
                PocketHelper.clearPocketTapestry(context);
                PocketHelper.removePocketTiles(context);
                break;
        }
    }

}
