/*
 * Shows a pinned stack tile with an optional image, a title, a description that appears only when
 * there is no image, and a collection label, and keeps the tile in step with the book data cache.
 * setupView stores the StackInfo as the view tag. The cache observer, hero-mode toggles, image
 * loaders and the Picasso error callback all read the model back from that tag, so setupView must
 * run first. Images come either from the stack's own URI through Picasso or from the book's cover
 * key through the cover-image helper; a failed file URI falls back to the cover. The observer is
 * registered only while the view is attached to a window.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ModelBinder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.ImageHelper;
import com.garridex.launcher.helpers.KoboImageHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.library.BookDataCache;
import com.garridex.launcher.library.BookDataObserver;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.ResizeStateChangeListener;
import com.garridex.launcher.view.HeroView;
import com.garridex.readerlibrary.content.BookData;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PinnedStackView extends LinearLayout implements HeroView, ResizeStateChangeListener,
        ModelBinder.UnbindableView, ImageHelper.PicassoImageLoader, Callback {
    private ImageView mImage;
    private TextView mTitle;
    private EllipsisLinkTextView mDescription;
    private TextView mCurator;
    private TextView mKoboCollection;

    /**
     * Reused buffer for the width and height returned by getImageDimensions; each call overwrites
     * the previous result.
     */
    private int[] mImageDimension = new int[2];
    /**
     * Holds the model's image URI as it was at setup. The hero-mode toggles use it to decide
     * whether the image or the description fills the tile.
     */
    private Uri mImageUri;
    /**
     * Rebinds the whole tile from the tagged StackInfo on every cache update, whichever book
     * changed; the BookData argument is ignored.
     */
    private BookDataObserver mObserver = new BookDataObserver() {
        @Override
        public void onUpdate(BookData bookData) {
            StackInfo stackInfo = (StackInfo) getTag();
            setupView(stackInfo);
        }
    };

    public PinnedStackView(Context context) {
        super(context);
    }

    public PinnedStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mImage = (ImageView) findViewById(R.id.thumbnail);
        mTitle = (TextView) findViewById(R.id.stack_title);
        mDescription = (EllipsisLinkTextView) findViewById(R.id.stack_description);
        mCurator = (TextView) findViewById(R.id.stack_curator);
        mKoboCollection= (TextView) findViewById(R.id.stack_kobo_collections);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so a tile receives cache updates only
        // while attached.
        BookDataCache.getInstance().addObserver(mObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BookDataCache.getInstance().deleteObserver(mObserver);
    }

    public static PinnedStackView fromXml(Launcher launcher, ViewGroup parent, StackInfo model) {
        PinnedStackView stackView = (PinnedStackView) LayoutInflater.from(launcher)
                .inflate(R.layout.pinned_stack, parent, false);
        return fromView(stackView, launcher, model);
    }

    /**
     * Returns null when the view is of another class. On success the launcher becomes the click
     * listener, so taps on the tile are handled there.
     */
    public static PinnedStackView fromView(View pinnedView, Launcher launcher, StackInfo model) {
        PinnedStackView stackView = pinnedView instanceof PinnedStackView ? (PinnedStackView) pinnedView : null;

        if (stackView != null) {
            stackView.setupView(model);
            stackView.setOnClickListener(launcher);
        }

        return stackView;
    }

    private void setupView(StackInfo model) {
        // The tag must be set before loadOptimizedImage is called below, because that method reads
        // the model back through getTag.
        setTag(model);
        mImageUri = model.imageUri;
        mTitle.setText(model.title);
        mDescription.setRawText(model.description);
        mCurator.setVisibility(GONE);

        int textViewMarginTop;
        int textViewMarginRightAndLeft;
        int textViewMarginBottom = 0;

        Resources res = getResources();
        // Picks the layout by image availability. With no URI and no non-empty cover key, the tile
        // is text-only: up to four title lines plus the description. Otherwise it shows an image,
        // a two-line title and no description. When both sources exist, the URI wins over the
        // cover key.
        if(model.imageUri == null && (model.bookData == null || TextUtils.isEmpty(model.bookData.getImageKey()))) {
            // No image available: show the description instead.
            mImage.setVisibility(GONE);
            mTitle.setMaxLines(4);
            mDescription.setVisibility(VISIBLE);

            textViewMarginTop = res.getDimensionPixelSize(R.dimen.pinned_website_no_image_margin_top);
            textViewMarginRightAndLeft = res.getDimensionPixelSize(
                    R.dimen.pinned_website_no_image_margin_left_right);
        }else {
            mImage.setVisibility(VISIBLE);
            if (model.imageUri != null) {
                loadOptimizedImage();
            }else if (model.bookData != null){
                KoboImageHelper.loadCoverImage(getContext(), model.bookData.getImageKey(), model, this);
            }

            mTitle.setMaxLines(2);
            mDescription.setVisibility(GONE);

            textViewMarginTop = res.getDimensionPixelSize(R.dimen.pinned_website_image_margin_top);
            textViewMarginRightAndLeft = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size);
        }

        // The bottom margin applies only when the collection label is hidden. For example, a stack
        // whose parent is the stacks tapestry gets pinned_website_text_primary_margin_bottom under
        // the curator view, while every other stack gets 0.
        boolean isKoboCollectionShown = determineKoboVisibility(model);
        if(!isKoboCollectionShown) {
            textViewMarginBottom = res.getDimensionPixelSize(R.dimen.pinned_website_text_primary_margin_bottom);
        }

        setTextViewMargins(textViewMarginTop, textViewMarginRightAndLeft, textViewMarginBottom);

        this.setBackgroundResource(R.drawable.tapestry_thumbnail_bg);
    }

    /**
     * Changes the existing layout params in place without calling setLayoutParams, so the new
     * margins appear on the next layout pass. The title gets no bottom margin, and the description
     * gets neither a top nor a bottom margin.
     */
    private void setTextViewMargins(int textViewMarginTop, int textViewMarginRightAndLeft, int textViewMarginBottom) {
        MarginLayoutParams titleParams = (MarginLayoutParams) mTitle.getLayoutParams();
        MarginLayoutParams descriptionParams = (MarginLayoutParams) mDescription.getLayoutParams();
        MarginLayoutParams curatorParams = (MarginLayoutParams) mCurator.getLayoutParams();
        MarginLayoutParams koboTextViewParams = (MarginLayoutParams) mKoboCollection.getLayoutParams();

        titleParams.topMargin = textViewMarginTop;
        titleParams.rightMargin = textViewMarginRightAndLeft;
        titleParams.leftMargin = textViewMarginRightAndLeft;

        descriptionParams.rightMargin = textViewMarginRightAndLeft;
        descriptionParams.leftMargin = textViewMarginRightAndLeft;

        curatorParams.rightMargin = textViewMarginRightAndLeft;
        curatorParams.leftMargin = textViewMarginRightAndLeft;
        curatorParams.bottomMargin = textViewMarginBottom;

        koboTextViewParams.rightMargin = textViewMarginRightAndLeft;
        koboTextViewParams.leftMargin = textViewMarginRightAndLeft;
    }

    /**
     * Hero mode hides all text. When the tile has no image (mImageUri is null and there is no cover
     * key), the image view is forced visible and shows a fixed hero drawable.
     */
    @Override
    public void enableHeroMode() {
        mTitle.setVisibility(GONE);
        mDescription.setVisibility(GONE);
        mCurator.setVisibility(GONE);
        mKoboCollection.setVisibility(GONE);
        if(hasNoImage()) {
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.tapestry_pin_hero_website_no_image);
        }
    }

    /**
     * With no image (null mImageUri and no cover key), the image is hidden and the description
     * shown. Otherwise the image and description keep their current visibility. The collection
     * label is recomputed from the tagged model.
     */
    @Override
    public void disableHeroMode() {
        mTitle.setVisibility(VISIBLE);
        if(hasNoImage()) {
            mImage.setVisibility(GONE);
            mDescription.setVisibility(VISIBLE);
        }

        StackInfo model = (StackInfo) getTag();
        determineKoboVisibility(model);
    }

    private boolean hasNoImage() {
        StackInfo model = (StackInfo) getTag();
        return mImageUri == null
                && (model.bookData == null || TextUtils.isEmpty(model.bookData.getImageKey()));
    }

    /**
     * Hides the label first, then shows it only for a non-null model whose parent_guid is not the
     * stacks tapestry. The return value reports whether the label ended up visible; a null model
     * leaves it hidden and returns false.
     */
    private boolean determineKoboVisibility(StackInfo model) {
        boolean isKoboCollection = false;
        mKoboCollection.setVisibility(GONE);

        if(model != null && !LauncherSettings.Favorites.isKoboStacksTapestry(model.parent_guid)){
            mKoboCollection.setVisibility(VISIBLE);
            isKoboCollection = true;
        }
        return isKoboCollection;
    }

    /**
     * Clears the drawable so the tile no longer references the loaded image.
     */
    @Override
    public void unbind() {
        Picasso.with(getContext()).cancelRequest(mImage);
        mImage.setImageDrawable(null);
    }

    @Override
    public void onResizeBegin() {
        mDescription.onResizeBegin();
    }

    @Override
    public void onResizeEnd() {
        mDescription.onResizeEnd();
    }

    /**
     * postInvalidate schedules a redraw, so the state overlay drawn in dispatchDraw follows the
     * new pressed state.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlays are drawn after the children so they sit on top of the image and text.
        super.dispatchDraw(canvas);
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Loads the full image while bypassing Picasso's memory cache and without a fade. The current
     * drawable, when there is one, serves as the placeholder so the tile does not go blank during
     * the load.
     */
    @Override
    public void loadFullImage() {
        StackInfo info = (StackInfo) getTag();

        RequestCreator requestCreator = Picasso.with(getContext())
                .load(info.imageUri)
                .skipMemoryCache()
                .noFade();

        if (mImage.getDrawable() != null) {
            requestCreator = requestCreator.placeholder(mImage.getDrawable());
        }

        requestCreator.into(mImage, this);
    }

    /**
     * Requests the image resized to the computed tile size. The resize is skipped if either
     * computed dimension is negative.
     */
    @Override
    public void loadOptimizedImage() {
        StackInfo info = (StackInfo) getTag();
        int[] imageDimension = getImageDimensions(info);

        final RequestCreator requestCreator = Picasso.with(getContext())
                .load(info.imageUri);

        if (imageDimension[0] >= 0 && imageDimension[1] >= 0) {
            requestCreator.resize(imageDimension[0], imageDimension[1]);
        }

        requestCreator.into(mImage, this);
    }

    private int[] getImageDimensions(BookInfo info) {
        // Width is spanX minus twice the frame size, scaled by a percentage resource. Height is
        // width divided by the aspect ratio, or equal to width when the ratio is 0. For example,
        // spanX 400, a frame of 10 and 50 percent give (400 - 20) * 0.5 = 190 wide; with a ratio
        // of 2 the height is 95.
        float orientationMultiple = getResources().getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100f;
        int padding = getResources().getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
        mImageDimension[0] = (int) ((info.spanX - padding) * orientationMultiple);
        mImageDimension[1] = (int) ((info.imageAspectRatio != 0) ? (mImageDimension[0] / info.imageAspectRatio) : mImageDimension[0]);
        return mImageDimension;
    }

    /**
     * Falls back to the cover only when the failed URI used the file scheme and book data exists.
     * Clearing info.imageUri also means later rebinds from the cache observer go straight to the
     * cover path in setupView.
     */
    @Override
    public void onError() {
        StackInfo info = (StackInfo) getTag();
        if ("file".equals(info.imageUri.getScheme()) && info.bookData != null) {
            info.imageUri = null;
            KoboImageHelper.loadCoverImage(getContext(), info.bookData.getImageKey(), info, this);
        }
    }
}
