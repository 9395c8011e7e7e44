/*
 * Shared timing and value constants for launcher animations. The DELAY_ and DURATION_ ints are
 * meant for animator start delays and durations, and the two alpha values mark the ends of the
 * View alpha range.
 */
package com.garridex.launcher.animation;

public class AnimationConstants {

    public static final int DELAY_ZOOM_ITEMS = 50;

    public static final int NO_DELAY = 0;
    public static final int DELAY_NAVIGATE_TO_TAPESTRY = 50;
    /**
     * The only negative value among these delays.
     */
    public static final int DELAY_FADE_IN_ITEMS_POST_CLOSE = -50;
    public static final int DELAY_FADE_IN_TAPESTRY_DIVIDER = 100;
    public static final int DURATION_TAPESTRY_COLLAPSE = 200;
    public static final int DURATION_TAPESTRY_EXPAND = 200;
    public static final int DURATION_RESIZE_TAPESTRY = 200;
    public static final int DELAY_SHIFT_BREADCRUMB = 350;
    public static final int DURATION_SHIFT_BREADCRUMB = 150;
    /**
     * As a scale factor this shrinks a view to a tenth of its size; a 300 px wide view becomes 30
     * px.
     */
    public static final float ADD_TO_COLLECTION_SHRINK_FACTOR = .1f;
    public static final int DELAY_BLEND_ITEMS = 100;
    public static final int DURATION_BLEND_ITEM = 100;
    public static final int DURATION_ZOOM_ITEMS = 300;
    public static final int DELAY_ITEM_SLIDE_AWAY = 100;
    public static final int DURATION_ITEM_SLIDE_AWAY = 500;
    public static final int DURATION_FADE_OUT_TAPESTRIES_WHILE_SHIFTING = 200;
    public static final int DURATION_FADE_OUT_TAPESTRY_ITEMS = 300;
    public static final int DURATION_FADE_OUT_TAPESTRY_ITEMS_COVER = 100;
    public static final int DURATION_FADE_OUT_TAPESTRY_OVERLAY = 400;
    public static final float VISIBLE_ALPHA = 1.0f;
    public static final float INVISIBLE_ALPHA = 0.0f;

    public static final int COMPRESSION_FACTOR = 75;

    public static final int SEARCH_BAR_TRANSLATION_DURATION = 300;
    public static final int MULTISELECT_SLIDEOUT_TRANSLATION_DURATION = 300;

}
