/*
 * Intents around the Pocket app and Pocket articles: open Pocket (the app when installed, else its
 * web site), approve a sign-in request in the Pocket app, open an article, read an article's URL
 * back from such an intent, and open the launcher's Pocket guide screen.
 */
package com.garridex.readerlibrary.pocket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PocketUtils {
    private static final String POCKET_PACKAGE = "com.ideashower.readitlater.pro";
    private static final String POCKET_WEB_LIST = "https://getpocket.com/a/queue/";
    private static final String POCKET_AUTHORIZE = "https://getpocket.com/auth/authorize";
    private static final String LAUNCHER_PACKAGE = "com.garridex.launcher";

    public static boolean isPocketAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(POCKET_PACKAGE) != null;
    }

    /**
     * Opens the Pocket app, or the Pocket list in a browser when the app is not installed.
     */
    public static Intent getPocketIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(POCKET_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(POCKET_WEB_LIST));
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Has the Pocket app approve requestToken; afterwards Pocket returns to
     * {package}.android.pocket://pocketAuthReturn of the calling app.
     */
    public static Intent getPocketAuthIntent(Context context, String requestToken) {
        Uri uri = Uri.parse(POCKET_AUTHORIZE).buildUpon()
                .appendQueryParameter("request_token", requestToken)
                .appendQueryParameter("redirect_uri",
                        context.getPackageName() + ".android.pocket://pocketAuthReturn")
                .build();
        return new Intent(Intent.ACTION_VIEW, uri)
                .setPackage(POCKET_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Opens an article at url; getUrlFromPocketIntent gives the url back. */
    public static Intent getPocketReaderIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static String getUrlFromPocketIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    /** The launcher's Pocket guide screen at its first layout, which prefetches the sign-in token. */
    public static Intent getPocketJITIntent() {
        return new Intent().setClassName(LAUNCHER_PACKAGE, LAUNCHER_PACKAGE + ".fte.InteractivePocketJIT")
                .putExtra("INTERACTIVE_JIT_LAYOUT", 0);
    }
}
