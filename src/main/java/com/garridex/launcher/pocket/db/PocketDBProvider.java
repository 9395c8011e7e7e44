/*
 * Saves, deletes and loads items in the local SQLite tables through one shared helper.
 * savePocketArticle turns the item and each of its tags and images into ContentValues, then
 * replaces rows by primary key inside one transaction. deletePocketArticle removes an id from all
 * three tables in one transaction. getArticles reads every item row, then runs one image query and
 * one tag query per item to rebuild the maps, so loaded objects carry no videos or authors.
 * Callers go through getInstance, which returns the same object for the life of the process.
 */
package com.garridex.launcher.pocket.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PocketDBProvider {
    /**
     * Owns the one helper, so every read and write goes through the same database it opens.
     */
    private PocketDBHelper mDbHelper;

    /**
     * Created on the first getInstance call and kept for the whole process.
     */
    private static PocketDBProvider sInstance;

    private PocketDBProvider(Context context)
    {
        // Using the application context keeps the helper from holding on to whatever Activity or
        // Service was passed in.
        mDbHelper = new PocketDBHelper(context.getApplicationContext());
    }


    /**
     * Only the first caller's context is used; later calls return the existing provider and ignore
     * their argument.
     */
    public static PocketDBProvider getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PocketDBProvider(context);
        }

        return sInstance;
    }

    /**
     * The article row, tags and images succeed or fail together. If replaceOrThrow throws
     * SQLException, setTransactionSuccessful is skipped, endTransaction rolls everything back, and
     * the exception reaches the caller.
     */
    public void savePocketArticle(PocketArticle article)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.beginTransaction();
        try
        {
            // REPLACE deletes any row with the same item_id before inserting, so saving item "42"
            // twice leaves one row holding the second call's values.
            db.replaceOrThrow(PocketDBHelper.POCKET_ARTICLES, null, getArticleValues(article));
            // Unlike the article row, tag and image writes use replace, which returns -1 on
            // failure instead of throwing, so such a failure does not roll back the article.
            savePocketArticleTags(db, article);
            savePocketArticleImages(db, article);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Each row takes its item_id from the tag object, not from the article, so a tag must carry
     * its item's id or it is stored under another one. Rows are only added or overwritten, so a
     * stored tag the article no longer has stays in the table.
     */
    private void savePocketArticleTags(SQLiteDatabase db, PocketArticle article)
    {
        if (article.hasTags())
        {
            Collection<PocketArticle.PocketArticleTag> tags = article.tags.values();
            for (PocketArticle.PocketArticleTag tag : tags)
            {
                db.replace(PocketDBHelper.POCKET_TAGS, null, getArticleTags(tag));
            }
        }
    }

    /**
     * As with tags, item_id comes from each image object, and the (item_id, image_id) key makes a
     * repeated image overwrite the earlier row.
     */
    private void savePocketArticleImages(SQLiteDatabase db, PocketArticle article)
    {
        if (article.hasImages())
        {
            Collection<PocketArticle.PocketArticleImage> images = article.images.values();
            for (PocketArticle.PocketArticleImage image : images)
            {
                db.replace(PocketDBHelper.POCKET_IMAGES, null, getArticleImages(image));
            }
        }
    }

    /**
     * The argument is an item id. All three tables are cleared for it in one transaction, so if
     * one delete fails, none of the tables changes. An id with no rows deletes nothing and still
     * commits.
     */
    public void deletePocketArticle(String itemId)
    {
        // A null id matches no row
        if (itemId == null)
        {
            return;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] whereArgs = new String[] { itemId };

        db.beginTransaction();
        try
        {
            db.delete(PocketDBHelper.POCKET_ARTICLES, PocketArticle.ITEM_ID_COLUMN + "=?", whereArgs);
            db.delete(PocketDBHelper.POCKET_IMAGES, PocketArticle.ITEM_ID_COLUMN + "=?", whereArgs);
            db.delete(PocketDBHelper.POCKET_TAGS, PocketArticle.ITEM_ID_COLUMN + "=?", whereArgs);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public List<PocketArticle> getArticles()
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        List<PocketArticle> retList = new ArrayList<PocketArticle>();

        // Passing true asks for DISTINCT rows. With no selection and no order, every stored item
        // comes back in SQLite's own order.
        Cursor cursor = db.query(true
                                 , PocketDBHelper.POCKET_ARTICLES
                                 , null
                                 , null
                                 , null
                                 , null
                                 , null
                                 , null
                                 , null);

        // An empty table skips the loop and returns an empty list. Each row costs two more
        // queries, so three items mean seven queries in all.
        while (cursor.moveToNext())
        {
            PocketArticle article = new PocketArticle();
            article.item_id = cursor.getString(cursor.getColumnIndex(PocketArticle.ITEM_ID_COLUMN));
            article.resolved_id = cursor.getString(cursor.getColumnIndex(PocketArticle.RESOLVED_ID_COLUMN));
            article.given_url = cursor.getString(cursor.getColumnIndex(PocketArticle.GIVEN_URL_COLUMN));
            article.given_title = cursor.getString(cursor.getColumnIndex(PocketArticle.GIVEN_TITLE_COLUMN));
            article.favorite = cursor.getString(cursor.getColumnIndex(PocketArticle.FAVORITE_COLUMN));
            article.status = cursor.getString(cursor.getColumnIndex(PocketArticle.STATUS_COLUMN));
            // Rows that existed before the upgrade to version 2 read "0" here, from the column's
            // default.
            article.time_added = cursor.getString(cursor.getColumnIndex(PocketArticle.TIME_ADDED_COLUMN));
            article.time_favorited = cursor.getString(cursor.getColumnIndex(PocketArticle.TIME_FAVORITED_COLUMN));
            article.resolved_title = cursor.getString(cursor.getColumnIndex(PocketArticle.RESOLVED_TITLE_COLUMN));
            article.resolved_url = cursor.getString(cursor.getColumnIndex(PocketArticle.RESOLVED_URL_COLUMN));
            article.excerpt = cursor.getString(cursor.getColumnIndex(PocketArticle.EXCERPT_COLUMN));
            article.is_article = cursor.getString(cursor.getColumnIndex(PocketArticle.IS_ARTICLE_COLUMN));
            article.has_video = cursor.getString(cursor.getColumnIndex(PocketArticle.HAS_VIDEO_COLUMN));
            article.has_image = cursor.getString(cursor.getColumnIndex(PocketArticle.HAS_IMAGE_COLUMN));
            article.word_count = cursor.getString(cursor.getColumnIndex(PocketArticle.WORD_COUNT_COLUMN));
            // Must follow the item_id assignment above, since both child queries filter on
            // article.item_id.
            populateExtraArticleValues(article);

            retList.add(article);
        }

        cursor.close();

        return retList;
    }

    private void populateExtraArticleValues(PocketArticle article)
    {
        populateArticleImages(article);
        populateArticleTags(article);
    }

    private void populateArticleImages(PocketArticle article)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The image_id column is text, so rows are ordered as strings: "10" sorts before "2".
        Cursor cursor = db.query(true
                                 , PocketDBHelper.POCKET_IMAGES
                                 , null
                                 , PocketArticle.ITEM_ID_COLUMN + "=?"
                                 , new String[] { article.item_id }
                                 , null
                                 , null
                                 , PocketArticle.PocketArticleImage.IMAGE_ID_COLUMN
                                 , null);

        while (cursor.moveToNext())
        {
            PocketArticle.PocketArticleImage image = new PocketArticle.PocketArticleImage();
            image.item_id = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.ITEM_ID_COLUMN));
            image.image_id = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.IMAGE_ID_COLUMN));
            image.src = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.SRC_COLUMN));
            image.width = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.WIDTH_COLUMN));
            image.height = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.HEIGHT_COLUMN));
            image.credit = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.CREDIT_COLUMN));
            image.caption = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleImage.CAPTION_COLUMN));

            // A null or non-numeric image_id makes Integer.parseInt throw NumberFormatException,
            // which ends getArticles without a result.
            article.addImage(Integer.parseInt(image.image_id), image);
        }

        cursor.close();
    }

    /**
     * Tags come back in no set order and are keyed by their text, which the (item_id, tag) key
     * already keeps unique per item.
     */
    private void populateArticleTags(PocketArticle article)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.query(true
                                 , PocketDBHelper.POCKET_TAGS
                                 , null
                                 , PocketArticle.ITEM_ID_COLUMN + "=?"
                                 , new String[] { article.item_id }
                                 , null
                                 , null
                                 , null
                                 , null);

        while (cursor.moveToNext())
        {
            PocketArticle.PocketArticleTag tag = new PocketArticle.PocketArticleTag();
            tag.item_id = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleTag.ITEM_ID_COLUMN));
            tag.tag = cursor.getString(cursor.getColumnIndex(PocketArticle.PocketArticleTag.TAG_COLUMN));

            article.addTag(tag.tag, tag);
        }

        cursor.close();
    }

    /**
     * Copies all seven image fields, nulls included, so a replace stores NULL wherever the object
     * has no value instead of keeping an older one.
     */
    private ContentValues getArticleImages(PocketArticle.PocketArticleImage image)
    {
        ContentValues values = new ContentValues();
        values.put(PocketArticle.PocketArticleImage.ITEM_ID_COLUMN, image.item_id);
        values.put(PocketArticle.PocketArticleImage.IMAGE_ID_COLUMN, image.image_id);
        values.put(PocketArticle.PocketArticleImage.SRC_COLUMN, image.src);
        values.put(PocketArticle.PocketArticleImage.WIDTH_COLUMN, image.width);
        values.put(PocketArticle.PocketArticleImage.HEIGHT_COLUMN, image.height);
        values.put(PocketArticle.PocketArticleImage.CREDIT_COLUMN, image.credit);
        values.put(PocketArticle.PocketArticleImage.CAPTION_COLUMN, image.caption);

        return values;
    }

    /**
     * Maps the seven video fields to the video column names, the same way the image version does.
     */
    private ContentValues getArticleVideos(PocketArticle.PocketArticleVideo video)
    {
        ContentValues values = new ContentValues();
        values.put(PocketArticle.PocketArticleVideo.ITEM_ID_COLUMN, video.item_id);
        values.put(PocketArticle.PocketArticleVideo.VIDEO_ID_COLUMN, video.video_id);
        values.put(PocketArticle.PocketArticleVideo.SRC_COLUMN, video.src);
        values.put(PocketArticle.PocketArticleVideo.WIDTH_COLUMN, video.width);
        values.put(PocketArticle.PocketArticleVideo.HEIGHT_COLUMN, video.height);
        values.put(PocketArticle.PocketArticleVideo.TYPE_COLUMN, video.type);
        values.put(PocketArticle.PocketArticleVideo.VID_COLUMN, video.vid);

        return values;
    }

    /**
     * Only item_id and tag are stored, and together they form the row's primary key.
     */
    private ContentValues getArticleTags(PocketArticle.PocketArticleTag tag)
    {
        ContentValues values = new ContentValues();
        values.put(PocketArticle.PocketArticleTag.ITEM_ID_COLUMN, tag.item_id);
        values.put(PocketArticle.PocketArticleTag.TAG_COLUMN, tag.tag);

        return values;
    }

    /**
     * Every column is put even when its field is null, and replace writes the whole row, so a
     * field left unset erases a value stored earlier.
     */
    private ContentValues getArticleValues(PocketArticle article)
    {
        ContentValues values = new ContentValues();
        values.put(PocketArticle.ITEM_ID_COLUMN, article.item_id);
        values.put(PocketArticle.RESOLVED_ID_COLUMN, article.resolved_id);
        values.put(PocketArticle.GIVEN_URL_COLUMN, article.given_url);
        values.put(PocketArticle.GIVEN_TITLE_COLUMN, article.given_title);
        values.put(PocketArticle.FAVORITE_COLUMN, article.favorite);
        values.put(PocketArticle.STATUS_COLUMN, article.status);
        values.put(PocketArticle.TIME_ADDED_COLUMN, article.time_added);
        values.put(PocketArticle.TIME_FAVORITED_COLUMN, article.time_favorited);
        values.put(PocketArticle.RESOLVED_TITLE_COLUMN, article.resolved_title);
        values.put(PocketArticle.RESOLVED_URL_COLUMN, article.resolved_url);
        values.put(PocketArticle.EXCERPT_COLUMN, article.excerpt);
        values.put(PocketArticle.IS_ARTICLE_COLUMN, article.is_article);
        values.put(PocketArticle.HAS_VIDEO_COLUMN, article.has_video);
        values.put(PocketArticle.HAS_IMAGE_COLUMN, article.has_image);
        values.put(PocketArticle.WORD_COUNT_COLUMN, article.word_count);

        return values;
    }

    /**
     * Pairs item_id with the article text under the two text column names.
     */
    private ContentValues getArticleTextValues(PocketArticle.PocketArticleText text)
    {
        ContentValues values = new ContentValues();
        values.put(PocketArticle.PocketArticleText.ITEM_ID_COLUMN, text.item_id);
        values.put(PocketArticle.PocketArticleText.ARTICLE_TEXT_COLUMN, text.articleText);

        return values;
    }
}
