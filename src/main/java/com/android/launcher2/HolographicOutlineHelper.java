/*
 * Turns the picture in a bitmap into a glowing outline of its shape, in place: the shape's edge is
 * drawn in one color and a blurred glow around it in another. The medium variant glows half as
 * far as the thick one; MAX_OUTER_BLUR_RADIUS is the widest glow, so callers can pad bitmaps by
 * it. clipAlpha first drops faint pixels so soft shadows do not widen the shape.
 */
package com.android.launcher2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class HolographicOutlineHelper {
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    public static final int MAX_OUTER_BLUR_RADIUS = (int) (12 * DENSITY);
    /** Pixels with less alpha than this are cleared when clipAlpha is set. */
    private static final int CLIP_ALPHA_THRESHOLD = 188;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mErasePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public HolographicOutlineHelper() {
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    public void applyMediumExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor, boolean clipAlpha) {
        applyOutlineWithBlur(srcDst, srcDstCanvas, color, outlineColor, clipAlpha,
                MAX_OUTER_BLUR_RADIUS / 2f, 2 * DENSITY);
    }

    public void applyThickExpensiveOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor, boolean clipAlpha) {
        applyOutlineWithBlur(srcDst, srcDstCanvas, color, outlineColor, clipAlpha,
                MAX_OUTER_BLUR_RADIUS, 3 * DENSITY);
    }

    private void applyOutlineWithBlur(Bitmap srcDst, Canvas srcDstCanvas, int color,
            int outlineColor, boolean clipAlpha, float outerRadius, float edgeRadius) {
        if (clipAlpha) {
            int w = srcDst.getWidth();
            int h = srcDst.getHeight();
            int[] pixels = new int[w * h];
            srcDst.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) < CLIP_ALPHA_THRESHOLD) {
                    pixels[i] = 0;
                }
            }
            srcDst.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        Bitmap shape = srcDst.extractAlpha();

        // OUTER blur keeps only what lies outside the shape (the glow). INNER blur keeps the inside,
        // fading near the edge, so erasing it from the shape leaves a thin edge line.
        int[] glowOffset = new int[2];
        mBlurPaint.setMaskFilter(new BlurMaskFilter(outerRadius, BlurMaskFilter.Blur.OUTER));
        Bitmap glow = shape.extractAlpha(mBlurPaint, glowOffset);
        int[] innerOffset = new int[2];
        mBlurPaint.setMaskFilter(new BlurMaskFilter(edgeRadius, BlurMaskFilter.Blur.INNER));
        Bitmap inner = shape.extractAlpha(mBlurPaint, innerOffset);

        srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        mPaint.setColor(outlineColor);
        srcDstCanvas.drawBitmap(glow, glowOffset[0], glowOffset[1], mPaint);
        mPaint.setColor(color);
        srcDstCanvas.drawBitmap(shape, 0, 0, mPaint);
        srcDstCanvas.drawBitmap(inner, innerOffset[0], innerOffset[1], mErasePaint);

        shape.recycle();
        glow.recycle();
        inner.recycle();
    }
}
