/*
 * Callbacks for a delta sync: one call per article by its sync status, then completion or failure.
 */
package com.garridex.launcher.pocket;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

public interface PocketArticleCallback {
    void onAdded(PocketArticle article);
    void onArchived(PocketArticle article);
    void onDeleted(PocketArticle article);
    void onCompleted();
    void onFailed();
}
