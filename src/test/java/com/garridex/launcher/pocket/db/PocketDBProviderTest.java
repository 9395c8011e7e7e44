/*
 * Round-trips one Pocket article through PocketDBProvider under Robolectric. An article with one
 * tag and one image is saved, then read back through getArticles and checked field by field. It is
 * then deleted by item id. Afterwards the articles, images and tags tables are each counted
 * directly and must be empty, so deleting an article has to remove its tag and image rows as well.
 */
package com.garridex.launcher.pocket.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocketDBProviderTest {

    @Test
    public void savesArticleWithTagsAndImagesAndDeletesAllRows() {
        Context context = RuntimeEnvironment.getApplication();
        PocketDBProvider provider = PocketDBProvider.getInstance(context);

        PocketArticle article = new PocketArticle();
        article.item_id = "42";
        article.given_title = "News";
        article.given_url = "http://example.com/news";
        PocketArticle.PocketArticleTag tag = new PocketArticle.PocketArticleTag();
        tag.item_id = "42";
        tag.tag = "reading";
        article.addTag(tag.tag, tag);
        PocketArticle.PocketArticleImage image = new PocketArticle.PocketArticleImage();
        image.item_id = "42";
        image.image_id = "1";
        image.src = "http://example.com/a.png";
        article.addImage(1, image);
        provider.savePocketArticle(article);

        List<PocketArticle> articles = provider.getArticles();
        assertEquals(1, articles.size());
        PocketArticle read = articles.get(0);
        // A read article's toString is expected to be the item id, a colon, then the given title:
        // "42" and "News" give "42:News".
        assertEquals("42:News", read.toString());
        assertEquals("http://example.com/news", read.given_url);
        assertEquals("reading", read.tags.get("reading").tag);
        assertEquals("http://example.com/a.png", read.images.get(1).src);

        provider.deletePocketArticle("42");
        // The counts go through a PocketDBHelper instead of the provider, so they read the tables
        // directly.
        SQLiteDatabase db = new PocketDBHelper(context).getReadableDatabase();
        for (String table : new String[] {PocketDBHelper.POCKET_ARTICLES, PocketDBHelper.POCKET_IMAGES,
                PocketDBHelper.POCKET_TAGS}) {
            // The table name is the assertion message, so a failure names the table that still
            // holds rows.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
    }
}
