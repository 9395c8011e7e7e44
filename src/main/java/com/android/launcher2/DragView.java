/*
 * The image that follows the finger during a drag: a copy of part of a bitmap, added to the
 * launcher's DragLayer by show and placed by translation so that its registration point sits under
 * the touch. It keeps the scale it was created with (the dragged view's scale in the drag layer).
 * crossFade blends it into a second bitmap, for example a widget's real look while it drops.
 */
package com.android.launcher2;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.launcher.Launcher;

public class DragView extends View {
    private final Launcher mLauncher;
    private Bitmap mBitmap;
    private Bitmap mCrossFadeBitmap;
    private float mCrossFadeProgress;
    /** Touch point inside the bitmap. */
    private final int mRegistrationX;
    private final int mRegistrationY;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean mHasDrawn;

    /**
     * Copies the left, top, width, height part of bitmap, so the caller may recycle it afterwards.
     */
    public DragView(Launcher launcher, Bitmap bitmap, int registrationX, int registrationY,
            int left, int top, int width, int height, float initialScale) {
        super(launcher);
        mLauncher = launcher;
        mBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        setScaleX(initialScale);
        setScaleY(initialScale);
        // Measured at once: the drop targets read its size before the drag layer lays it out.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        requestLayout();
        invalidate();
    }

    public void setCrossFadeBitmap(Bitmap crossFadeBitmap) {
        mCrossFadeBitmap = crossFadeBitmap;
    }

    /** Fades from the bitmap to the cross-fade bitmap over duration ms. */
    public void crossFade(int duration) {
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(duration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCrossFadeProgress = animation.getAnimatedFraction();
                invalidate();
            }
        });
        va.start();
    }

    public boolean hasDrawn() {
        return mHasDrawn;
    }

    /** The scale at which this view's bitmap would be width pixels wide. */
    public float calculateDragScale(int width) {
        return (float) width / mBitmap.getWidth();
    }

    /**
     * Adds this view on top of the drag layer with its registration point at touchX, touchY, and
     * posts onShown (may be null) to run once it has been laid out.
     */
    public void show(int touchX, int touchY, Runnable onShown) {
        DragLayer dragLayer = mLauncher.getDragLayer();
        if (getParent() == null) {
            dragLayer.addView(this, new DragLayer.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
        }
        move(touchX, touchY);
        if (onShown != null) {
            post(onShown);
        }
    }

    public void move(int touchX, int touchY) {
        setTranslationX(touchX - mRegistrationX);
        setTranslationY(touchY - mRegistrationY);
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mHasDrawn = true;
        boolean crossFading = mCrossFadeBitmap != null && mCrossFadeProgress > 0;
        mPaint.setAlpha(crossFading ? (int) (255 * (1 - mCrossFadeProgress)) : 255);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        if (crossFading) {
            mPaint.setAlpha((int) (255 * mCrossFadeProgress));
            canvas.save();
            canvas.scale((float) mBitmap.getWidth() / mCrossFadeBitmap.getWidth(),
                    (float) mBitmap.getHeight() / mCrossFadeBitmap.getHeight());
            canvas.drawBitmap(mCrossFadeBitmap, 0, 0, mPaint);
            canvas.restore();
        }
    }
}
