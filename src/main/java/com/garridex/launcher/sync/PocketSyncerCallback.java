/*
 * Collects the outcome of one Pocket sync run. Additions are written to the launcher model at once
 * unless an item with the same Pocket id already exists, while deletions and archives are only
 * buffered. onCompleted removes the buffered items in one batch, shows the newest added item in
 * the activity feed's Pocket tile, marks syncing finished and reloads the Pocket tapestry;
 * onFailed just marks it unsuccessful, so buffered deletions are never applied.
 */
package com.garridex.launcher.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.helpers.KoboImageHelper;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.pocket.PocketArticleCallback;
import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

import java.util.ArrayList;

public class PocketSyncerCallback implements PocketArticleCallback {

    /**
     * Item ids gathered across callbacks and never cleared, so one instance serves one sync run.
     */
    private ArrayList<String> mToDelete = new ArrayList<String>();
    private Context mContext;
    private PocketInfo mLatest;

    public PocketSyncerCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onDeleted(PocketArticle article) {
        mToDelete.add(article.item_id);
    }

    @Override
    public void onAdded(PocketArticle article) {
        ArrayList<String> articleId = new ArrayList<String>();
        articleId.add(article.item_id);
        // Looks up existing items by this article id under the same parent guid PocketSyncer
        // assigns; an empty result means the article is not on the tapestry yet, which keeps
        // repeated syncs from adding duplicates.
        ArrayList<String> guids = LauncherModel.getGuidsForItemInfos(mContext,
                LauncherSettings.Favorites.POCKET_TAPESTRY_GUID,
                LauncherSettings.Favorites.ITEM_TYPE_POCKET,
                "generic3", articleId);

        if (guids.size() == 0) {
            PocketInfo model = PocketSyncer.createPocketInfo(article, mContext.getResources());
            LauncherModel.addPinnedItem(mContext, model, false);
            if (mLatest == null || model.dateAdded > mLatest.dateAdded) {
                mLatest = model;
            }
            // The image is loaded after the item is stored, so a failed image load still leaves
            // the item in place. Picasso takes requests on the main thread only, and a sync
            // reports from a background thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    KoboImageHelper.loadAndPersistImage(mContext, model);
                }
            });
        }
    }

    @Override
    public void onArchived(PocketArticle article) {
        // Archived articles are removed like deleted ones
        onDeleted(article);
    }

    @Override
    public void onCompleted() {
        ArrayList<String> guids = LauncherModel.getGuidsForItemInfos(mContext,
                LauncherSettings.Favorites.POCKET_TAPESTRY_GUID,
                LauncherSettings.Favorites.ITEM_TYPE_POCKET,
                "generic3", mToDelete);

        // Deletion runs only when some buffered ids still map to stored items.
        if (guids.size() > 0) {
            LauncherModel.deleteItemsFromDatabase(mContext, guids, true);
        }

        if (mLatest != null) {
            PocketHelper.setPocketTile(mContext, mLatest);
        }
        PocketHelper.setSyncingFinished(true);
        // The tapestry is reloaded after the finished flag is set, so the reload sees syncing as
        // done.
        LauncherModel model = ((LauncherApplication)mContext.getApplicationContext()).getModel();
        model.reloadPocketTapestry();
    }

    @Override
    public void onFailed() {
        PocketHelper.setSyncingFinished(false);
    }
}
