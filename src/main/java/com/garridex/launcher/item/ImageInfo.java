/*
 * Pinned image item that stores the image's absolute file path in the generic1 column and takes
 * its size limits from image dimension resources.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class ImageInfo extends PinnedItemInfo {

    public static final String COLUMN_ABSOLUTE_FILE_PATH = "generic1";

    public String absoluteFilePath;
    /**
     * Held in memory and printed by toString, but neither written to nor read from the database
     * here.
     */
    public String sourceContentURI;

    public ImageInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_IMAGE;
        this.status = 16;
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        contentValues.put(COLUMN_ABSOLUTE_FILE_PATH, absoluteFilePath);
    }

    @Override
    public void populateFromCursor(Cursor cursor, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        // Runs after the base fields are filled. columnIndices must contain the path column, or
        // unboxing its null index throws.
        absoluteFilePath = cursor.getString(columnIndices.get(COLUMN_ABSOLUTE_FILE_PATH));
    }

    @Override
    public int getMaxImageHeight(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_image_max_image_height);
    }

    @Override
    public int getMaxImageWidth(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_image_max_image_width);
    }

    @Override
    public String toString() {
        return "ImageInfo(sourceContentURI=" + sourceContentURI + ") " + super.toString();
    }
}
