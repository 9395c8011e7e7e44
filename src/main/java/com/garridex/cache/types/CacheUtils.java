/*
 * Network checks for loading images that may have to be downloaded.
 */
package com.garridex.cache.types;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CacheUtils {

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkAvailable(ConnectivityManager manager) {
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
