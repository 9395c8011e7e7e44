/*
 * Shows a pinned text item as an ellipsizing primary text line and an icon. For the item type in
 * ITEM_TYPE_PINNED_KOBO_TEXT, it also shows a secondary line. fromView binds a PinnedItemInfo into
 * an inflated view and stores it both in mPinnedItemInfo, which the hero-mode toggles and click
 * logic read, and as the view tag. The click listener depends on the launcher's multi-select state
 * and is recomputed whenever that state changes. The view's context must be the Launcher, because
 * setClickListener casts it.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.ResizeStateChangeListener;
import com.garridex.launcher.view.HeroView;

public class PinnedTextView extends LinearLayout implements HeroView, ResizeStateChangeListener,
        MultiSelectUtils.SelectableStateView {
    // Item type of a pinned Kobo text item
    private static final int ITEM_TYPE_PINNED_KOBO_TEXT = LauncherSettings.Favorites.ITEM_TYPE_KOBO_TEXT;

    private EllipsisLinkTextView mPrimaryTextView;
    private ImageView mIconView;
    private TextView mSecondaryTextView;
    private int[] mIconMargins;
    /**
     * Set only by fromView. enableHeroMode, disableHeroMode and setClickListener all read it, so
     * fromView must run before any of them.
     */
    private PinnedItemInfo mPinnedItemInfo;
    public PinnedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public static PinnedTextView fromXml(int layoutId, Launcher launcher, ViewGroup parent, PinnedItemInfo pinModel) {
        PinnedTextView textView = (PinnedTextView) LayoutInflater.from(launcher).inflate(layoutId, parent, false);
        return fromView(textView, launcher, pinModel);
    }

    public static PinnedTextView fromView(View pinnedView, Launcher launcher, PinnedItemInfo pinInfo) {
        PinnedTextView textView = pinnedView instanceof PinnedTextView ? (PinnedTextView) pinnedView : null;

        if (textView != null) {
            textView.mPinnedItemInfo = pinInfo;

            final SpannableString primaryText;
            // For this item type, the title moves to the secondary line and the KoboTextInfo text
            // becomes the primary line. The secondary view may be absent from the inflated layout,
            // hence the null check.
            if(pinInfo.itemType == ITEM_TYPE_PINNED_KOBO_TEXT) {
                final SpannableString secondaryText = new SpannableString(pinInfo.title);
                primaryText = new SpannableString(((KoboTextInfo) pinInfo).text);

                if(textView.mSecondaryTextView != null) {
                    textView.mSecondaryTextView.setText(secondaryText);
                }
            } else if (pinInfo.title == null) {
                primaryText = new SpannableString("");
            } else {
                primaryText = new SpannableString(pinInfo.title);
            }

            textView.mPrimaryTextView.setRawText(primaryText);
            textView.setTag(pinInfo);

            // Must come after mPinnedItemInfo is assigned, because the listener choice reads its
            // intent URI.
            textView.setClickListener();
        }

        return textView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPrimaryTextView = (EllipsisLinkTextView) findViewById(R.id.pinned_generic_text_primary_text);
        mIconView = (ImageView) findViewById(R.id.pinned_generic_text_icon);
        mSecondaryTextView = (TextView) findViewById(R.id.pinned_generic_text_secondary_text);
    }

    @Override
    public void enableHeroMode() {
        // Clearing the minimum height lets the tile shrink to the icon. disableHeroMode restores a
        // minimum height that depends on the item type.
        setMinimumHeight(0);
        mPrimaryTextView.setVisibility(View.GONE);

        if(mPinnedItemInfo.itemType == ITEM_TYPE_PINNED_KOBO_TEXT && mSecondaryTextView != null) {
            mSecondaryTextView.setVisibility(View.GONE);
        }
        mIconView.setImageResource(R.drawable.tapestry_pin_hero_kobo_text);
        // Zeroes the icon's margins in place on its existing layout params.
        MarginLayoutParams params = (MarginLayoutParams) mIconView.getLayoutParams();
        if (mIconMargins == null) {
            mIconMargins = new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin};
        }
        params.setMargins(0, 0, 0, 0);
    }

    @Override
    public void disableHeroMode() {
        mPrimaryTextView.setVisibility(View.VISIBLE);

        if(mPinnedItemInfo.itemType == ITEM_TYPE_PINNED_KOBO_TEXT) {
            setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pinned_kobo_text_default_height));
            if (mSecondaryTextView != null) {
                mSecondaryTextView.setVisibility(View.VISIBLE);
            }
        } else {
            setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pinned_text_default_height));
        }

        mIconView.setImageResource(R.drawable.tapestry_pin_icon_kobo_text);
        if (mIconMargins != null) {
            MarginLayoutParams params = (MarginLayoutParams) mIconView.getLayoutParams();
            params.setMargins(mIconMargins[0], mIconMargins[1], mIconMargins[2], mIconMargins[3]);
            mIconMargins = null;
            mIconView.requestLayout();
        }
    }

    @Override
    public void onResizeBegin() {
        mPrimaryTextView.onResizeBegin();
    }

    @Override
    public void onResizeEnd() {
        mPrimaryTextView.onResizeEnd();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }

    /**
     * Recomputes the click listener whenever multi-select mode turns on or off.
     */
    @Override
    public void onSelectionStateChange(boolean isSelectionMode) {
        setClickListener();
    }

    private void setClickListener() {
        Launcher launcher = (Launcher) getContext();
        // While multi-select is active, every tile sends clicks to the launcher. Otherwise only
        // items with an intent URI get the launcher; the rest get a null listener.
        if(launcher.getMultiSelectManager().isActive()) {
            setOnClickListener(launcher);
        } else {
            setOnClickListener((mPinnedItemInfo.intentUri == null ? null : launcher));
        }
    }

}
