/*
 * Describes a pinned launcher item backed by an intent URI, an optional image URI and an image
 * aspect ratio, and maps them to and from a database row. onAddToDatabase writes the row and
 * populateFromCursor reads it back, with the ratio scaled by RATIO_MULTIPLIER in both directions,
 * so the two methods must stay in step. The Intent is parsed lazily from intentUri and cached. The
 * sizing methods give defaults that subclasses replace with their own dimension resources.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Random;

public class PinnedItemInfo extends ItemInfo{
    private static final String TAG = "PinnedItemInfo";
    
    public String intentUri;
    public Uri imageUri;
    /**
     * Width over height of the image; it is stored multiplied by RATIO_MULTIPLIER, so 1.5 is
     * written as 15000.0.
     */
    public float imageAspectRatio = 1.0f;
    
    public static final float RATIO_MULTIPLIER = 10000f;
    /**
     * The aspect ratio is kept in the column named "iconType".
     */
    public static final String COLUMN_IMAGE_ASPECT_RATIO = "iconType"; 

    public PinnedItemInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_PINNED;
        status = 16;
    }
    
    /**
     * mIntent is not copied, so the copy parses its own Intent from intentUri on its first
     * getIntent call.
     */
    protected PinnedItemInfo(PinnedItemInfo other) {
        super(other);
        this.intentUri = other.intentUri;
        this.imageUri = other.imageUri;
        this.imageAspectRatio = other.imageAspectRatio;
    }

    @Override
    public String toString() {
        return "PinnedItemInfo(intentUri=" + this.intentUri + 
                " imageUri=" + this.imageUri + ") " + super.toString();
    }
    
    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("intent", intentUri);

        // A null image is written as an explicit SQL NULL rather than left out of the values.
        if (imageUri != null) {
            values.put("imageUri", imageUri.toString());
        }else {
            values.putNull("imageUri");
        }
        
        values.put(COLUMN_IMAGE_ASPECT_RATIO, imageAspectRatio * RATIO_MULTIPLIER);
    }
    
    @Override
    public void onAddToDatabase(ContentValues values, int whichFields) {
        // Subset 5 writes only the image URI and the scaled ratio and does not call super; every
        // other subset is handled by the superclass.
        switch(whichFields) {
        case 5:
            if (imageUri != null) {
                values.put("imageUri", imageUri.toString());
            }else {
                values.putNull("imageUri");
            }
            
            values.put(COLUMN_IMAGE_ASPECT_RATIO, imageAspectRatio * RATIO_MULTIPLIER);
            break;
        default:
            super.onAddToDatabase(values, whichFields);
        }
    }
    
    /**
     * Every column name read here must be present in columnIndices, otherwise unboxing the null
     * index throws NullPointerException.
     */
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        intentUri = c.getString(columnIndices.get("intent"));
        String imageUriStr = c.getString(columnIndices.get("imageUri"));
        // A null or empty string leaves imageUri at its current value rather than setting it to
        // null.
        if (!TextUtils.isEmpty(imageUriStr)) {
            imageUri = Uri.parse(imageUriStr);
        }
        int ratioIndex = columnIndices.get(COLUMN_IMAGE_ASPECT_RATIO);
        float ratio = c.getFloat(ratioIndex);
        // Reverses the scaling done in onAddToDatabase: a stored 15000.0 becomes 1.5.
        imageAspectRatio = ratio / RATIO_MULTIPLIER;
    }
    
    /**
     * Get the width for the given dimension, randomly widened by an offset
     */
    protected int generateWidth(Resources res, int defaultResId) {
        // A new Random on each call means repeated calls for the same item can give different
        // widths.
        Random r = new Random();
        int defaultWidth = res.getDimensionPixelSize(defaultResId);
        // About half of calls add the offset: with a 100px default and a 20px offset the result is
        // either 100 or 120.
        if (r.nextInt(2) == 0) {
            defaultWidth += res.getDimensionPixelSize(R.dimen.pinned_item_width_random_offset);
        }
        return defaultWidth;
    }
    
    // The actual intent associated with this item
    private Intent mIntent;
    public Intent getIntent() {
        // The parsed Intent is cached. A parse failure leaves mIntent null, so the next call tries
        // again, and setIntent(null) forces a reparse.
        if (mIntent == null && this.intentUri != null) {
            try {
                Intent theIntent = Intent.parseUri(this.intentUri, Intent.URI_INTENT_SCHEME);
                setIntent(theIntent);
            } catch (URISyntaxException ex) {
                Log.e(TAG, "Couldn't parse intent URI", ex);
            }
        }
        return mIntent;
    }

    /**
     * Replaces the cached Intent directly; intentUri is not updated, so the two can differ.
     */
    public void setIntent(Intent intent) {
        mIntent = intent;
    }
    
    public int getDefaultWidth(Resources res) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public int getDefaultHeight(Resources res) {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    /**
     * Get the max image width of the view of this ItemInfo
     */
    public int getMaxImageWidth(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_generic_max_image_width);
    }
    
    /**
     * Get the max image height of the view of this ItemInfo
     */
    public int getMaxImageHeight(Resources res) {
        return res.getDimensionPixelSize(R.dimen.pinned_generic_max_image_height);
    }
    
    /**
     * Only the plain pinned type ITEM_TYPE_PINNED uses the text default sizes; subclasses that
     * change itemType fall through to the superclass unless they override this.
     */
    public void setMinValues(Resources res) {
        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_PINNED) {
            minSpanX = res.getDimensionPixelSize(R.dimen.pinned_text_default_width);
            minSpanY = res.getDimensionPixelSize(R.dimen.pinned_text_default_height);
        } else {
            super.setMinValues(res);
        }
    }
}
