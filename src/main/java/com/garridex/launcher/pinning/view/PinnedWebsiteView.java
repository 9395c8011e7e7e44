/*
 * Shows a pinned website as title, site name and description text, switching to an image layout
 * when an image loads and to an image-only hero layout on request. fromXml inflates the view and
 * fromView binds a WebsiteInfo and sets the no-image layout; only then is the image load started
 * with this view as callback, so onSuccess and onError can read the bound item from the tag.
 * onSuccess swaps the description for the image, and onError may retry with a fallback URI for
 * ITEM_TYPE_POCKET items.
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
import com.garridex.launcher.helpers.KoboImageHelper;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.ResizeStateChangeListener;
import com.garridex.launcher.view.HeroView;
import com.squareup.picasso.Callback;

/**
 * View class for showing a Website pin
 */
public class PinnedWebsiteView extends LinearLayout implements HeroView, ResizeStateChangeListener,
        ModelBinder.UnbindableView, Callback {

    private ImageView mImage;
    private TextView mPrimaryText;
    private TextView mSecondaryText;
    /**
     * Receives this view's resize begin and end events, forwarded by onResizeBegin and
     * onResizeEnd.
     */
    private EllipsisLinkTextView mTertiaryText;
    private ImageView mPocketLogo;

    public PinnedWebsiteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedWebsiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedWebsiteView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImage = (ImageView) findViewById(R.id.image);
        mPrimaryText = (TextView) findViewById(R.id.primary_text);
        mSecondaryText = (TextView) findViewById(R.id.secondary_text);
        mTertiaryText = (EllipsisLinkTextView) findViewById(R.id.tertiary_text);
        mPocketLogo = (ImageView) findViewById(R.id.pocket_logo);
    }

    public static PinnedWebsiteView fromXml(Launcher launcher, ViewGroup parent, WebsiteInfo itemInfo) {
        LayoutInflater layoutInflater = LayoutInflater.from(launcher);
        PinnedWebsiteView view = (PinnedWebsiteView) layoutInflater.inflate(R.layout.pinned_website, parent, false);
        // fromView runs before the load so the tag is set by the time a callback fires; fromView
        // itself starts no image load.
        view = fromView(view, launcher, itemInfo);
        KoboImageHelper.loadImage(launcher, itemInfo, view.mImage, view);
        return view;
    }

    public static PinnedWebsiteView fromView(View oldView, Launcher launcher, WebsiteInfo itemInfo) {
        if (!(oldView instanceof PinnedWebsiteView)) {
            return null;
        }
        PinnedWebsiteView view = (PinnedWebsiteView) oldView;

        // Each bind resets to the no-image layout: description visible, image hidden and cleared,
        // primary text up to four lines and the no-image margins. onSuccess switches to the image
        // layout if an image arrives.
        view.setTag(itemInfo);
        view.mSecondaryText.setText(itemInfo.siteName);
        view.mPrimaryText.setText(itemInfo.title);
        Resources resources = launcher.getResources();
        view.mTertiaryText.setRawText(itemInfo.description);
        view.mTertiaryText.setVisibility(View.VISIBLE);
        view.mImage.setVisibility(View.GONE);
        view.mImage.setImageResource(0);
        view.mPrimaryText.setMaxLines(4);
        int primaryMarginTopNoImage = resources.getDimensionPixelSize(
                R.dimen.pinned_website_no_image_margin_top);
        int primaryMarginLeftRightNoImage = resources.getDimensionPixelSize(
                R.dimen.pinned_website_no_image_margin_left_right);
        view.setTextViewMargins(primaryMarginTopNoImage, primaryMarginLeftRightNoImage);
        // The logo takes the same left margin as the text so the two line up.
        setPocketLogoIfNeeded(itemInfo, view, primaryMarginLeftRightNoImage,
                resources.getDimensionPixelSize(R.dimen.pinned_website_pocket_logo_margin_bottom));
        view.setOnClickListener(launcher);
        return view;
    }

    @Override
    public void onSuccess() {
        // Once an image is shown the description is hidden and the title limited to two lines,
        // with the top margin from the image-layout resource and the side margins equal to the
        // frame size.
        mTertiaryText.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
        mPrimaryText.setMaxLines(2);
        Resources resources = getResources();
        int primaryMarginTop = resources.getDimensionPixelSize(R.dimen.pinned_website_image_margin_top);
        int primaryMarginLeftRight = resources.getDimensionPixelSize(R.dimen.pinned_item_frame_size);
        setTextViewMargins(primaryMarginTop, primaryMarginLeftRight);
    }

    @Override
    public void onError() {
        // Reads the item bound in fromView; the cast assumes the tag was set before the load
        // began.
        PinnedItemInfo itemInfo = (PinnedItemInfo)getTag();
        // Pocket items fall back to their http image when the primary image fails
        if (itemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_POCKET &&
                ((PocketInfo)itemInfo).httpImageUri != null &&
                !TextUtils.isEmpty(((PocketInfo)itemInfo).httpImageUri) &&
                !((PocketInfo)itemInfo).httpImageUri.equals(
                        String.valueOf(((PocketInfo)itemInfo).imageUri))) {
            ((PocketInfo)itemInfo).imageUri = Uri.parse(((PocketInfo)itemInfo).httpImageUri);
            // The bound item's imageUri is overwritten with the http URI before the retry, so the
            // change stays on the item and the same callback handles the new result.
            KoboImageHelper.loadImage(getContext(), itemInfo, mImage,this);
        }
    }

    private static void setPocketLogoIfNeeded(WebsiteInfo itemInfo, PinnedWebsiteView view, int leftRightMargin,
                                              int bottomMargin) {
        // The logo appears only for ITEM_TYPE_POCKET items whose parent_guid is not
        // POCKET_TAPESTRY_GUID; here its width wraps its content, whereas hero mode makes it fill
        // the parent with no margins.
        if (itemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_POCKET &&
                !itemInfo.parent_guid.equals(LauncherSettings.Favorites.POCKET_TAPESTRY_GUID)) {
            view.mPocketLogo.setVisibility(View.VISIBLE);
            MarginLayoutParams lp = (MarginLayoutParams) view.mPocketLogo.getLayoutParams();
            lp.leftMargin = leftRightMargin;
            lp.bottomMargin = bottomMargin;
            lp.width = LayoutParams.WRAP_CONTENT;
        } else {
            view.mPocketLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Only the secondary text gets a top margin; all three text views share the same left and
     * right margin. The params are changed in place without a new setLayoutParams call.
     */
    private void setTextViewMargins(int primaryMarginTop, int primaryMarginLeftRight) {
        MarginLayoutParams lpSecondary = (MarginLayoutParams) mSecondaryText.getLayoutParams();
        MarginLayoutParams lpPrimary = (MarginLayoutParams) mPrimaryText.getLayoutParams();
        MarginLayoutParams lpTertiary = (MarginLayoutParams) mTertiaryText.getLayoutParams();
        lpSecondary.topMargin = primaryMarginTop;
        lpSecondary.rightMargin = primaryMarginLeftRight;
        lpSecondary.leftMargin = primaryMarginLeftRight;
        lpPrimary.rightMargin = primaryMarginLeftRight;
        lpPrimary.leftMargin = primaryMarginLeftRight;
        lpTertiary.rightMargin = primaryMarginLeftRight;
        lpTertiary.leftMargin = primaryMarginLeftRight;
    }

    @Override
    public void enableHeroMode() {
        mPrimaryText.setVisibility(View.GONE);
        mSecondaryText.setVisibility(View.GONE);
        mTertiaryText.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
        mImage.setImageResource(R.drawable.tapestry_pin_hero_website_no_image);
        WebsiteInfo itemInfo = (WebsiteInfo) getTag();
        if (itemInfo != null) {
            if (LauncherSettings.Favorites.isPocketTapestry(itemInfo.parent_guid)) {
                mPocketLogo.setVisibility(VISIBLE);
                MarginLayoutParams mlp = (MarginLayoutParams) mPocketLogo.getLayoutParams();
                mlp.bottomMargin = 0;
                mlp.leftMargin = 0;
                mlp.width = LayoutParams.FILL_PARENT;
            } else {
                mPocketLogo.setVisibility(View.GONE);
            }
        }
        // The reload ends in onSuccess or onError again, so a successful load also reapplies the
        // image-layout text settings.
        KoboImageHelper.loadImage(getContext(), itemInfo, mImage, this);
    }

    @Override
    public void disableHeroMode() {
        // Returns to the text layout with the image hidden; if the reload succeeds, onSuccess
        // brings the image back and hides the description again.
        mPrimaryText.setVisibility(View.VISIBLE);
        mSecondaryText.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
        mTertiaryText.setVisibility(View.VISIBLE);
        KoboImageHelper.loadImage(getContext(), (WebsiteInfo) getTag(), mImage, this);
    }

    @Override
    public void onResizeBegin() {
        mTertiaryText.onResizeBegin();
    }

    @Override
    public void onResizeEnd() {
        mTertiaryText.onResizeEnd();
    }

    @Override
    public void unbind() {
        mImage.setImageDrawable(null);
        // Besides clearing the drawable, this asks KoboImageHelper to cancel any load still
        // pending into mImage.
        KoboImageHelper.cancelLoadImage(getContext(), mImage);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The pressed overlay in dispatchDraw depends on isPressed, so each state change posts a
        // redraw.
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the pressed and multi-select overlays land on top.
        super.dispatchDraw(canvas);
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }
}
