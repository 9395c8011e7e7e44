/*
 * The frame of a tapestry spine that shows the tapestry's hero item. Hero views keep the size of
 * their item, which may be wider or taller than the spine, so each child is measured at its own
 * size and then scaled down, about its top centre, until it fits this frame's width and height
 * (the height at most tapestry_spine_hero_container_max_height).
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garridex.launcher.R;

public class HeroLayout extends FrameLayout {
    private final int mMaxHeight;

    public HeroLayout(Context context) {
        this(context, null);
    }

    public HeroLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeroLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxHeight = getResources().getDimensionPixelSize(R.dimen.tapestry_spine_hero_container_max_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width limit is the offered width less horizontal padding; an unspecified spec counts
        // as no limit, so the width never forces scaling then.
        int maxWidth = availableSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The height is capped at the resource maximum before the padding comes off, so the
        // padding fits inside that cap.
        int maxHeight = Math.min(availableSize(heightMeasureSpec), mMaxHeight) - getPaddingTop() - getPaddingBottom();
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child gets its own layout size, exactly, or no limit for the negative match and
            // wrap values; the frame's own specs are not passed on.
            child.measure(childSpec(child.getLayoutParams().width), childSpec(child.getLayoutParams().height));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The smaller of the two fit ratios wins, capped at 1, so a child only shrinks. A 400
            // by 300 child in a 200 by 300 room gets min(0.5, 1) = 0.5 and shows as 200 by 150.
            // The max of 1 keeps a zero-sized child from dividing by zero.
            float scale = Math.min(1f, Math.min(maxWidth / (float) Math.max(1, childWidth),
                    maxHeight / (float) Math.max(1, childHeight)));
            // A top-centre pivot matches the layout below, which centres the unscaled child and
            // sets its top at the top padding.
            child.setPivotX(childWidth / 2f);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            // The frame wraps the largest scaled child, not the measured one.
            width = Math.max(width, (int) (childWidth * scale));
            height = Math.max(height, (int) (childHeight * scale));
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int centerX = getPaddingLeft() + (right - left - getPaddingLeft() - getPaddingRight()) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // The unscaled width is centred, so a wide child overhangs both edges equally
                // until its scale pulls it back inside.
                int childLeft = centerX - child.getMeasuredWidth() / 2;
                child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                        getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }

    private static int availableSize(int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE / 2 : MeasureSpec.getSize(measureSpec);
    }

    private static int childSpec(int layoutSize) {
        return layoutSize >= 0 ? MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
}
