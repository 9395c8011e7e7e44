/*
 * Slides a multi-select action bar in from the side while selection mode is active, and lets the
 * user switch it between a full bar with labels and a narrow tab. Every move animates this view's
 * translationX. A value of 0 places the bar fully on screen, measured width minus the tab width
 * leaves only the tab showing, and the full measured width moves it off. mIsShown and
 * mAreLabelsShown are shared by showSlideout, hideSlideout, toggleLabelVisibility and the two
 * animator listeners. The listeners read those flags when an animation starts or ends to change
 * visibility, rebuild the actions and swap the icon level.
 */
package com.garridex.launcher.multiselect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.android.launcher2.LauncherAnimUtils;
import com.garridex.launcher.R;
import com.garridex.launcher.animation.AnimationConstants;

public class MultiSelectSlideout extends MultiSelectActionBar {

    private MultiSelectActionView mHideLabelsOption;
    private ObjectAnimator mSlideoutAnimation;
    private ObjectAnimator mLabelAnimation;
    private Drawable mIconDrawable;

    /**
     * Pixel width of the part left visible when labels are hidden; subtracted from the measured
     * width to get the collapsed translation.
     */
    private int mSlideoutTabWidth;
    /**
     * Holds the target state, because it is set before the slideout animation starts, so the
     * listeners see where the animation is heading.
     */
    private boolean mIsShown = false;

    //Indicates if menu items are shown for visual display
    private boolean mAreLabelsShown = true;

    /**
     * Levels for the hide-labels icon: level 0 is set while labels are shown and level 1 while
     * they are hidden.
     */
    private static int HIDE_LABELS_LEVEL = 0;
    private static int SHOW_LABELS_LEVEL = 1;

    public MultiSelectSlideout(Context context) {
        super(context);
    }

    public MultiSelectSlideout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectSlideout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mSlideoutTabWidth = mLauncher.getResources().getDimensionPixelSize(R.dimen.multiselect_slideout_tab_width);

        //By default the view is hidden
        this.setVisibility(View.INVISIBLE);

        // Both animators are built once here and given new endpoints with setFloatValues before
        // each start.
        setupAnimation();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //Find hide labels option for special treatment
        mHideLabelsOption = (MultiSelectActionView) findViewById(R.id.multiselect_option_hidelabel);

