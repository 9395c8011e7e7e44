/*
 * Displays a pinned book tile: a cover loaded through Picasso, fallback title and author text, a
 * reading progress bar, a price button, a status icon and a download button whose states are
 * handled by a DownloadableStateManager. The BookInfo stored as the view tag is the shared state;
 * setupView stores it and calls setViewFromBookData, which refreshes every sub-view and then loads
 * the cover. While the view is attached, a BookDataObserver registered with BookDataCache re-runs
 * setViewFromBookData on each update. Cover size and layout feed each other: getImageDimensions
 * derives pixel sizes from spanX and the aspect ratio, and refreshViewHeight writes the resulting
 * height back into spanY. Hero mode hides the price button and progress bar and takes the cover
 * width from the largest spine instead of spanX.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher2.ModelBinder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.ImageHelper;
import com.garridex.launcher.helpers.KoboImageHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.library.BookDataCache;
import com.garridex.launcher.library.BookDataObserver;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.ClusterResizeFrame;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.launcher.view.HeroView;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.ui.DownloadableStateManager;
import com.garridex.readerlibrary.view.ProgressButton;
import com.garridex.readerlibrary.view.ProgressIndicatorBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Basic UI element for representing pinned books view in the Launcher (Library).
 */
public class PinnedBookView extends LinearLayout implements ModelBinder.UnbindableView,
        ImageHelper.PicassoImageLoader, HeroView, ClusterResizeFrame.ClusterCustomAspectRatio,
        Callback, View.OnClickListener, MultiSelectUtils.SelectableStateView {
    /**
     * Progress values passed to the bar by setViewFromBookData: 0 when the book is not downloaded,
     * 1 when it is downloaded but not open.
     */
    private final float REMOVED_PROGRESS = 0;
    private final float CLOSED_PROGRESS = 1;

    /**
     * Drawable levels applied to mStatusIcon by refreshStatusIcon.
     */
    private final int STATUS_LEVEL_SIDELOADED = 0;
    private final int STATUS_LEVEL_PREVIEW = 1;

    /**
     * Shown while a cover loads; its intrinsic size also supplies the aspect ratio when the item
     * has no imageUri.
     */
    private static final int BOOK_COVER_FALLBACK_IMAGE = R.drawable.arl__default_cover_img;

    protected LinearLayout mBookContainer;
    protected ImageView mBookCover;
    protected ProgressIndicatorBar mProgressBar;
    private Button mPriceButton;
    private ImageView mStatusIcon;
    private TextView mBookCoverFallbackTitle;
    private TextView mBookCoverFallbackAuthor;

    /* download button */
    private ProgressButton mDownloadButton;
    /* state manager is used to control to correct handling of the different states */
    private DownloadableStateManager mStateManager = new DownloadableStateManager();

    /* int[] used to re-use the dimensions array for loading cover images in book view */
    private int[] mImageDimension = new int[2];

    /*
     * In hero mode the price button and progress bar are hidden.
     */
    private boolean mHeroMode = false;

    /**
     * Observer that updates view.
     */
    private BookDataObserver mObserver = new BookDataObserver(){
        @Override
        public void onUpdate(BookData bookData){
            // Ignores the bookData argument and re-reads everything through the tagged BookInfo.
            setViewFromBookData();
        }
    };

    public PinnedBookView(Context context) {
        super(context);
    }

    public PinnedBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedBookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Recomputes spanY first so the layout height matches the cover about to load; the fallback
     * text is shown until onSuccess hides it, and passing this as the Callback routes the result
     * to onSuccess or onError.
     */
    @Override
    public void loadOptimizedImage() {
        BookInfo itemInfo = getBookInfo();

        if (itemInfo != null) {
            refreshViewHeight();

            // The array returned is the shared mImageDimension, which the refreshViewHeight call
            // above has already filled once; this call refills it with the same inputs.
            final int[] dimen = getImageDimensions(itemInfo);

            showFallbackCoverDescription(true);

            RequestCreator requester = Picasso.with(getContext())
                    .load(itemInfo.imageUri)
                    .placeholder(BOOK_COVER_FALLBACK_IMAGE);
            // Width goes negative when spanX is smaller than the doubled frame size, e.g. spanX 10
            // with a 16 px frame gives (10 - 16) * scale; the cover is then loaded at its natural
            // size.
            if (dimen[0] >= 0 && dimen[1] >= 0) {
                requester.resize(dimen[0], dimen[1]);
            }
            requester.into(mBookCover, this);
        }
    }

    /**
     * Bypasses the memory cache and the fade, and reuses the current drawable as placeholder so
     * the optimized cover stays on screen until the full-resolution one replaces it.
     */
    @Override
    public void loadFullImage() {
        final BookInfo itemInfo = getBookInfo();

        RequestCreator request = Picasso.with(getContext())
                .load(itemInfo.imageUri)
                .skipMemoryCache()
                .noFade();
        if (mBookCover.getDrawable() != null) {
            request = request.placeholder(mBookCover.getDrawable());
        } else {
            showFallbackCoverDescription(true);
            request = request.placeholder(BOOK_COVER_FALLBACK_IMAGE);
        }
        request.into(mBookCover, this);
    }

    /**
     * Only a failed local file cover with book data is retried; clearing imageUri also makes
     * getImageDimensions fall back to the placeholder's aspect ratio. Any other failure leaves the
     * placeholder and fallback text visible.
     */
    @Override
    public void onError() {
        BookInfo itemInfo = getBookInfo();
        // if a local cover file failed to load, drop it and load the cover by its image key.
        if (itemInfo.imageUri != null && "file".equals(itemInfo.imageUri.getScheme())
                && itemInfo.bookData != null) {
            itemInfo.imageUri = null;
            KoboImageHelper.loadCoverImage(getContext(), itemInfo.bookData.getImageKey(), itemInfo, this);
        }
    }

    @Override
    public void onSuccess() {
        showFallbackCoverDescription(false);
    }

    /**
     * Shows or hides cover description, implemented as separate text views - the first is title
     * and the second is author.
     *
     * @param show visibility.
     */
    private void showFallbackCoverDescription(boolean show) {
        if (show) {
            mBookCoverFallbackTitle.setVisibility(VISIBLE);
            // A book without an author shows only the title line.
            if (!TextUtils.isEmpty(mBookCoverFallbackAuthor.getText())) {
                mBookCoverFallbackAuthor.setVisibility(VISIBLE);
            }
        } else {
            mBookCoverFallbackTitle.setVisibility(GONE);
            mBookCoverFallbackAuthor.setVisibility(GONE);
        }
    }

    /**
     * The XOR is true only when the mode actually changes, so the cover is reloaded at new
     * dimensions only on a transition; the price button is refreshed first so the height
     * computation already sees it hidden.
     */
    public void enableHeroMode() {
        final boolean oldMode = mHeroMode;
        mHeroMode = true;
        refreshPriceButton();
        if(mHeroMode ^ oldMode){
            loadOptimizedImage();
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Mirror of enableHeroMode; the price button may reappear, which changes the height used by
     * the reload.
     */
    public void disableHeroMode() {
        final boolean oldMode = mHeroMode;
        mHeroMode = false;
        refreshPriceButton();
        if(mHeroMode ^ oldMode){
            loadOptimizedImage();
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run before setupView, since every refresh method dereferences these fields.
        mBookContainer = (LinearLayout) findViewById(R.id.book_container);
        mBookCover = (ImageView) findViewById(R.id.book_cover);
        mProgressBar = (ProgressIndicatorBar) findViewById(R.id.book_progress);
        mPriceButton = (Button) findViewById(R.id.book_price_button);
        mStatusIcon = (ImageView) findViewById(R.id.book_status_icon);
        mBookCoverFallbackTitle = (TextView) findViewById(R.id.book_cover_fallback_title);
        mBookCoverFallbackAuthor = (TextView) findViewById(R.id.book_cover_fallback_author);

         mDownloadButton = (ProgressButton) findViewById(R.id.download_progress);
         // The state manager drives the download button and cover; no second download view is
         // given.
         mStateManager.setDownloadViews(mDownloadButton, null);
         mStateManager.setCoverView(mBookCover);

         mDownloadButton.setOnClickListener(this);
         mPriceButton.setOnClickListener(this);
     }

    /**
     * Download button sends the broadcast with the download flag set; price button opens the
     * quick-buy activity with the volume ID and title; any other view sends the broadcast without
     * the flag and then notifies the launcher.
     */
    public void onClick(View v) {
        if(v.equals(mDownloadButton)){
            sendClickBroadcast(true);
        } else if (v.equals(mPriceButton)) {
            getContext().startActivity(IntentContract.createLaunchQuickBuyIntent(getBookInfo().volumeID, getBookInfo().title));
        } else {
            // The cast requires the view's context to be the Launcher activity.
            sendClickBroadcast(false);
            ((Launcher) getContext()).onItemLaunched(this, getBookInfo());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Overlays are painted after the children so they sit on top; save and restore keep the
        // clip from leaking into the parent's drawing.
        super.dispatchDraw(canvas);
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the attach lifetime, so a detached, recycled view stops receiving
        // book updates.
        BookDataCache.getInstance().addObserver(mObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BookDataCache.getInstance().deleteObserver(mObserver);
    }

    /**
     * Releases the cover image.
     */
    @Override
    public void unbind() {
        // Only the pending load and the cover are cleared; tag, texts and state manager keep their
        // values until the next setupView.
        Picasso.with(getContext()).cancelRequest(mBookCover);
        mBookCover.setImageDrawable(null);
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
    public float getCustomAspectRatio() {
        // May be the placeholder ratio written by getImageDimensions when the item has no
        // imageUri.
        return getBookInfo().imageAspectRatio;
    }

    protected BookInfo getBookInfo(){
        // The tag is set by setupView; before that this returns null and the refresh methods
        // cannot run.
        return (BookInfo) getTag();
    }

    /**
     * Status icon and price are refreshed before the rest; the cover load runs last so it uses any
     * imageUri fixed or fetched below.
     */
    protected void setViewFromBookData(){
        refreshStatusIcon();
        refreshPriceButton();

        BookInfo itemInfo = getBookInfo();
        BookData bookData = itemInfo.bookData;

        if (bookData != null) {
            // Accessibility text is the title and author joined by a space.
            setContentDescription(bookData.getTitle() + " " + bookData.getAuthor());

            if (!bookData.isDownloaded()) {
                setProgress(REMOVED_PROGRESS);
            } else if (!bookData.isOpen()) {
                setProgress(CLOSED_PROGRESS);
            } else {
                setProgress(bookData.getBookmarkProgress());
            }

            mStateManager.updateDownloadStatus(
                    bookData.getDownloadStatus(), bookData.getDownloadProgress(),
                    bookData.isOpenable());

            mBookCoverFallbackTitle.setText(bookData.getTitle());
            mBookCoverFallbackAuthor.setText(bookData.getAuthor());

            if (bookData.isSideloaded()) {
                // Adjusts the sideloaded item's URI before the null check below decides whether to
                // fetch a cover by image key.
                KoboImageHelper.fixImageUri(itemInfo);
            }

            String imageKey = bookData.getImageKey();
            // Fetching by image key happens only when no URI is known and the key is non-empty.
            if (itemInfo.imageUri == null && !TextUtils.isEmpty(imageKey)) {
                KoboImageHelper.loadCoverImage(getContext(), imageKey, itemInfo, this);
            }
        } else {
            // Without book data the bar is reset to 0 and the download views are hidden.
            setProgress(REMOVED_PROGRESS);
            mStateManager.hideViews();
        }
        loadOptimizedImage();
    }



    /**
     * Sets progress bar progress to provided value.
     *
     * @param progress - float value to set progress to.
     */
    public void setProgress(float progress) {
        mProgressBar.setProgress(progress);
    }

    private boolean isPriceButtonVisible(){
        BookInfo itemInfo = getBookInfo();
        BookData bookData = itemInfo.bookData;
        // A zero price hides the button even for a purchasable book, and hero mode always hides
        // it.
        boolean visible = !mHeroMode && bookData != null &&
                bookData.getPrice().getAmount() != 0 && bookData.isPurchasable();
        return visible;
    }

    private void refreshPriceButton(){
        final boolean shouldShow = isPriceButtonVisible();
        final boolean isShown = (mPriceButton.getVisibility() == VISIBLE);
        if(shouldShow){
            mPriceButton.setText(getBookInfo().bookData.getPrice().formatPriceAsString());
            mPriceButton.setVisibility(VISIBLE);
        } else {
            mPriceButton.setVisibility(GONE);
        }
        // Height is recomputed only when visibility flips, because calculateNonBookCoverHeight
        // includes the button's height and margin.
        if (shouldShow ^ isShown) {
            refreshViewHeight();
        }
    }

    private void refreshStatusIcon(){
        BookInfo itemInfo = getBookInfo();
        BookData bookData = itemInfo.bookData;
        // The preview badge wins over the sideloaded one; a preview that is not fully downloaded
        // falls through to the sideloaded check.
        if (bookData != null && bookData.isPreview() &&
                bookData.getDownloadStatus() == DownloadStatus.COMPLETE) {
            mStatusIcon.setVisibility(VISIBLE);
            mStatusIcon.setImageLevel(STATUS_LEVEL_PREVIEW);
        } else if (bookData != null && bookData.isSideloaded()){
            mStatusIcon.setVisibility(VISIBLE);
            mStatusIcon.setImageLevel(STATUS_LEVEL_SIDELOADED);
        } else {
            mStatusIcon.setVisibility(GONE);
        }
    }

    /**
     * Sums everything below the cover, e.g. price 40 + 8, progress 6 + 4 and frame 5 * 2 give 68
     * px; without the price button 20 px.
     */
    protected int calculateNonBookCoverHeight() {
        int bookPriceButtonHeight =
                (isPriceButtonVisible()
                        ? getResources().getDimensionPixelSize(R.dimen.pinned_book_price_button_height)
                        + getResources().getDimensionPixelSize(R.dimen.pinned_book_price_button_margin_top)
                        : 0);
        int bookProgressHeight = getResources().getDimensionPixelSize(R.dimen.pinned_book_progress_height) +
                getResources().getDimensionPixelSize(R.dimen.pinned_book_progress_margin_top);
        int bookFrameSize = getResources().getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;

        return bookPriceButtonHeight + bookProgressHeight + bookFrameSize;
    }

    private void refreshViewHeight(){
        final BookInfo bookInfo = getBookInfo();
        final int[] dimen = getImageDimensions(bookInfo);

        final int nonBookCoverHeight = calculateNonBookCoverHeight();
        float heightScaleFactor = getResources().getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;

        // Example: a 300 px cover, 68 px of other content and a percentile of 80 (scale 0.8) give
        // (368 / 0.8) = 460, then capped by the maximum below.
        bookInfo.spanY = (int) ((dimen[1] + nonBookCoverHeight) / heightScaleFactor);
        // Items spanning both rows at double height may grow to the pinned maximum; all others use
        // the single-row maximum.
        int maxHeight = bookInfo.isOnBothRows() && ClusterLayout.isDoubleItemHeight(getContext(), bookInfo) ?
                getResources().getDimensionPixelSize(R.dimen.pinned_item_max_height) :
                getResources().getDimensionPixelSize(R.dimen.cluster_row_item_max_height);

        bookInfo.spanY = Math.min(bookInfo.spanY, maxHeight);
    }

    /**
     * Returns the shared mImageDimension array, so a later call overwrites earlier results;
     * callers copy values they need to keep.
     */
    private int[] getImageDimensions(BookInfo itemInfo){
        Resources res = getResources();
        final int bookFrameSize = res.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
        float heightScaleFactor = res.getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;

        // With no URI the placeholder's intrinsic ratio is stored on the item, also changing what
        // getCustomAspectRatio reports.
        if (itemInfo.imageUri == null) {
            Drawable placeholderImage = res.getDrawable(BOOK_COVER_FALLBACK_IMAGE);
            itemInfo.imageAspectRatio =
                    placeholderImage.getIntrinsicWidth() / (float) placeholderImage.getIntrinsicHeight();
        }

        if(mHeroMode){
            // in hero mode the width is taken from the largest spine, minus its margins
            int spineContainerMargins = res.getDimensionPixelSize(R.dimen.tapestry_spine_hero_container_right_margin) +
                    res.getDimensionPixelSize(R.dimen.tapestry_spine_hero_container_left_margin);
            mImageDimension[0] = ThemeController.getLargestSpineWidth(res) - spineContainerMargins - bookFrameSize;
        } else {
            // Example: spanX 200 and a 10 px frame give 190, scaled by 0.8 to 152.
            mImageDimension[0] = itemInfo.spanX - bookFrameSize;
            // The compound assignment truncates back to int, so fractional pixels are dropped.
            mImageDimension[0] *= heightScaleFactor ;
        }
        // Height is width divided by aspect ratio, e.g. 152 / 0.75 = 202; a zero ratio yields a
        // square.
        mImageDimension[1] = (int)(itemInfo.imageAspectRatio != 0 ? mImageDimension[0] / itemInfo.imageAspectRatio : mImageDimension[0]);
        return mImageDimension;
    }

    /**
     * Sends broadcast notifying that the item or its download button is clicked.
     */
    private void sendClickBroadcast(boolean isDownloadClick) {
        BookInfo itemInfo = getBookInfo();
        // Both flags stay false when the item has no book data.
        boolean isProgressiveDownload = false;
        if(itemInfo.bookData != null){
            isProgressiveDownload = itemInfo.bookData.supportsProgressiveDownload();
        }

        boolean isInLibrary = false;
        if(itemInfo.bookData != null){
            isInLibrary = itemInfo.bookData.isInLibrary();
        }

        Intent intent = new Intent("com.kobobooks.android.DownloadableItemClicked");
        intent.putExtra("ContentID", itemInfo.volumeID);
        intent.putExtra("DOWNLOAD_BUTTON_CLICKED_PARAM", isDownloadClick);
        intent.putExtra("IS_PROGRESS_DOWNLOAD", isProgressiveDownload);
        intent.putExtra("IS_FROM_LIBRARY", isInLibrary);
        // The clear-top extra is always true, whichever click sent the broadcast.
        intent.putExtra("ADD_CLEAR_TOP_FLAG", true);
        getContext().sendBroadcast(intent);
    }

    /**
     * Initialize view.
     *
     * @param launcher the launcher to use.
     * @param bookInfo the book info to use.
     */
    protected void setupView(Launcher launcher, BookInfo bookInfo) {
        // The tag goes first because every later step reads the item through getBookInfo.
        setTag(bookInfo);
        mObserver.setBookId(bookInfo.volumeID);
        mStateManager.setVolumeInfo(bookInfo.volumeID, false);
        mBookContainer.setBackgroundResource(R.drawable.tapestry_book_magazine_thumbnail_bg);
        // Fallback text starts hidden; loadOptimizedImage shows it when a load begins.
        showFallbackCoverDescription(false);


        setViewFromBookData();

        // Clicks on the tile itself go to the launcher.
        setOnClickListener(launcher);
    }

    /**
     * Creates a new PinnedBookView, inflated from R.layout.pinned_book
     * with proper onClickListener and tag set.
     *
     * @param launcher the launcher to set as onClickListener
     * @param bookInfo the item board to set as tag
     * @return a new PinnedBookView
     */
    public static PinnedBookView fromXml(Launcher launcher, ViewGroup parent, BookInfo bookInfo) {
        // Inflated without attaching, so the caller adds it to the parent.
        PinnedBookView bookView = (PinnedBookView)
                LayoutInflater.from(launcher).inflate(R.layout.pinned_book, parent, false);
        return fromView(bookView, launcher, bookInfo);
    }

    /**
     * Sets up the given view if it is exactly a PinnedBookView, otherwise returns null.
     */
    public static PinnedBookView fromView(View reusedView, Launcher launcher, BookInfo bookInfo) {
        PinnedBookView bookView = null;
        // Requires the exact class, so subclasses are rejected, unlike the instanceof checks used
        // by the other pinned views.
        if (reusedView.getClass().equals(PinnedBookView.class)) {
            bookView = (PinnedBookView) reusedView;
            bookView.setupView(launcher, bookInfo);
        }
        return bookView;
    }

    @Override
    public void onSelectionStateChange(boolean active) {
        // While selection mode is active, the download and price buttons cannot fire their actions.
        mDownloadButton.setClickable(!active);
        mPriceButton.setClickable(!active);
    }
}
