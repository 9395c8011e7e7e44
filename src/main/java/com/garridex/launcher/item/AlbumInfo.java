/*
 * Pinned album item that adds an artist to the base pinned fields and stores it in the shared
 * generic1 column; its size limits come from album dimension resources.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class AlbumInfo extends PinnedItemInfo {
    public static final String COLUMN_ARTIST = "generic1";

    public String artist;

    public AlbumInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_ALBUM;
        this.status = 16;
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        // Runs after the superclass fills its own columns, so the artist is added alongside them.
        contentValues.put(COLUMN_ARTIST, artist);
    }

    @Override
    public void populateFromCursor(Cursor cursor, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        // columnIndices must map the artist column to its cursor index; a missing key unboxes null
        // and throws.
        artist = cursor.getString(columnIndices.get(COLUMN_ARTIST));
    }

    @Override
    public int getMaxImageHeight(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_album_max_image_height);
    }

    @Override
    public int getMaxImageWidth(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_album_max_image_width);
    }

    @Override
    public String toString() {
        return "AlbumInfo(artist=" + artist + ") " + super.toString();
    }
}
