/*
 * Asks the reader where the cover image file for an image key is stored.
 */
package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

public class CoverImageContentResolver {
    private final ContentResolver mResolver;

    public CoverImageContentResolver(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * @return the file path, or null when the reader has no cover for the key
     */
    public String getImagePath(String imageKey) {
        if (TextUtils.isEmpty(imageKey)) {
            return null;
        }
        Cursor c = mResolver.query(ReaderContract.COVERS.buildUpon().appendPath(imageKey).build(),
                new String[]{"path"}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
