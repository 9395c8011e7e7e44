/*
 * Builds a launcher PocketInfo item from a PocketArticle: fixed parent, container and status
 * values, title and excerpt from the article, the site name taken from the host part of the
 * resolved URL, and an intent URI that opens the article in the Pocket reader. Width is set before
 * the image, height after it, and the Pocket id and added time come last.
 */
package com.garridex.launcher.sync;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.pocket.api.wrapper.PocketArticle;
import com.garridex.readerlibrary.pocket.PocketUtils;

public class PocketSyncer {
    public static PocketInfo createPocketInfo(PocketArticle article, Resources resources)
    {
        PocketInfo item = new PocketInfo();
        item.setMinValues(resources);
        item.status = 65;
        item.parent_guid = LauncherSettings.Favorites.POCKET_TAPESTRY_GUID;
        item.container = LauncherSettings.Favorites.CONTAINER_CLUSTER;
        
        item.title = article.resolved_title;
        item.siteName = Uri.parse(article.resolved_url).getHost();
        item.description = article.excerpt;
        
        item.intentUri = PocketUtils.getPocketReaderIntent(article.resolved_url).toUri(Intent.URI_INTENT_SCHEME);
        
        item.spanX = item.getDefaultWidth(resources);
        
        if(article.hasImages())
        {
            // Entry 1 of the article's images is used; when that lookup yields null the item keeps
            // no image fields and only the default layout applies.
            PocketArticle.PocketArticleImage image = article.images.get(1);
            if(image != null)
            {
                item.httpImageUri = image.src;
                item.imageUri = Uri.parse(image.src);
            }
        }
        item.spanY = item.getDefaultHeight(resources);
        
        item.pocketId = article.item_id;
        // time_added is parsed as whole seconds and scaled to milliseconds, e.g. "1000" becomes
        // 1000000; the same value goes into both mruCounter and dateAdded, and a non-numeric
        // string throws NumberFormatException.
        item.mruCounter = item.dateAdded = Long.parseLong(article.time_added) * 1000L; // turn to milliseconds
        return item;
    }
}
