/*
 * Extends the website item with an id, an added timestamp and an HTTP image URL, stored in the
 * generic3, genericLong1 and iconResource columns after the website fields. clone builds its copy
 * through the copy constructor.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;

import java.util.HashMap;

public class PocketInfo extends WebsiteInfo implements CloneableInfo{
    public static final String COLUMN_HTTP_IMAGE_URL = "iconResource";
    public static final String COLUMN_POCKET_ID = "generic3";
    public static final String COLUMN_DATE_ADDED = "genericLong1";
    
    public long dateAdded = 0;
    public String pocketId;
    public String httpImageUri;

    public PocketInfo() {
        super();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_POCKET;
    }
    
    public PocketInfo(PocketInfo pocketInfo) {
        super(pocketInfo);
        // Clears bit 0 and sets 0x10 on the copy, so a status of 0x11 becomes 0x10.
        status &= ~1;
        status |= 0x10;
        httpImageUri = pocketInfo.httpImageUri;
        pocketId = pocketInfo.pocketId;
        dateAdded = pocketInfo.dateAdded;
    }
    
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(COLUMN_POCKET_ID, pocketId);
        values.put(COLUMN_DATE_ADDED, dateAdded);
        values.put(COLUMN_HTTP_IMAGE_URL, httpImageUri);
    }
    
    /**
     * Reads the same three columns that onAddToDatabase writes, after the website and pinned
     * fields have been filled in.
     */
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        pocketId = c.getString(columnIndices.get(COLUMN_POCKET_ID));
        dateAdded = c.getLong(columnIndices.get(COLUMN_DATE_ADDED));
        httpImageUri = c.getString(columnIndices.get(COLUMN_HTTP_IMAGE_URL));
    }
    
    public ItemInfo clone() {
        return new PocketInfo(this);
    }
}
