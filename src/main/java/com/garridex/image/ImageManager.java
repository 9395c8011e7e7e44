/*
 * Images of pinned items: persistBitmap keeps a bitmap as a file of the app, in the launcher's
 * image cache, and returns its uri; getBitmap loads a full size image from a web address or a
 * content, file or resource uri.
 */
package com.garridex.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garridex.cache.api.KoboImageCache;
import com.garridex.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageManager {

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Returns the file uri of the saved copy, or null when it could not be written.
     */
    public static Uri persistBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("No bitmap to persist");
        }
        return KoboImageCache.getInstance(context, 0).addBitmapToCache(context, bitmap, true);
    }

    /**
     * Downloads or opens the image and decodes it; throws IOException when it can't be read or
     * is not an image.
     */
    public static Bitmap getBitmap(Context context, String address) throws IOException {
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + address);
            }
            return bitmap;
        } finally {
            Utils.closeStream(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
