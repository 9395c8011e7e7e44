/*
 * An image view that draws a second drawable, its overlay attribute (a play button on a video
 * thumbnail, say), centred over its image at the overlay's own size. Nothing is drawn over an
 * empty image.
 */
package com.garridex.launcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garridex.launcher.R;

public class OverlayImageView extends ImageView {
    private Drawable mOverlay;

    public OverlayImageView(Context context) {
        super(context);
    }

    public OverlayImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OverlayImageView, defStyle, 0);
        mOverlay = a.getDrawable(R.styleable.OverlayImageView_overlay);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOverlay != null && getDrawable() != null) {
            int w = Math.min(mOverlay.getIntrinsicWidth() > 0 ? mOverlay.getIntrinsicWidth() : getWidth(), getWidth());
            int h = Math.min(mOverlay.getIntrinsicHeight() > 0 ? mOverlay.getIntrinsicHeight() : getHeight(), getHeight());
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mOverlay.setBounds(left, top, left + w, top + h);
            mOverlay.draw(canvas);
        }
    }
}
