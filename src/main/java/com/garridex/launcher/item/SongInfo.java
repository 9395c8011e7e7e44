/*
 * A song item that adds a short URI, stored in the generic2 column after the fields AlbumInfo
 * writes, and that uses its own maximum image bounds.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class SongInfo extends AlbumInfo {
    public static final String COLUMN_SHORT_URI = "generic2";
    
    public String itemShortUri;
    
    public SongInfo() {
        super();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SONG;
        // Overrides whatever status the superclass constructor set with 0, clearing every flag.
        status = 0;
    }
    
    /* ---------------- ItemInfo Implementation ---------------- */
    
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(COLUMN_SHORT_URI, itemShortUri);
    }
    
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        // The generic2 index must be present in columnIndices, or unboxing the null index throws
        // NullPointerException.
        itemShortUri = c.getString(columnIndices.get(COLUMN_SHORT_URI));
    }
    
    /* ---------------- PinnedItemInfo Implementation ---------------- */
    
    public int getMaxImageHeight(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_song_max_image_height);
    }

    public int getMaxImageWidth(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_song_max_image_width);
    }
    
    /* ---------------- Object Implementation ---------------- */
    
    public String toString() {
        // Puts the song field first and then appends the superclass description.
        return "SongInfo(itemShortUri=" + this.itemShortUri + ") " + super.toString();
    }
}
