/*
 * A shared picture or video, by its content uri.
 */
package com.garridex.pinning.types;

import android.net.Uri;

public class GalleryResult {

    public Uri contentURI;
    /** False for a video. */
    public boolean isImage;
}
