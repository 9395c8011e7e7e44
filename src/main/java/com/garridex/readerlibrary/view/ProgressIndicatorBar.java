/*
 * Thin horizontal reading-progress bar: the background colour across the whole width, covered from
 * the left by the bar colour in proportion to the progress (0 to 1). A finished bar (progress 1)
 * is drawn entirely in the completed colour.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.R;

/**
 * Each colour comes from a ProgressBarIndicatorParameters attribute, with a resource colour as the
 * default when the layout leaves it out.
 */
public class ProgressIndicatorBar extends View {

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mBarPaint = new Paint();
    private final Paint mCompletedPaint = new Paint();
    /**
     * Progress as a fraction that setProgress keeps in 0..1; it starts at 0, so a new bar shows
     * only the background.
     */
    private float mProgress;

    public ProgressIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarIndicatorParameters);
        mBackgroundPaint.setColor(a.getColor(R.styleable.ProgressBarIndicatorParameters_arl__bgColor,
                getResources().getColor(R.color.arl__kobo_stroke_light_grey)));
        mBarPaint.setColor(a.getColor(R.styleable.ProgressBarIndicatorParameters_arl__barColor,
                getResources().getColor(R.color.arl__kobo_stroke_light_blue)));
        mCompletedPaint.setColor(a.getColor(R.styleable.ProgressBarIndicatorParameters_arl__completedColor,
                getResources().getColor(R.color.arl__flow_text_color_greenish)));
        // Recycled only after all three colours are read; the TypedArray must not be used after
        // this.
        a.recycle();
    }

    public void setProgress(float progress) {
        // Out-of-range input is clamped, e.g. 1.5 becomes 1 and draws as completed, and -0.2
        // becomes 0.
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Checked first, so at exactly 1 the whole view is the completed colour rather than the
        // bar colour over the background.
        if (mProgress >= 1f) {
            canvas.drawRect(0, 0, width, height, mCompletedPaint);
            return;
        }
        canvas.drawRect(0, 0, width, height, mBackgroundPaint);
        // Drawn after the background so it covers it from the left, e.g. a 400 px wide view at
        // 0.25 gets its bar from 0 to 100 px.
        canvas.drawRect(0, 0, width * mProgress, height, mBarPaint);
    }
}
