/*
 * Renders one tapestry as a narrow vertical spine, showing a title, an item-count line, an
 * optional hero view and a numeral badge, and sizes itself from the theme and its parent wall.
 * Instances are built or recycled through fromXml and fromView, which reset leftover state, apply
 * the model's colours and flags, and register the view as the model's change listener. The model's
 * setters are then replayed, so the callbacks onHeroItemChange, onItemCountChange and
 * onNumeralIndicatorChange fill in content the same way later model updates will. Clicks on the
 * inner text views are forwarded to the spine itself, and a multi-select overlay is drawn over the
 * children.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.tapestry.controller.ThemeController;
import com.garridex.launcher.view.VerticalTextView;

public class TapestrySpineView extends TapestryBaseTitleView implements View.OnClickListener,
        MultiSelectUtils.SelectableStateView {
    /**
     * Fade-in length in milliseconds for every view passed to animateShowView.
     */
    private static final int ANIMATE_TAPESTRY_CONTENT_FADING_IN_DURATION = 500;

    protected VerticalTextView mPrimaryText;
    protected VerticalTextView mSecondaryPrefixText;
    protected VerticalTextView mSecondaryText;
    /**
     * Parent frame that holds at most one hero view at a time; it is cleared and refilled on each
     * hero change.
     */
    private HeroLayout mHeroContainer;
    private TextView mNumeralIndicator;
    private View mTextViewContainer;
    private View mNumeralIndicatorContainer;
    /**
     * Hero view currently attached to mHeroContainer, or null when the model has no hero item.
     */
    private View mHeroView;
    /**
     * Taken from bit 0x400 of the model status in fromView; when set, setItemCount hides the spine
     * whenever the count is zero or the hidden bit is set.
     */
    private boolean mIsGoneOnEmpty;
    /**
     * Set in setTapestryInfo by comparing the tapestry guid with a fixed value; it switches
     * setItemCount to the capped count and the signed-out text.
     */
    private boolean mIsPocketSpine;

    public TapestrySpineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TapestrySpineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapestrySpineView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeroContainer = (HeroLayout) findViewById(R.id.tapestry_hero_container);
        mNumeralIndicator = (TextView) findViewById(R.id.numeral_indicator_text_view);
        mTextViewContainer = findViewById(R.id.tapestry_info);
        mPrimaryText = (VerticalTextView) mTextViewContainer.findViewById(R.id.primary_text);
        mSecondaryPrefixText = (VerticalTextView) mTextViewContainer.findViewById(R.id.secondary_prefix_text);
        mSecondaryText = (VerticalTextView) mTextViewContainer.findViewById(R.id.secondary_text);
        mNumeralIndicatorContainer = findViewById(R.id.tapestry_spine_numeral_indicator_container);
        mPrimaryText.setOnLongClickListener(this);
        mSecondaryPrefixText.setOnLongClickListener(this);
        mSecondaryText.setOnLongClickListener(this);

        // Runs here as well as in setTapestryInfo, so the enlarged title hit area is rebuilt
        // whenever the content may have changed.
        setTouchDelegate();
    }

    @Override
    public void onItemCountChange(int count) {
        super.onItemCountChange(count);
        setWidth(count);
    }

    @Override
    public void onHeroItemChange(ItemInfo model) {
        if (mHeroView != null) {
            mHeroView.setVisibility(View.GONE);
        }
        // The old hero is detached even when the new model is null, so a null model leaves the
        // container empty.
        mHeroContainer.removeViewInLayout(mHeroView);
        if (model != null) {
            // The previous hero view is passed into the binder, which returns the view to attach.
            mHeroView = ((Launcher) getContext()).getModelBinder().getHeroViewForItem(model, mHeroContainer, mHeroView);
            ViewGroup.LayoutParams params = mHeroView.getLayoutParams();
            // Any view arriving without FrameLayout parameters gets fresh ones, because the cast
            // below needs FrameLayout.LayoutParams to set gravity.
            if (params == null || !(params instanceof FrameLayout.LayoutParams)) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mHeroView.setLayoutParams(params);
            mHeroContainer.addView(mHeroView);
            mHeroView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNumeralIndicatorChange(int count) {
        setNumeralIndicatorNumber(count);
    }

    @Override
    public void onVisibilityChange(boolean isVisible) {
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Routes taps on the title and count text views to this spine's own click listener, which
        // fromView sets to the launcher.
        callOnClick();
    }

    @Override
    public void onHeightIndexChange(int heightIndex) {
        // The cast assumes the spine sits directly in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        lp.height = getSpineHeightForHeightIndex(getLauncher(), heightIndex);
        setLayoutParams(lp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the selection overlay covers the text and hero content.
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }

    private void setWidth(int count) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
        Resources resources = getContext().getResources();
        // Width depends only on the item count, through the theme.
        lp.width = ThemeController.getTapestrySpineWidth(resources, count);
        // Bottom gravity aligns spines of different heights along the bottom of the row.
        lp.gravity = Gravity.BOTTOM;
        setLayoutParams(lp);
    }

    public void setContentVisibility(boolean show) {
        // Hiding is instant and only zeroes alpha; showing fades each view back to full opacity
        // over 500 ms. Visibility is left untouched, so an INVISIBLE numeral indicator stays
        // hidden after the fade.
        if (!show) {
            mPrimaryText.setAlpha(0f);
            mSecondaryPrefixText.setAlpha(0f);
            mSecondaryText.setAlpha(0f);
            mHeroContainer.setAlpha(0f);
            mNumeralIndicatorContainer.setAlpha(0);
            mNumeralIndicator.setAlpha(0);
        } else {
            animateShowView(mPrimaryText);
            animateShowView(mSecondaryPrefixText);
            animateShowView(mSecondaryText);
            animateShowView(mHeroContainer);
            animateShowView(mNumeralIndicatorContainer);
            animateShowView(mNumeralIndicator);
        }
    }

    @Override
    public void setTapestryInfo(TapestryInfo tapestry) {
        super.setTapestryInfo(tapestry);
        setTouchDelegate();
        // The Pocket flag is refreshed on every bind, so a recycled view never keeps the flag from
        // an earlier tapestry.
        mIsPocketSpine = tapestry.guid.equals(LauncherSettings.Favorites.POCKET_TAPESTRY_GUID);
    }

    private void setTouchDelegate() {
        final int minHeight = getResources().getDimensionPixelOffset(R.dimen.tapestry_long_press_rename_min_height);
        final View parent = (View) mPrimaryText.getParent();
        // Posted so the hit rectangle is read after the parent has had a chance to lay out the
        // title; before layout getHitRect can return an empty rectangle.
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                mPrimaryText.getHitRect(r);
                // Only the bottom edge is extended. For example, a 40 px tall title with a 60 px
                // minimum gets a touch area 20 px taller below it. A title already at least the
                // minimum height keeps its own bounds.
                if (r.height() < minHeight) {
                    int neededDistance = minHeight - r.height();
                    r.bottom += neededDistance;
                }
                parent.setTouchDelegate(new TouchDelegate(r, mPrimaryText));
            }
        });
    }

    @Override
    public void setTapestryTitle(String title) {
        mPrimaryText.setText(title);
        mPrimaryText.setContentDescription(title);
        setContentDescription(title);
    }

    @Override
    public void setItemCount(int count) {
        String prefix;
        String text;

        // A Pocket spine with no signed-in account shows a sign-in message with no number. Every
        // other case shows the number followed by a singular or plural label.
        if (mIsPocketSpine && !isSignedInPocket()) {
            prefix = "";
            text = getContext().getString(R.string.tapestry_item_pocket_not_signed_in);
        } else {
            // The label is picked from the uncapped count; only exactly 1 uses the singular form,
            // so 0 gets the plural form.
            int textResId = count == 1 ? R.string.tapestry_item_count_singular : R.string.tapestry_item_count_plural;
            if (mIsPocketSpine) {
                // Pocket spines never show more than PocketHelper.MAXIMUM_ITEMS_TO_SHOW. The
                // capped value is also the one tested for visibility below.
                count = Math.min(PocketHelper.MAXIMUM_ITEMS_TO_SHOW, count);
            }
            prefix = String.valueOf(count);
            text = getContext().getString(textResId);
        }

        mSecondaryPrefixText.setText(prefix);
        mSecondaryText.setText(text);
        boolean isStatusVisible = true;
        TapestryInfo info = (TapestryInfo)getTag();
        if (info != null) {
            // 0x800 equals 2048, so this is true exactly when the hidden bit is clear. With no tag
            // present, the status is treated as visible.
            isStatusVisible = (info.status & 0x800 /*hidden*/) != 2048;
        }
        // Visibility is only touched when gone-on-empty is set; otherwise whatever fromView or
        // onVisibilityChange chose is kept.
        if (mIsGoneOnEmpty) {
            if (count > 0 && isStatusVisible) {
                setVisibility(VISIBLE);
            }
            else {
                setVisibility(GONE);
            }
        }
    }

    public void setNumeralIndicatorNumber(int count) {
        // Zero or negative counts hide the badge with INVISIBLE rather than GONE, so the badge
        // keeps its place in the layout.
        if (count > 0) {
            mNumeralIndicator.setText(Integer.toString(count));
            mNumeralIndicator.setVisibility(View.VISIBLE);
        } else {
            mNumeralIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isSignedInPocket() {
        return PocketHelper.isSignedIn(getContext());
    }

    void animateShowView(View view) {
        view.animate().alpha(1).setDuration(ANIMATE_TAPESTRY_CONTENT_FADING_IN_DURATION).start();
    }

    public void animateShowNumHeroItems() {
        animateShowView(mSecondaryPrefixText);
        animateShowView(mSecondaryText);
        animateShowView(mHeroContainer);
    }

    /**
     * The layout root must be a TapestrySpineView for the cast to hold. Inflating with
     * attachToRoot false lets the caller decide where to add the spine.
     */
    public static TapestrySpineView fromXml(Launcher launcher, TapestryInfo model, ViewGroup group) {
        TapestrySpineView view = (TapestrySpineView) LayoutInflater.from(launcher).inflate(R.layout.tapestry_spine_view,
                group, false);
        return fromView(launcher, model, view);
    }

    /**
     * Undoes alpha, visibility, translation and enabled state that earlier animations or bindings
     * may have left on a recycled spine.
     */
    public static void resetView(TapestrySpineView view) {
        // Clear existing state.
        view.mTextViewContainer.setAlpha(1.0f);
        view.mNumeralIndicator.setAlpha(1.0f);
        view.mNumeralIndicator.setVisibility(View.VISIBLE);
        view.mNumeralIndicatorContainer.setAlpha(1.0f);
        view.mNumeralIndicatorContainer.setVisibility(View.VISIBLE);
        view.mPrimaryText.makeActive();
        view.mSecondaryPrefixText.makeActive();
        view.mSecondaryText.makeActive();
        view.mHeroContainer.setAlpha(1.0f);
        view.mHeroContainer.setVisibility(View.VISIBLE);

        view.setNumeralIndicatorNumber(0);
        view.setTranslationX(0f);
        view.setAlpha(1f);
        view.setItemCount(0);
        // Comes after setItemCount(0), which may set the view to GONE through the old
        // gone-on-empty flag; this line makes the spine visible again before the new model's flags
        // are applied.
        view.setVisibility(View.VISIBLE);
        view.setClickable(true);
        view.setEnabled(true);
    }

    public static TapestrySpineView fromView(Launcher launcher, TapestryInfo model, TapestrySpineView reuseView) {
        resetView(reuseView);

        //Set colors
        reuseView.setBackground(ThemeController.getBackgroundStateListDrawable(reuseView.getResources(),
                model.colorIndex));
        int textColor = ThemeController.getTextColor(model.colorIndex);
        reuseView.mPrimaryText.setTextColor(textColor);
        reuseView.mPrimaryText.setOnClickListener(reuseView);
        reuseView.mPrimaryText.setOnLongClickListener(reuseView);
        reuseView.mSecondaryPrefixText.setTextColor(textColor);
        reuseView.mSecondaryPrefixText.setOnClickListener(reuseView);
        reuseView.mSecondaryPrefixText.setOnLongClickListener(reuseView);
        reuseView.mSecondaryText.setTextColor(textColor);
        reuseView.mSecondaryText.setOnClickListener(reuseView);
        reuseView.mSecondaryText.setOnLongClickListener(reuseView);
        // The flags are read before the model's setters are replayed, so the setItemCount
        // triggered below already honours gone-on-empty and the hidden bit.
        reuseView.mIsGoneOnEmpty = (model.status & 0x400) != 0;
        reuseView.setVisibility((model.status & 0x800) != 0 ? View.GONE : View.VISIBLE);
        // Notify the model object that this view is available for receiving changes.
        model.setChangeListener(reuseView);
        // Must come before the item-count replay, because it sets mIsPocketSpine, which
        // setItemCount reads.
        reuseView.setTapestryInfo(model);
        reuseView.setOnClickListener(launcher);
        // Manually notify the view of all its updated information
        model.setHeroItemInfo(model.heroItemInfo);
        model.setItemCount(model.childItemCount);
        model.setNumeralIndicatorCount(model.numeralValue);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) reuseView.getLayoutParams();
        lp.height = getSpineHeightForHeightIndex(launcher, model.getHeightIndex());
        return reuseView;
    }

    /**
     * Three cases: NO_INDEX uses HEIGHT_INDEX_90, the root tapestry uses a theme fraction of the
     * subtapestry container's measured height, and any other tapestry uses a fixed height.
     */
    public static int getSpineHeightForHeightIndex(Launcher launcher, int heightIndex) {
        int height = 0;
        Drawable shadow = ThemeController.getShadowDrawable(launcher.getResources());
        int tapestryShadowHeight = 0;
        if (shadow != null) {
            // A missing shadow drawable counts as zero. The shadow height is used only in the
            // fixed-height case.
            tapestryShadowHeight = shadow.getIntrinsicHeight();
        }
        if (heightIndex == ThemeController.NO_INDEX) {
            // No explicit height index: fall back to the 90% height index.
            height = TapestrySpineView.getSpineHeightForHeightIndex(launcher, ThemeController.HEIGHT_INDEX_90);
        } else if (launcher.onRootTapestry()) {
            float value = launcher.getResources().getFraction(ThemeController.getHeight(heightIndex), 1, 1);
            // For example, a fraction of 0.9 and a measured container height of 1000 px give 900
            // px. Before the container has been measured, its height is 0, so this returns 0.
            height = (int) (value * launcher.getWall().getSubtapestryContainer().getMeasuredHeight());
        } else {
            // Outside the root tapestry the height ignores the index: the maximum wall height plus
            // the overflow allowance plus the shadow height.
            height = launcher.getResources().getDimensionPixelSize(R.dimen.wall_max_height)
                    + launcher.getResources().getDimensionPixelSize(R.dimen.subtapestry_overflow_height)
                    + tapestryShadowHeight;
        }
        return height;
    }

    @Override
    public void onSelectionStateChange(boolean isSelectionEnabled) {
        // While selection is on, the hero view stops being clickable; the redraw lets its
        // appearance follow the change.
        if (mHeroView != null) {
            mHeroView.setClickable(!isSelectionEnabled);
            mHeroView.invalidate();
        }
    }
}
