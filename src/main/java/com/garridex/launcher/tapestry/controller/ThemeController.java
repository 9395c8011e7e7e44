/*
 * Supplies the colors, drawables and dimensions that style tapestry spines and breadcrumbs,
 * reading every value from the one palette held in currentPalette. A palette is a set of parallel
 * arrays indexed by the COLOR_INDEX_* or HEIGHT_INDEX_* constants. A caller picks an index, often
 * through getColorIndex or getHeightIndex, and passes the same index to each getter. The drawable
 * builders wrap palette resources into layered and state-list drawables, adding a shadow only in
 * portrait. Spine width is chosen from a child count.
 */
package com.garridex.launcher.tapestry.controller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.garridex.launcher.R;

public class ThemeController {

    public static int NO_INDEX = -1;

    /**
     * Entries at the same position in backgroundDrawable, textColor, breadcrumbDrawable,
     * breadcrumbPressedDrawable and anchorColor describe one color choice, so these arrays must
     * keep the same length and order. height holds dimension resource IDs, not pixel sizes, and is
     * indexed separately.
     */
    private static class Theme {
        public int[] backgroundDrawable;
        public int[] textColor;
        public int[] breadcrumbDrawable;
        public int[] breadcrumbPressedDrawable;
        public int homeBreadcrumbDrawable;
        public int homeBreadcrumbPressedDrawable;
        public int[] anchorColor;
        public int[] height;
    }

    /**
     * Thresholds for getTapestrySpineWidth. A count must exceed a limit, not merely reach it, to
     * move to a wider spine.
     */
    private static final int FIRST_LEVEL_TAPESTRY_WIDTH_ITEM_NUM_LIMIT = 10;
    private static final int SECOND_LEVEL_TAPESTRY_WIDTH_ITEM_NUM_LIMIT = 20;

    public static int COLOR_INDEX_BLUE = 0;
    public static int COLOR_INDEX_GREY = 1;
    public static int COLOR_INDEX_WHITE = 2;
    public static int COLOR_INDEX_GREEN = 3;
    public static int COLOR_INDEX_LIGHT_GREY = 4;

    public static int HEIGHT_INDEX_80 = 0;
    public static int HEIGHT_INDEX_85 = 1;
    public static int HEIGHT_INDEX_90 = 2;
    public static int HEIGHT_INDEX_95 = 3;
    public static int HEIGHT_INDEX_100 = 4;

	/**
	 * Built as an anonymous subclass whose instance initializer fills the fields. Array positions
	 * line up with the COLOR_INDEX_* and HEIGHT_INDEX_* constants above.
	 */
	private static final Theme lightTheme = new Theme() {{
		backgroundDrawable = new int[]{
                R.drawable.tapestry_background_blue,
                R.drawable.tapestry_background_grey,
                R.drawable.tapestry_background_white,
                R.drawable.tapestry_background_green,
                R.drawable.tapestry_background_light_grey};
		textColor = new int[]{
                0xffffffff,
                0xffffffff,
                0xff666666,
                0xffffffff,
                0xffffffff};
		breadcrumbDrawable = new int[]{
                R.drawable.bc_blue_bg,
                R.drawable.bc_grey_bg,
                R.drawable.bc_white_bg,
                R.drawable.bc_green_bg,
                R.drawable.bc_light_grey_bg};
        breadcrumbPressedDrawable = new int[]{
                R.drawable.bc_blue_pressed_bg,
                R.drawable.bc_grey_pressed_bg,
                R.drawable.bc_white_pressed_bg,
                R.drawable.bc_green_pressed_bg,
                R.drawable.bc_light_grey_pressed_bg};
		homeBreadcrumbDrawable = R.drawable.bc_home_bg;
        homeBreadcrumbPressedDrawable = R.drawable.bc_home_pressed_bg;
		anchorColor = new int[]{
                0xff00bee1,
                0xff454545,
                0xffe8e8e8,
                0xff01b09a,
                0xff676767};
        height = new int[]{
                R.dimen.tapestry_spine_height_1,
                R.dimen.tapestry_spine_height_2,
                R.dimen.tapestry_spine_height_3,
                R.dimen.tapestry_spine_height_4,
                R.dimen.tapestry_spine_height_5};
	}};

	/**
	 * Every getter reads through this reference, and the shown code only ever assigns it
	 * lightTheme.
	 */
	private static Theme currentPalette = lightTheme;

