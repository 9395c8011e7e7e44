/*
 * Displays a pinned item as an image with a primary and secondary text line. fromView binds the
 * PinnedItemInfo as the tag, loads the image through Picasso when a URI exists, fills the texts
 * for song items and makes the launcher the click listener. Hero mode hides both text lines, and
 * state overlays are drawn over the children.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ModelBinder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.SongInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.view.HeroView;
import com.squareup.picasso.Picasso;

public class PinnedImageWithText 
       extends RelativeLayout 
       implements HeroView, ModelBinder.UnbindableView {
    private ImageView mImage;
    private TextView mPrimaryText;
    private TextView mSecondaryText;

    public PinnedImageWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedImageWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedImageWithText(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must provide these ids; fromView and the hero methods dereference the fields
        // without checks.
        mImage = (ImageView) findViewById(R.id.image);
        mPrimaryText = (TextView) findViewById(R.id.primary_text);
        mSecondaryText = (TextView) findViewById(R.id.secondary_text);
    }

    /**
     * Creates a new PinnedImageWithText, inflated from the specified resource.
     *
     * @param launcher the launcher to set as onClickListener
     * @param itemInfo the item info to set as tag
     * @return a new PinnedImageWithText
     */
    public static PinnedImageWithText fromXml(int resId, Launcher launcher, ViewGroup parent,
                                              PinnedItemInfo itemInfo) {
        PinnedImageWithText image =
                (PinnedImageWithText) LayoutInflater.from(launcher).inflate(resId, parent, false);
        return fromView(image, launcher, itemInfo);
    }

    /**
     * Sets up the given view if it is a PinnedImageWithText, otherwise returns null.
     */
    public static PinnedImageWithText fromView(View reusedView, Launcher launcher,
                                               PinnedItemInfo itemInfo) {
        PinnedImageWithText image = null;
        // Accepts subclasses as well.
        if (reusedView instanceof PinnedImageWithText) {
            image = (PinnedImageWithText) reusedView;
            image.setTag(itemInfo);

            // Without a URI no load starts and the image view keeps its current content.
            if (itemInfo.imageUri != null) {
                Picasso.with(launcher)
                        .load(itemInfo.imageUri)
                        .into(image.mImage);
            }

            // song item: show title and artist
            if (itemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_SONG) {
                image.mPrimaryText.setText(itemInfo.title);
                // The cast requires items of this type to be SongInfo instances.
                image.mSecondaryText.setText(((SongInfo) itemInfo).artist);
            }

            // Clicks on the whole item go to the launcher.
            image.setOnClickListener(launcher);
        }
        return image;
    }

    public void enableHeroMode() {
        // Hide all text if hero mode is enabled.
        mPrimaryText.setVisibility(View.GONE);
        mSecondaryText.setVisibility(View.GONE);
    }

    public void disableHeroMode() {
        // Both lines are shown again whether or not they hold any text.
        mPrimaryText.setVisibility(View.VISIBLE);
        mSecondaryText.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the image.
     */
    @Override
    public void unbind() {
        // Only the pending load and the image are released; texts and tag keep their values.
        Picasso.with(getContext()).cancelRequest(mImage);
        mImage.setImageDrawable(null);
    }

    /**
     * Invalidates the view on every change of the pressed state.
     */
    @Override
    public void setPressed(boolean isPressed) {
        super.setPressed(isPressed);
        this.postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Overlays are painted after the children so they sit on top of image and text.
        super.dispatchDraw(canvas);
        // draw the state overlays on top of the content
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }
}
