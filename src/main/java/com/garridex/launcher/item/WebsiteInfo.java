/*
 * A pinned web page item that adds a site name and description, stored in generic1 and generic2
 * after the pinned fields. Its tiles get a randomized default width and website image bounds, and
 * PocketInfo builds on it.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class WebsiteInfo extends PinnedItemInfo {
    public static final String COLUMN_SITE_NAME = "generic1";
    public static final String COLUMN_DESCRIPTION = "generic2";
    
    public String siteName;
    public String description; 
    
    public WebsiteInfo() {
        super();
        itemType = LauncherSettings.Favorites.ITEM_TYPE_WEBSITE;
        // Restates the status of 16 that the PinnedItemInfo constructor already sets.
        status = 16;
    }
    
    public WebsiteInfo(WebsiteInfo websiteInfo) {
        super(websiteInfo);
        this.siteName = websiteInfo.siteName;
        this.description = websiteInfo.description;
    } 

    public String toString() {
        // The inherited title is printed under the label pageTitle.
        return "WebsiteInfo(pageTitle=" + this.title + " siteName=" + this.siteName + ") " + super.toString();
    }
    
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(COLUMN_SITE_NAME, siteName);
        values.put(COLUMN_DESCRIPTION, description);
    }
    
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        siteName = c.getString(columnIndices.get(COLUMN_SITE_NAME));
        description = c.getString(columnIndices.get(COLUMN_DESCRIPTION));
    }

    public int getDefaultWidth(Resources res) {
        // Goes through generateWidth, so the width is either the website default or that default
        // plus the random offset.
        return generateWidth(res, R.dimen.pinned_website_default_width);
    }
    
    /**
     * Get the max image width of the view of this ItemInfo
     */
    public int getMaxImageWidth(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_website_max_image_width);
    }

    /**
     * Get the max image height of the view of this ItemInfo
     */
    public int getMaxImageHeight(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_website_max_image_height);
    }
    
    public void setMinValues(Resources res) {
        // With ITEM_TYPE_WEBSITE the superclass call skips the pinned text sizes and runs the
        // ItemInfo version. minSpanX is then overwritten with the website default width, while
        // minSpanY keeps whatever the superclass call left.
        super.setMinValues(res);
        minSpanX = res.getDimensionPixelSize(R.dimen.pinned_website_default_width);
    }
}
