/*
 * Keeps downloaded and pinned images as files of the app. Cache 0 is the launcher's image folder
 * (KoboImageCache in the app's external files), the folder that the launcher's export packs;
 * other ids get a folder of their own beside it. Images that need not last go to the app's cache
 * folder instead, where the system may remove them. Each image gets a new file, so items never
 * share one and deleting an item's image leaves the others alone.
 */
package com.garridex.cache.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.garridex.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class KoboImageCache {

    private static final String TAG = "KoboImageCache";
    private static final String FOLDER = "KoboImageCache";

    private static final SparseArray<KoboImageCache> sInstances = new SparseArray<KoboImageCache>();

    private final String mFolderName;

    private KoboImageCache(int cacheId) {
        mFolderName = cacheId == 0 ? FOLDER : FOLDER + cacheId;
    }

    public static synchronized KoboImageCache getInstance(Context context, int cacheId) {
        KoboImageCache cache = sInstances.get(cacheId);
        if (cache == null) {
            cache = new KoboImageCache(cacheId);
            sInstances.put(cacheId, cache);
        }
        return cache;
    }

    /**
     * Writes the bitmap to a new file (PNG when it has transparency, else JPEG) and returns the
     * file's uri, or null when it could not be written. Persistent images go to the cache's own
     * folder, the others to the app's cache folder.
     */
    public Uri addBitmapToCache(Context context, Bitmap bitmap, boolean persistent) {
        File base = persistent ? context.getExternalFilesDir(null) : context.getCacheDir();
        if (base == null) {
            // No external storage: the app's internal files stand in.
            base = context.getFilesDir();
        }
        File folder = new File(base, mFolderName);
        boolean png = bitmap.hasAlpha();
        File file = new File(folder, UUID.randomUUID() + (png ? ".png" : ".jpg"));
        FileOutputStream out = null;
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Can't create " + folder);
            }
            out = new FileOutputStream(file);
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Can't encode the image");
            }
            out.flush();
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Failed to cache image in " + file, e);
        } finally {
            Utils.closeStream(out);
        }
        file.delete();
        return null;
    }
}
