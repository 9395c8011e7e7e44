/*
 * Static entry points for the read-later integration built on PocketAPIService: starting syncs and
 * authentication, showing the sign-in prompt, and writing or removing the two tiles published
 * through TileDataContentResolver. Shared static state tracks whether a sync is running, a single
 * weakly held listener to notify when it ends, and whether the feature is shown at all. Callers
 * mark a sync with setSyncingStarted when a fetch is issued and setSyncingFinished when it ends;
 * the latter reports the result once and drops the listener.
 */
package com.garridex.launcher.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.pocket.PocketCompleteCallback;
import com.garridex.launcher.pocket.api.PocketAPIService;
import com.garridex.launcher.pocket.api.PocketAPIServiceInterface;
import com.garridex.launcher.sync.PocketSyncerCallback;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.pocket.PocketUtils;
import com.garridex.readerlibrary.util.ConnectionUtil;
import com.garridex.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PocketHelper {
    private final static String TAG = "PocketHelper";

    /**
     * Passed both when prefetching a request token and when beginning authentication.
     */
    private static final String POCKET_AUTH_RETURN_URL = "com.garridex.launcher.android.pocket://pocketAuthReturn";

    /**
     * Held weakly so this class doesn't keep a registered listener alive; it is cleared after one
     * notification.
     */
    private static WeakReference<SyncListener> sSyncListener;
    private static boolean sIsSyncing = false;

    /**
     * True until setDisplayPocket runs; it gates only the tile-adding methods.
     */
    private static boolean sDisplayPocket = true;

    /**
     * Upper bound passed to every article delta request in this class.
     */
    public static int MAXIMUM_ITEMS_TO_RETRIEVE = 50;
    public static int MAXIMUM_ITEMS_TO_SHOW = 30;

    /**
     * Has three outcomes. Online and signed in starts a delta fetch of up to 50 items. Online but
     * signed out starts authentication instead, without marking a sync. Offline ends the sync at
     * once as a failure, so a waiting listener still hears back.
     */
    public static void syncPocket(Context context) {

        final PocketAPIServiceInterface pocketService = PocketAPIService.getInstance(context);
        final boolean isConnected = ConnectionUtil.isConnected(context);

        if (isConnected) {
            if (pocketService.isAuthenticated()) {
                pocketService.getArticleDelta(new PocketSyncerCallback(context), MAXIMUM_ITEMS_TO_RETRIEVE);
                setSyncingStarted();
            } else {
                pocketService.beginAuthentication(POCKET_AUTH_RETURN_URL, true);
            }
        } else {
            setSyncingFinished(false);
        }
    }

    public static void prefetchToken(Context context) {
        PocketAPIServiceInterface pocketService = PocketAPIService.getInstance(context);
        pocketService.prefetchRequestToken(POCKET_AUTH_RETURN_URL);
    }

    /**
     * Does nothing when already authenticated. On failure the stored authentication is cleared. On
     * success it runs the first delta fetch with a callback that also refreshes the root
     * tapestry's metadata if that tapestry is the one currently shown.
     */
    public static void completeAuthentication(final Context context) {
        final PocketAPIService pocketService = (PocketAPIService) PocketAPIService.getInstance(context);

        if (!pocketService.isAuthenticated()) {
            pocketService.completeAuthentication(new PocketCompleteCallback() {

                @Override
                public void onFail() {
                    Log.e(TAG, "Failed to complete pocket authentication");
                    pocketService.forgetAuthentication();
                }

                @Override
                public void onComplete() {
                    PocketSyncerCallback callback = new PocketSyncerCallback(context){
                        @Override
                        public void onCompleted() {
                            super.onCompleted();
                            //if we are currently looking at the root tapestry, refresh its metadata
                            if(LauncherSettings.Favorites.isRootTapestry(LauncherModel.getCurrentTapestryGuid())){
                                LauncherApplication app = (LauncherApplication)context.getApplicationContext();
                                app.getModel().refreshTapestryMetadata();
                            }
                        }
                    };
                    pocketService.getArticleDelta(callback, MAXIMUM_ITEMS_TO_RETRIEVE);
                    PocketHelper.setSyncingStarted();
                }
            });
        }
    }

    public static boolean isSignedIn(Context context) {
        return PocketAPIService.getInstance(context).isAuthenticated();
    }

    /**
     * The first-run tile uses data type 50 and the latest-item tile uses 51, both under the same
     * fixed id string; removePocketTiles deletes both by those numbers.
     */
    public static void addFTETile(Context context) {
        if (getDisplayPocket()) {
            TileDataContentResolver tileDataResolver = new TileDataContentResolver(context);
            tileDataResolver.addOrReplaceTile(FlowTileType.POCKET_FTE.name(), "d6c7604f-d618-416f-a44e-bf833d30c6be", 50, null);
        }
    }

    /**
     * Builds the tile payload from the title, the site name and the URL taken from the item's
     * intent, plus image_key only when an image URI exists. If a put fails, the error is logged
     * and the tile is still written with the fields added so far.
     */
    public static void setPocketTile(Context context, PocketInfo info) {
        if (getDisplayPocket()) {
            TileDataContentResolver tileDataResolver = new TileDataContentResolver(context);
            //adding the latest pocket item to FLOW
            JSONObject pocketItemJson = new JSONObject();
            try {
                if (info.imageUri != null)
                    pocketItemJson.put("image_key", info.imageUri.toString());

                pocketItemJson.put("main_text", info.title);
                pocketItemJson.put("sub_text", info.siteName);
                pocketItemJson.put("header_text", PocketUtils.getUrlFromPocketIntent(info.getIntent()));
            } catch (JSONException e) {
                Log.e(TAG, "Unable to add latest pocket tile data.");
            }

            tileDataResolver.addOrReplaceTile(FlowTileType.POCKET_LATEST_ITEM.name(), "d6c7604f-d618-416f-a44e-bf833d30c6be", 51, pocketItemJson.toString());
        }
    }

    private static void removePocketTile(Context context, int dataType) {
        TileDataContentResolver tileDataResolver = new TileDataContentResolver(context);
        tileDataResolver.deleteTile(dataType, "d6c7604f-d618-416f-a44e-bf833d30c6be", 0l);
    }

    /**
     * Removal ignores the display flag, so tiles are cleared even while the feature is hidden.
     */
    public static void removePocketTiles(Context context) {
        removePocketTile(context, 50);
        removePocketTile(context, 51);
    }

    public static boolean isRequestTokenAuthorized(Context context) {
        return PocketAPIService.getInstance(context).isRequestTokenAuthorized();
    }


    public static void forgetAuthentication(Context context) {
        PocketAPIService.getInstance(context).forgetAuthentication();
    }

    /**
     * Opens the interactive prompt when the user is not signed in or the caller forces it, and
     * returns whether it was opened.
     */
    public static boolean showInteractiveJIT(Launcher launcher, boolean forceShowJIT) {
        boolean shown = false;
        final PocketAPIServiceInterface pocketService = PocketAPIService.getInstance(launcher);

        if (!pocketService.isAuthenticated() || forceShowJIT) {
            Intent jitIntent = PocketUtils.getPocketJITIntent();

            launcher.startInternalTaskActivity(jitIntent);
            shown = true;
        }

        return shown;
    }

    public static void setSyncingStarted() {
        sIsSyncing = true;
    }

    /**
     * Clears the syncing flag, then notifies the listener at most once. The reference is dropped
     * whether or not the listener was still reachable, so each sync needs a fresh setSyncListener
     * call.
     */
    public static void setSyncingFinished(boolean syncSuccessful) {
        sIsSyncing = false;
        if (sSyncListener != null) {
            SyncListener listener = sSyncListener.get();
            if (listener != null) {
                if (syncSuccessful)
                    listener.onSyncFinished();
                else
                    listener.onSyncFailed();
            }
            sSyncListener = null;
        }
    }

    public static boolean isSyncing() {
        return sIsSyncing;
    }

    /**
     * Replaces any earlier listener; only one is tracked at a time.
     */
    public static void setSyncListener(SyncListener listener) {
        sSyncListener = new WeakReference<SyncListener>(listener);
    }

    /**
     * Demo units with a Japanese default locale hide the feature regardless of the stored flag;
     * everywhere else the flag read through the content resolver decides.
     */
    public static void setDisplayPocket(Context context) {

        //Pocket is hidden on demo units running in Japanese
        if (Utils.isInDemoMode(context.getContentResolver()) && Locale.JAPAN.equals(Locale.getDefault())) {
            sDisplayPocket = false;
        } else {
            sDisplayPocket = Utils.getDisplayPocketFlag(context.getContentResolver());
        }
    }

    public static boolean getDisplayPocket() {
        return sDisplayPocket;
    }


    /**
     * Deletes the items of the saved-articles tapestry through the app's shared model.
     */
    public static void clearPocketTapestry(Context context) {
        LauncherApplication app = (LauncherApplication) context.getApplicationContext();
        LauncherModel.deleteItemsFromPocketTapestry(context, app.getModel(), true);
    }

    public interface SyncListener {
        void onSyncFinished();

        void onSyncFailed();
    }

    /**
     * Starts the external app's activity and records the launch in analytics.
     */
    public static void launchPocketApp(Context context) {
        context.startActivity(PocketUtils.getPocketIntent(context));
        AnalyticsHelper.onPocketAppOpened(context);
    }
}
