/*
 * Round download button. It paints a disc in its background colour, a pie slice in its progress
 * colour that grows clockwise from the top as the download advances (0 to 1), and on top the
 * level-list icon of arl__imageLevels (arl__download_level_list by default), whose image level is
 * set to the DownloadStatus ordinal of the download.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;

public class ProgressButton extends ImageView {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mProgress;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);
        mBackgroundPaint.setColor(a.getColor(R.styleable.ProgressButton_arl__backgroundColor,
                getResources().getColor(R.color.arl__sixty_percent_alpha)));
        mProgressPaint.setColor(a.getColor(R.styleable.ProgressButton_arl__progressColor,
                getResources().getColor(R.color.arl__cyan)));
        Drawable levels = a.getDrawable(R.styleable.ProgressButton_arl__imageLevels);
        a.recycle();
        if (levels != null) {
            setImageDrawable(levels);
        } else {
            setImageResource(R.drawable.arl__download_level_list);
        }
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mOval.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        canvas.drawOval(mOval, mBackgroundPaint);
        if (mProgress > 0) {
            canvas.drawArc(mOval, -90, 360 * mProgress, true, mProgressPaint);
        }
        super.onDraw(canvas);
    }
}
