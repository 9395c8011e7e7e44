/*
 * Defines and opens the SQLite file that stores saved items, their images and their tags, with
 * each table keyed by item_id alone or with a second column. Android calls onCreate to build all
 * three tables when the file is new. It calls onUpgrade when the stored version is below
 * DATABASE_VERSION. The table names and create statements are package-visible so the provider in
 * this package can share them.
 */
package com.garridex.launcher.pocket.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

public class PocketDBHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "kobo.pocket.db";
    /**
     * Raising this number makes Android call onUpgrade on existing files, so each new step needs a
     * matching branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TAG = "PocketDBHelper";
    static final String POCKET_ARTICLES = "Pocket_Articles";
    static final String POCKET_IMAGES = "Pocket_Images";
    static final String POCKET_TAGS = "Pocket_Tags";

    /**
     * Every column is text. item_id is the primary key, so a replace with the same id overwrites
     * the row instead of adding one.
     */
    static final String CREATE_POCKET_ARTICLES =
            "CREATE TABLE " + POCKET_ARTICLES + " ( "
                    + PocketArticle.ITEM_ID_COLUMN + " text, "
                    + PocketArticle.RESOLVED_ID_COLUMN + " text, "
                    + PocketArticle.GIVEN_URL_COLUMN + " text, "
                    + PocketArticle.GIVEN_TITLE_COLUMN + " text, "
                    + PocketArticle.FAVORITE_COLUMN + " text, "
                    + PocketArticle.STATUS_COLUMN + " text, "
                    + PocketArticle.TIME_ADDED_COLUMN + " text, "
                    + PocketArticle.TIME_FAVORITED_COLUMN + " text, "
                    + PocketArticle.RESOLVED_TITLE_COLUMN + " text, "
                    + PocketArticle.RESOLVED_URL_COLUMN + " text, "
                    + PocketArticle.EXCERPT_COLUMN + " text, "
                    + PocketArticle.IS_ARTICLE_COLUMN + " text, "
                    + PocketArticle.HAS_VIDEO_COLUMN + " text, "
                    + PocketArticle.HAS_IMAGE_COLUMN + " text, "
                    + PocketArticle.WORD_COUNT_COLUMN + " text, "
                    + "primary key (" + PocketArticle.ITEM_ID_COLUMN + ")" +
            " )";

    /**
     * The composite key lets images of different items share an image_id, while one item cannot
     * hold two rows with the same image_id.
     */
    static final String CREATE_POCKET_IMAGES =
            "CREATE TABLE " + POCKET_IMAGES + " ( "
                    + PocketArticle.PocketArticleImage.ITEM_ID_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.IMAGE_ID_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.SRC_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.WIDTH_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.HEIGHT_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.CREDIT_COLUMN + " text, "
                    + PocketArticle.PocketArticleImage.CAPTION_COLUMN + " text, "
                    + "primary key (" + PocketArticle.PocketArticleImage.ITEM_ID_COLUMN + ", " + PocketArticle.PocketArticleImage.IMAGE_ID_COLUMN + ")" +
            " )";

    static final String CREATE_POCKET_TAGS =
            "CREATE TABLE " + POCKET_TAGS + " ( "
                    + PocketArticle.PocketArticleTag.ITEM_ID_COLUMN + " text, "
                    + PocketArticle.PocketArticleTag.TAG_COLUMN + " text, "
                    + "primary key (" + PocketArticle.PocketArticleTag.ITEM_ID_COLUMN + ", " + PocketArticle.PocketArticleTag.TAG_COLUMN + ")" +
            " )";

    /**
     * Equal to DATABASE_VERSION, so only files opened at version 1 get the time_added column added
     * by onUpgrade.
     */
    private static final int DATABASE_VERSION_WITH_TIME_ADDED = 2;

    PocketDBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_POCKET_ARTICLES);
        db.execSQL(CREATE_POCKET_IMAGES);
        db.execSQL(CREATE_POCKET_TAGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Example: a version-1 file gives oldVersion 1, which is below 2, so the column is added
        // once. A new file never reaches this because onCreate already made the column.
        if (oldVersion < DATABASE_VERSION_WITH_TIME_ADDED)
        {
            db.beginTransaction();
            try
            {
                // SQLite only allows adding a NOT NULL column if it has a non-null default, so
                // existing rows get '0'. Files built by onCreate declare the column as plain
                // nullable text instead.
                db.execSQL("ALTER TABLE " + POCKET_ARTICLES + " ADD COLUMN " +
                        PocketArticle.TIME_ADDED_COLUMN + " TEXT NOT NULL DEFAULT '0';");
                db.setTransactionSuccessful();
            }
            catch (SQLException ex)
            {
                // The error is logged, not thrown. Without setTransactionSuccessful,
                // endTransaction rolls the ALTER back.
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally
            {
                db.endTransaction();
            }
        }
    }
}
