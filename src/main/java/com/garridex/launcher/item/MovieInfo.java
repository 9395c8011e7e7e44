/*
 * Pinned video item that keeps an OpenGraph result both as an object and as its JSON form. It
 * stores the JSON together with an oEmbed endpoint URL and a source content URI in three generic
 * columns. Only the JSON is stored. setOpenGraphResult keeps both forms in step, and
 * populateFromCursor rebuilds the object from the stored JSON.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;
import com.garridex.pinning.types.OpenGraphResult;

import java.util.HashMap;

public class MovieInfo extends PinnedItemInfo {
    
    public static final String COLUMN_SOURCE_CONTENT_URI = "generic3";
    public static final String COLUMN_OPENGRAPH_JSON = "generic1";
    public static final String COLUMN_OEMBED_ENDPOINT_URL = "generic2";

    public String sourceContentURI;
    /**
     * The JSON form of the OpenGraphResult, created by calling toJSON
     * in the OpenGraphResult class.
     */
    private String mOpenGraphResultJson;

    /**
     * The raw object created from the mOpenGraphResultJson string. 
     */
    private OpenGraphResult mOpenGraphResult;
    
    /**
     * The oEmbed endpoint URL.
     */
    public String oEmbedEndpointURL;
    
    public MovieInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_MOVIE;
        this.status = 16;
    }

    @Override
    public String toString() {
        return "MovieInfo(sourceContentURI=" + sourceContentURI +
        		" oembedEndpointURL=" + oEmbedEndpointURL +
        		" OpenGraphResultJSON=" + mOpenGraphResultJson + ") " + super.toString();
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        // If no result has been set or loaded, the JSON field is null and that null is what gets
        // stored.
        contentValues.put(COLUMN_OPENGRAPH_JSON, mOpenGraphResultJson);
        contentValues.put(COLUMN_OEMBED_ENDPOINT_URL, oEmbedEndpointURL);
        contentValues.put(COLUMN_SOURCE_CONTENT_URI, sourceContentURI);
    }

    @Override
    public void populateFromCursor(Cursor cursor, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        mOpenGraphResultJson = cursor.getString(columnIndices.get(COLUMN_OPENGRAPH_JSON));
        // Must follow the JSON read, because the object is rebuilt from it.
        mOpenGraphResult = OpenGraphResult.fromJSON(mOpenGraphResultJson);
        oEmbedEndpointURL = cursor.getString(columnIndices.get(COLUMN_OEMBED_ENDPOINT_URL));
        sourceContentURI = cursor.getString(columnIndices.get(COLUMN_SOURCE_CONTENT_URI));
    }
    
    public void setOpenGraphResult(OpenGraphResult openGraphResult) {
        // The result must not be null, because its JSON form is produced at once.
        mOpenGraphResult = openGraphResult;
        mOpenGraphResultJson = mOpenGraphResult.toJSON();
    }
    
    public OpenGraphResult getOpenGraphResult() {
        // Null until setOpenGraphResult or populateFromCursor has run.
        return mOpenGraphResult;
    }

    @Override
    public int getMaxImageWidth(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_video_max_image_width);
    }

    @Override
    public int getMaxImageHeight(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_video_max_image_height);
    }
}
