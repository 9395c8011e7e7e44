/*
 * Callback reporting whether the Pocket sign-in finished or failed.
 */
package com.garridex.launcher.pocket;

public interface PocketCompleteCallback {
    void onComplete();
    void onFail();
}
