/*
 * A stack tile that adds a description kept in the generic2 column and is matched by title in
 * search. Its width is randomized like a website tile, and its minimum sizes come from fixed stack
 * dimensions rather than from the superclass.
 */
package com.garridex.launcher.item;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class StackInfo extends BookInfo {
    public static final String COLUMN_DESCRIPTION = "generic2";
    public String description; 
    
    public StackInfo() {
        super();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_STACK;
        status = 16;
    }
    
    public StackInfo(StackInfo other) {
        super(other);
        this.description = other.description;
    }

    @Override
    public ItemInfo clone() {
        return new StackInfo(this);
    }

    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(COLUMN_DESCRIPTION, description);
    }
    
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        description = c.getString(columnIndices.get(COLUMN_DESCRIPTION));
    }
    
    /**
     * Get the default width of the view of this ItemInfo
     */
    public int getDefaultWidth(Resources res) {
        // Goes through generateWidth, so about half of calls add the random offset to the website
        // default width.
        return generateWidth(res, R.dimen.pinned_website_default_width);
    }
    
    /**
     * Get the max image width of the view of this ItemInfo
     */
    public int getMaxImageWidth(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_website_max_image_width);
    }
        
    /**
     * Does not call super, so both minimums are replaced: minSpanX comes from the default item
     * size and minSpanY from the stack minimum height.
     */
    public void setMinValues(Resources res) {
        minSpanX = res.getDimensionPixelSize(R.dimen.pinned_item_default_size);
        minSpanY = res.getDimensionPixelSize(R.dimen.pinned_stack_min_height);
    }
    
    public String toString() {
        return "StackInfo(description=" + this.description + ") " + super.toString();
    }
    
    @SuppressLint("DefaultLocale")
    @Override
    public boolean matchSearchKey(String searchKey) {
        // Case-insensitive substring match using the default locale, so a title "Summer Reads"
        // matches the key "READ"; both title and searchKey must be non-null.
        return (this.title.toLowerCase().contains(searchKey.toLowerCase()));
    }
    
    @Override
    public String getSearchResultTitle() {
        return title;
    }
}
