/*
 * Image loading shared by the launcher: the one caching image loader that the activity feed's
 * tiles use, and the interface of pinned views that load their picture either at its optimized
 * (cached, scaled) size or at full size, as a resize asks for.
 */
package com.garridex.launcher.helpers;

import android.content.Context;

import com.garridex.readerlibrary.util.CachingImageLoader;

public class ImageHelper {

    private static CachingImageLoader sCachingImageLoader;

    /**
     * Made on first use with the application context, so every caller shares one cache.
     */
    public static synchronized CachingImageLoader getCachingImageLoader(Context context) {
        if (sCachingImageLoader == null) {
            sCachingImageLoader = new CachingImageLoader(context.getApplicationContext());
        }
        return sCachingImageLoader;
    }

    /**
     * A view that shows an item's picture through Picasso.
     */
    public interface PicassoImageLoader {
        /** Loads the picture scaled for the view's normal size. */
        void loadOptimizedImage();

        /** Loads the picture at its full size, for a view being made larger. */
        void loadFullImage();
    }
}
