/*
 * A panel that, on every layout pass, sets its own height so the tiled left and right edge repeats
 * a whole number of times between the top and bottom caps. It also registers itself as a hover
 * target while shown. onFinishInflate caches the edge tile height and the text view. onLayout then
 * calls reMeasure, which reads the laid-out cap heights, takes the spine height for index 0 and
 * subtracts the caps and the shadow layer. It rounds the remainder down to a multiple of the tile
 * height and adds the caps back. showLayout and hideLayout are meant to be called in pairs, so
 * registration matches visibility.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.drag.CreateTapestryHoverTarget;
import com.garridex.launcher.drag.HoverTarget;
import com.garridex.launcher.tapestry.controller.ThemeController;

public class CreateTapestryView extends LinearLayout
{

    /**
     * The same index selects both the background layer drawable and the spine height, so the
     * shadow and the spine stay consistent.
     */
    private static final int CREATE_TAPESTRY_HEIGHT_INDEX = 0;
    private int mTopBottomCapHeight;
    private int mTiledEdgeHeight;
    private Launcher mLauncher;
    private TextView mText;

    public CreateTapestryView(Context context)
    {
        super(context);
        init(context);
    }

    public CreateTapestryView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public CreateTapestryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // The context must be a Launcher; any other context makes this cast throw
        // ClassCastException during construction.
        mLauncher = (Launcher)context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        reMeasure();
    }

    private void reMeasure()
    {
        // The caps are subtracted before snapping and added back afterwards, so only the tiled
        // middle section is rounded.
        mTopBottomCapHeight = findViewById(R.id.create_tapestry_top_border).getHeight()
                + findViewById(R.id.create_tapestry_bottom_border).getHeight();
        int tapestryShadowHeight = ThemeController.getBackgroundLayerDrawable(this.getResources(), CREATE_TAPESTRY_HEIGHT_INDEX).getIntrinsicHeight();
        // getIntrinsicHeight returns -1 when the drawable has no intrinsic size, so that case
        // counts as no shadow.
        tapestryShadowHeight = tapestryShadowHeight == -1 ? 0 : tapestryShadowHeight;
        int createTapestryHeight = (TapestrySpineView.getSpineHeightForHeightIndex(mLauncher, CREATE_TAPESTRY_HEIGHT_INDEX) - mTopBottomCapHeight)
                - tapestryShadowHeight;
        // Integer division rounds down to whole tiles. For example, a spine of 500 minus caps of
        // 40 and a shadow of 10 gives 450; with a 32-pixel tile that becomes 14 * 32 = 448, and
        // adding the caps back gives a height of 488.
        createTapestryHeight = (createTapestryHeight / mTiledEdgeHeight) * mTiledEdgeHeight;
        createTapestryHeight += mTopBottomCapHeight;
        getLayoutParams().height = createTapestryHeight;
        requestLayout();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        Drawable edgeDrawable = getResources().getDrawable(R.drawable.create_new_tapestry_left_right);
        mTiledEdgeHeight = edgeDrawable.getIntrinsicHeight();
        mText = (TextView)findViewById(R.id.create_tapestry_text_view);
    }

    public void setText(boolean isRoot,boolean isPinnedItemHovering){
        // Chooses one of four strings: hover or idle wording, each in a root-tapestry or
        // sub-tapestry form.
        int textRes = isPinnedItemHovering ?  (isRoot ? R.string.tapestry_create_new_tapestry_hover : R.string.tapestry_create_new_sub_tapestry_hover)
         : (isRoot ? R.string.tapestry_create_new_tapestry : R.string.tapestry_create_new_sub_tapestry);
        mText.setText(textRes);
    }

    public void showLayout()
    {
        HoverTarget.registerHoverTarget(this, new CreateTapestryHoverTarget(mLauncher, this));
        setVisibility(View.VISIBLE);
    }

    public void hideLayout()
    {
        // Removes every hover target registered for this view, not only the one that showLayout
        // added.
        HoverTarget.unregisterTargetsForView(this);
        setVisibility(View.GONE);
    }
}
