/*
 * Displays a pinned image item as a plain ImageView. fromView binds a PinnedItemInfo as the tag,
 * clears any previous bitmap, sets background, click listener and accessibility text, then starts
 * a Picasso load scaled to the item's span; loadFullImage later reloads at full resolution. State
 * and multi-select overlays are painted over the image.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.launcher2.ModelBinder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.ImageHelper;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PinnedImageView extends ImageView implements ModelBinder.UnbindableView, ImageHelper.PicassoImageLoader {

    public PinnedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedImageView(Context context) {
        super(context);
    }

    /**
     * Creates a new PinnedImageView, inflated from the specified resource.
     *
     * @param launcher the launcher to set as onClickListener
     * @param imageItemInfo the item info to set as tag
     * @return a new ImageView
     */
    public static PinnedImageView fromXml(int resId, Launcher launcher, ViewGroup parent, PinnedItemInfo imageItemInfo) {
        PinnedImageView imageView =
                (PinnedImageView) LayoutInflater.from(launcher).inflate(resId, parent, false);
        return fromView(imageView, launcher, imageItemInfo);
    }

    /**
     * Sets up the given view if it is a PinnedImageView, otherwise returns null.
     */
    public static PinnedImageView fromView(View reusedView, Launcher launcher, PinnedItemInfo itemInfo) {
        PinnedImageView image = null;
        // Accepts subclasses as well, so reused views of derived types are set up too.
        if (reusedView instanceof PinnedImageView) {
            image = (PinnedImageView) reusedView;
            // Clears the old bitmap so a recycled view does not show the previous item while the
            // new one loads.
            image.setImageBitmap(null);
            image.setTag(itemInfo);
            image.setBackgroundResource(R.drawable.tapestry_thumbnail_bg);
            // Must follow setTag, since the load reads the item from the tag.
            image.loadOptimizedImage();
            image.setOnClickListener(launcher);

            image.setContentDescription(launcher.getString(R.string.talkback_image));
        }
        return image;
    }

    /**
     * Releases the image.
     */
    @Override
    public void unbind() {
        // Only the pending load and the image are cleared; the tag and listener stay in place.
        Picasso.with(getContext()).cancelRequest(this);
        setImageDrawable(null);
    }

    /**
     * Invalidates the view on every change of the pressed state.
     */
    @Override
    public void setPressed(boolean isPressed){
        super.setPressed(isPressed);
        this.postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // draw the state overlays on top of the image
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }

    @Override
    public void loadOptimizedImage() {
        PinnedItemInfo itemInfo = (PinnedItemInfo) getTag();

        RequestCreator requester = Picasso.with(getContext()).load(itemInfo.imageUri);
        /**
         * Resize the image to the item's size if the item supports optimized loading and has a
         * defined size.
         */
        if (itemInfo.isOptimizedImageLoadable() && itemInfo.spanX > 0 && itemInfo.spanY > 0) {

            Resources res = getResources();
            float heightScaleFactor = res.getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;
            int frameSize = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
            // The int cast truncates, so fractional pixels are dropped.
            int width = (int) ((itemInfo.spanX - frameSize) * heightScaleFactor);
            int height = (int) ((itemInfo.spanY - frameSize) * heightScaleFactor);

            requester = requester.resize(width, height);
        }
        requester.into(this);
    }

    @Override
    public void loadFullImage() {
        // Bypasses the memory cache and the fade, so the fresh full-resolution image replaces the
        // current one without animation.
        final PinnedItemInfo itemInfo = (PinnedItemInfo) getTag();
        RequestCreator requester = Picasso.with(getContext())
                .load(itemInfo.imageUri)
                .skipMemoryCache()
                .noFade();
        // Keeps the current drawable visible as placeholder; with none, nothing is shown until the
        // load finishes.
        if (getDrawable() != null) {
            requester.placeholder(getDrawable());
        }
        requester.into(this);
    }

}
