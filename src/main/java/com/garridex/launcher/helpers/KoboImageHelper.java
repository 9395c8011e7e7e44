/*
 * Loads and caches cover and pinned-item images for launcher items, working out each image's
 * width-to-height ratio and saving the uri and ratio through LauncherModel. Slow work runs in
 * AsyncResultTask instances on one shared single-thread executor, so lookups, persistence and
 * deletions run one at a time in submission order. Remote images are fetched with Picasso, checked
 * against minimum sizes and written to KoboImageCache; local uris are handed straight to Picasso.
 * Display updates happen in onPostExecute, after the item has been changed.
 */
package com.garridex.launcher.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.launcher2.LauncherModel;
import com.garridex.cache.api.KoboImageCache;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class KoboImageHelper {

    private static final String TAG = "KoboImageHelper";
    private static final String BOOK_COVER_IMAGE_SIZE_130_210 = "AndroidLibShelfListTOCTablet_Aspect";
    private static final String BOOK_COVER_IMAGE_SIZE_447_721 = "AndroidBookLoadTablet_Aspect";
    /**
     * A single thread means that a slow file operation delays every later cover lookup or deletion
     * queued here.
     */
    private static Executor sThreadPoolExecutor = Executors.newSingleThreadExecutor();

    public static void loadCoverImage(final Context context, final String koboKey, final PinnedItemInfo itemInfo, final ImageHelper.PicassoImageLoader view) {
        new AsyncResultTask<String>() {
            @Override
            protected String createResult() {
                // Swaps the small size token in the key for the large one, so the resolver is
                // asked for the larger cover variant.
                String coverImageKey = koboKey.replace(BOOK_COVER_IMAGE_SIZE_130_210, BOOK_COVER_IMAGE_SIZE_447_721);
                final CoverImageContentResolver coverContentResolver = new CoverImageContentResolver(context);
                String imagePath = coverContentResolver.getImagePath(coverImageKey);

                if (!TextUtils.isEmpty(imagePath)) {
                    File newFile = new File(imagePath);
                    // The item is changed and persisted only when the file is actually on disk; an
                    // empty or missing path leaves the item as it was.
                    if (newFile.exists()) {
                        itemInfo.imageUri = Uri.fromFile(newFile);
                        itemInfo.imageAspectRatio = getImageAspectRatio(context, itemInfo.imageUri);
                        LauncherModel.updateImageValuesForItem(context, itemInfo.imageUri, itemInfo.imageAspectRatio, itemInfo);
                    }
                }
                return imagePath;
            }

            @Override
            protected void onPostExecute(String result) {
                // This checks only that the path is non-empty, so loadOptimizedImage also runs
                // when the path was returned but the file was not found.
                if (!TextUtils.isEmpty(result)) {
                    view.loadOptimizedImage();
                }
            }
        }.executeOnExecutor(sThreadPoolExecutor);
    }

    /**
     * Clears the image uri of a book when it points to a large cover file that no longer exists.
     */
    public static void fixImageUri(BookInfo bookInfo) {
        // Only uris that contain the large cover token are checked; all other uris, and null, are
        // left unchanged.
        if (bookInfo.imageUri != null && bookInfo.imageUri.toString().contains(BOOK_COVER_IMAGE_SIZE_447_721)) {
            File file = new File(bookInfo.imageUri.getPath());if (!file.exists()) {
                bookInfo.imageUri = null;
            }
        }
    }

    /**
     * Returns width divided by height, for example 600x900 gives about 0.667. Any exception while
     * opening or reading the stream returns the default of 1.
     */
    public static float getImageAspectRatio(Context context, Uri uri) {
        float aspectRatio = 1f;
        try {
            ContentResolver resolver = context.getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // In bounds-only mode no bitmap is allocated and only the outWidth and outHeight
            // fields of the options are filled in.
            opts.inJustDecodeBounds = true;//only want to know image aspect ratio
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(stream, null, opts);
            stream.close();

            aspectRatio = (float) opts.outWidth / (float) opts.outHeight;
        } catch (Exception e) {
        }
        return aspectRatio;
    }

    public static void loadImage(Context context, PinnedItemInfo itemInfo, ImageView imageView, Callback callbackFromFile) {
        final Uri uri = itemInfo.imageUri;
        if (uri != null) {
            final String scheme = uri.getScheme();
            // Both http and https schemes contain "http", so remote images go through the caching
            // path; a null uri does nothing.
            if (!TextUtils.isEmpty(scheme) && scheme.contains("http")) {
                loadAndPersistImage(context, itemInfo, imageView, callbackFromFile);
            } else {
                Picasso.with(context).load(itemInfo.imageUri).into(imageView, callbackFromFile);
            }
        }
    }

    /**
     * Passing no view and no callback means the image is only cached and saved, with nothing
     * displayed afterwards.
     */
    public static void loadAndPersistImage(final Context context, final PinnedItemInfo itemInfo) {
        loadAndPersistImage(context, itemInfo, null, null);
    }

    public static void loadAndPersistImage(final Context context, final PinnedItemInfo itemInfo, final ImageView imageView, final Callback callbackFromFile) {
        Picasso.with(context).load(itemInfo.imageUri).into(new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                //We don't need to apply a PlaceHolderDrawable
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                new AsyncResultTask<Uri>() {
                    @Override
                    protected Uri createResult() {
                        // The uri is cleared before the size check, so an image below the minimum
                        // width or height is saved as a null uri with an aspect ratio of 0.
                        itemInfo.imageUri = null;
                        float aspectRatio = 0.0f;
                        final Resources resources = context.getResources();
                        if (bitmap.getWidth() >= resources.getInteger(R.integer.pinned_item_minimum_bitmap_width)
                                && bitmap.getHeight() >= resources.getInteger(R.integer.pinned_item_minimum_bitmap_height)) {
                            // The remote uri is replaced by the uri that the cache returns, so
                            // later loads read the local copy instead of the network.
                            itemInfo.imageUri = KoboImageCache.getInstance(context, 0).addBitmapToCache(context, bitmap, true);
                            aspectRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
                        }
                        LauncherModel.updateImageValuesForItem(context, itemInfo.imageUri, aspectRatio, itemInfo);

                        return itemInfo.imageUri;
                    }

                    @Override
                    protected void onPostExecute(Uri uri) {
                        // Shows the cached image only when caching succeeded and a view was
                        // supplied.
                        if (uri != null && imageView != null) {
                            Picasso.with(context).load(itemInfo.imageUri).into(imageView, callbackFromFile);
                        }
                    }
                }.executeOnExecutor(sThreadPoolExecutor);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                //We don't need to apply an ErrorDrawable
            }
        });
    }

    public static void cancelLoadImage(Context context, ImageView imageView) {
        Picasso.with(context).cancelRequest(imageView);
    }

    public static void deleteImages(final ArrayList<String> filePaths) {
        new AsyncResultTask<String>() {
            @Override
            protected String createResult() {
                for (String filePath : filePaths) {
                    // Each entry is parsed as a Uri and its path is used, so both file uris and
                    // plain paths work. Files that are already missing are skipped, and a failed
                    // delete is logged without stopping the loop.
                    final File imageFile = new File(Uri.parse(filePath).getPath());
                    if (imageFile.exists() && !imageFile.delete()) {
                        Log.e(TAG, "Failed to delete : " + filePath);
                    }
                }
                return null;
            }
        }.executeOnExecutor(sThreadPoolExecutor);
    }
}
