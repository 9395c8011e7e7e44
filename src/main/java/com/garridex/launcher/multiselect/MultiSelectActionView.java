/*
 * Text view for one action entry that draws a shared state overlay over its content after the
 * normal drawing, so that pressed feedback matches the pinned views.
 */
package com.garridex.launcher.multiselect;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garridex.launcher.pinning.view.PinnedViewUtils;

public class MultiSelectActionView extends TextView {

    public MultiSelectActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiSelectActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectActionView(Context context) {
        super(context);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Forces a redraw on every press change so that the overlay drawn in dispatchDraw follows
        // the new pressed state.
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PinnedViewUtils.drawStateOverlay(this, canvas);
    }

}
