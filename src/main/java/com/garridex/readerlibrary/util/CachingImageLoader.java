/*
 * Loads tile and cover pictures into image views through one Picasso instance, whose memory cache
 * keeps decoded pictures. A picture is named either by a URI (http, https, file, content) or by a
 * reader image key, whose cover file path is asked from the reader once and then remembered.
 */
package com.garridex.readerlibrary.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CachingImageLoader {
    private final Picasso mPicasso;
    private final CoverImageContentResolver mCoverResolver;
    private final LruCache<String, String> mCoverPaths = new LruCache<String, String>(256);

    public CachingImageLoader(Context context) {
        mPicasso = Picasso.with(context);
        mCoverResolver = new CoverImageContentResolver(context);
    }

    /**
     * Shows the picture named by image in view; an empty name or an unknown image key clears the
     * view.
     */
    public void loadImage(String image, ImageView view) {
        mPicasso.cancelRequest(view);
        if (!TextUtils.isEmpty(image)) {
            Uri uri = Uri.parse(image);
            if (uri.getScheme() != null) {
                mPicasso.load(uri).into(view);
                return;
            }
            String path = mCoverPaths.get(image);
            if (path == null) {
                path = mCoverResolver.getImagePath(image);
                if (path != null) {
                    mCoverPaths.put(image, path);
                }
            }
            if (path != null) {
                mPicasso.load(new File(path)).into(view);
                return;
            }
        }
        view.setImageDrawable(null);
    }
}