        // Index 0 of getCompoundDrawables is the left drawable, whose level switches the icon
        // between its two looks.
        mIconDrawable = mHideLabelsOption.getCompoundDrawables()[0];
        // Initial label state depends only on orientation: shown in landscape, hidden in portrait;
        // showSlideout recomputes it each time the bar opens.
        mAreLabelsShown = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mIconDrawable.setLevel(mAreLabelsShown ? HIDE_LABELS_LEVEL : SHOW_LABELS_LEVEL);
        mHideLabelsOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLabelVisibility();
            }
        });
    }

    private void setupAnimation() {
        AnimatorListenerAdapter slideoutAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A show makes the view visible at its start so the slide-in can be seen; a hide
                // leaves it visible until the end.
                if (mIsShown) {
                    MultiSelectSlideout.this.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // showSlideout and hideSlideout cancel before flipping mIsShown, so an interrupted
                // animation ends with the old flag value and the next start listener applies the
                // new one.
                if (!mIsShown) {
                    MultiSelectSlideout.this.setVisibility(View.GONE);
                }
            }


        };

        AnimatorListenerAdapter labelAnimatorListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // When labels are being shown, the actions are rebuilt at the start so the text is
                // present while the bar slides open.
                if (mAreLabelsShown) {
                    refreshAvailableActions(); //Show labels once the animation is started
                }
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                // When labels are being hidden, the rebuild waits until the bar has reached tab
                // position, and the icon level changes only then.
                if (!mAreLabelsShown) {
                    refreshAvailableActions(); //Hide labels (replace text view with the ImageView) once animation is finished
                    mIconDrawable.setLevel(SHOW_LABELS_LEVEL);
                } else {
                    mIconDrawable.setLevel(HIDE_LABELS_LEVEL);
                }
            }


        };

        // Both animators drive this view's translationX for the slideout translation duration
        // with accelerating motion; their real endpoints are set before every start.
        mSlideoutAnimation = LauncherAnimUtils.ofFloat(this, "translationX", 0f, 0);
        mSlideoutAnimation.setDuration(AnimationConstants.MULTISELECT_SLIDEOUT_TRANSLATION_DURATION);
        mSlideoutAnimation.setInterpolator(new AccelerateInterpolator());
        mSlideoutAnimation.addListener(slideoutAnimatorListener);


        // A separate animator for label toggling, so its listener refreshes actions and the icon
        // while the slideout listener only handles visibility.
        mLabelAnimation = LauncherAnimUtils.ofFloat(this, "translationX", 0f, 0);
        mLabelAnimation.setDuration(AnimationConstants.MULTISELECT_SLIDEOUT_TRANSLATION_DURATION);
        mLabelAnimation.setInterpolator(new AccelerateInterpolator());
        mLabelAnimation.addListener(labelAnimatorListener);
    }

    @Override
    public void onBeginMultiSelect() {
        super.onBeginMultiSelect();
        showSlideout();
    }

    @Override
    public void onFinishMultiSelect() {
        super.onFinishMultiSelect();
        hideSlideout();
    }

    private void showSlideout() {
        if (!mIsShown) {
            // Cancelled before the flags change so an interrupted hide finishes under its own
            // state.
            mSlideoutAnimation.cancel();
            mIsShown = true;
            mAreLabelsShown = false;
            // Example: drag layer 1200 px wide, bar 400 px, last touch at x=700 gives 700 < 800,
            // so labels are shown; a touch at x=900 fails the test and the bar opens collapsed.
            // Portrait always opens collapsed.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //In landscape, show slideout with labels if the space is enough
                int lastTouchX = mLauncher.getDragLayer().getLastTouchDownX();
                if (lastTouchX < mLauncher.getDragLayer().getMeasuredWidth() - this.getMeasuredWidth()) {
                    mAreLabelsShown = true;
                }
            }

            if (mAreLabelsShown) {
                // Starts from the current translation, so a show that interrupts a hide continues
                // from where the bar is.
                mSlideoutAnimation.setFloatValues(this.getTranslationX(), 0);
                mIconDrawable.setLevel(HIDE_LABELS_LEVEL);
            } else {
                // Collapsed target: width 400 and tab 60 give translationX 340, leaving 60 px on
                // screen.
                mSlideoutAnimation.setFloatValues(this.getTranslationX(), this.getMeasuredWidth() - mSlideoutTabWidth);
                mIconDrawable.setLevel(SHOW_LABELS_LEVEL);
            }

            mSlideoutAnimation.start();
        }
    }

    private void hideSlideout() {
        if (mIsShown) {
            mSlideoutAnimation.cancel();

            mIsShown = false;
            if (mAreLabelsShown) {
                // Moving by the full measured width takes the bar completely off; onAnimationEnd
                // then sets it GONE.
                mSlideoutAnimation.setFloatValues(this.getTranslationX(), this.getMeasuredWidth());
            } else {
                mSlideoutAnimation.setFloatValues(this.getTranslationX(), this.getMeasuredWidth());
            }

            mSlideoutAnimation.start();
        }
    }

    private void toggleLabelVisibility() {
        // The flag flips before the animation starts so the label listener sees the new state;
        // endpoints here are the fixed resting positions, not the current translation.
        if (mAreLabelsShown) {
            mAreLabelsShown = false;
            mLabelAnimation.setFloatValues(0, this.getMeasuredWidth() - mSlideoutTabWidth);
        } else {
            mAreLabelsShown = true;
            mLabelAnimation.setFloatValues(this.getMeasuredWidth() - mSlideoutTabWidth, 0);
        }

        mLabelAnimation.start();
    }

    @Override
    protected boolean isSelectedCountLabelVisible() {
        // The selected-count label follows label visibility, so it is hidden whenever the bar is
        // collapsed to its tab.
        return mAreLabelsShown;
    }
}