    /**
     * In portrait the shadow is the first layer of a LayerDrawable, so it is drawn beneath the
     * background; in landscape the plain background is returned. An index outside the palette
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Drawable getBackgroundLayerDrawable(Resources res, int index){
        Drawable backgroundDrawable = res.getDrawable(currentPalette.backgroundDrawable[index]);
        Drawable shadowDrawable = getShadowDrawable(res);
        if(shadowDrawable != null){
            backgroundDrawable = new LayerDrawable(new Drawable[]{shadowDrawable, backgroundDrawable});
        }
        return backgroundDrawable;
    }

    public static Drawable getShadowDrawable(Resources res){
        // tapestry spine shadow
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return res.getDrawable(R.drawable.tapestry_spine_background_shadow);
        }else{
            return null;
        }
    }

    public static StateListDrawable getBackgroundStateListDrawable(Resources res, int index){
        // The same drawable instance is both the unpressed state and the bottom layer of the
        // pressed state, so the dither flag set on it applies to both.
        Drawable normalBkgd = getBackgroundLayerDrawable(res, index);
        normalBkgd.setDither(true);
        // The pressed state is the normal background with the pressed overlay color painted on
        // top.
        Drawable overlay = new ColorDrawable(res.getColor(R.color.pressed_state_overlay_color));
        LayerDrawable pressedBkgd = new LayerDrawable(new Drawable[]{normalBkgd, overlay});
        return createStateListDrawable(normalBkgd, pressedBkgd);
    }

    public static StateListDrawable getHomeBreadcrumbStateListDrawable(Resources res) {
        Drawable normalBkgd = res.getDrawable(currentPalette.homeBreadcrumbDrawable);
        Drawable pressedBkgn = res.getDrawable(currentPalette.homeBreadcrumbPressedDrawable);
        return createStateListDrawable(normalBkgd, pressedBkgn);
    }

    public static StateListDrawable getBreadcrumbStateListDrawable(Resources res, int index){
        Drawable normalBkgd = res.getDrawable(currentPalette.breadcrumbDrawable[index]);
        Drawable pressedBkgn = res.getDrawable(currentPalette.breadcrumbPressedDrawable[index]);
        return createStateListDrawable(normalBkgd, pressedBkgn);
    }

    /**
     * Order matters here. StateListDrawable uses the first entry whose state set matches, and
     * WILD_CARD matches every state, so the pressed entry must be added first or it would never be
     * shown.
     */
    private static StateListDrawable createStateListDrawable(Drawable backgroundDrawable, Drawable pressedDrawable){
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(StateSet.WILD_CARD, backgroundDrawable);
        return sld;
    }

    public static int getTextColor(int index) {
        return currentPalette.textColor[index];
    }

    /**
     * Returns a dimension resource ID, not a pixel size; callers must resolve it through
     * Resources.
     */
    public static int getHeight(int index){
        return currentPalette.height[index];
    }
    
    public static int getBreadcrumbBackground(int index){
    	return currentPalette.breadcrumbDrawable[index];
	}
    
    public static int getHomeBreadcrumbDrawable(){
        return currentPalette.homeBreadcrumbDrawable;
    }
    
    public static int getAnchorColor(int index){
    	return currentPalette.anchorColor[index];
    }

    /**
     * Picks a random index in [0, arrayLength) that differs from both lastIndex and
     * secondLastIndex. newLength counts the remaining candidates, subtracting one for each
     * distinct excluded index. Example: arrayLength 5, lastIndex 2 and secondLastIndex 0 give
     * newLength 3 and newIndex {1, 3, 4}, and one of these is returned. Excluded indices must be
     * NO_INDEX or in range, and at least one candidate must remain, or the array accesses fail.
     */
    private static int getNextIndex(int lastIndex, int secondLastIndex, int arrayLength){
        int newLength = arrayLength;
        newLength = (lastIndex != NO_INDEX) ? newLength-1 : newLength;
        // Equal indices are subtracted only once, matching the loop, which skips only that one
        // position.
        newLength = (lastIndex != secondLastIndex && secondLastIndex != NO_INDEX) ? newLength-1 : newLength;

        int[] newIndex = new int[newLength];

        int j = 0;
        for(int i = 0; i < arrayLength; i++){
            if(i == lastIndex || i==secondLastIndex ){
                continue;
            }
            newIndex[j] = i;
            j++;
        }

        // Math.random returns a value in [0, 1), so result runs from 0 to newLength - 1.
        int result  = (int)(Math.random() * newLength);
        return newIndex[result];
    }

    public static int getColorIndex(int lastIndex, int secondLastIndex){
        return getNextIndex(lastIndex, secondLastIndex, currentPalette.backgroundDrawable.length);
    }

    public static int getHeightIndex(int lastIndex, int secondLastIndex){
        return getNextIndex(lastIndex, secondLastIndex, currentPalette.height.length);
    }

    /**
     * Example: 25 children exceed 20 and get width_5, 15 exceed 10 and get width_4, and 10 or
     * fewer get width_3.
     */
    public static int getTapestrySpineWidth(Resources res, int childrenCount){
        if(childrenCount > SECOND_LEVEL_TAPESTRY_WIDTH_ITEM_NUM_LIMIT){
            return getLargestSpineWidth(res);
        }else if(childrenCount > FIRST_LEVEL_TAPESTRY_WIDTH_ITEM_NUM_LIMIT){
            return res.getDimensionPixelSize(R.dimen.tapestry_spine_width_4);
        }else{
            return res.getDimensionPixelSize(R.dimen.tapestry_spine_width_3);
        }
    }

    /**
     * Also the width getTapestrySpineWidth returns for more than twenty children.
     */
    public static int getLargestSpineWidth(Resources res){
        return res.getDimensionPixelSize(R.dimen.tapestry_spine_width_5);
    }
}
