/*
 * Draws a bitmap cut into a top and a bottom half, skewing the halves in opposite horizontal
 * directions by an amount taken from the finger's x position while a move gesture is under way.
 * The touch listener and onDraw share state: the listener stores the latest event and sets isDown,
 * and onDraw reads the event's x to compute the skew and records it in lastPull. On release, an
 * overshooting ValueAnimator runs curPullVal from lastPull back to 0, and onDraw uses curPullVal
 * whenever isDown is false.
 */
package com.garridex.launcher.animation.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Splits a bitmap into a top and a bottom half and skews them in opposite
 * directions while the user drags, springing back on release.
 */
public class OverscrollView extends View {
	/**
	 * Divisor applied with a further /1000 to the touch x; for example x = 400 gives 400 / 8 /
	 * 1000 = 0.05 skew.
	 */
	private static final int TENSION = 8;

	private int heightOffset;
	private Bitmap topBitmap;
	private Bitmap bottomBitmap;
	protected boolean isDown;
	private MotionEvent events;
	private Matrix matrix;
	private float lastPull = 0;
	private float curPullVal = 0;

	public OverscrollView(Context context, Bitmap bitmap) {
		super(context);
		matrix = new Matrix();
		init(context, bitmap);
	}

	private void init(Context context, Bitmap bitmap) {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE sets isDown, so a touch-down with no movement draws the
				// released value instead.
				if (events != null) {
					events.recycle();
				}
				events = MotionEvent.obtain(event);
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					isDown = true;
					invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					isDown = false;
					ValueAnimator va = new ValueAnimator();
					va.setInterpolator(new OvershootInterpolator());
					va.setDuration(600);
					// Springs back from the skew recorded by the last drawn frame, not from the x
					// of the release event.
					va.setFloatValues(lastPull, 0);
					va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							curPullVal = (Float) animation.getAnimatedValue();
							invalidate();
						}
					});
					va.start();
				}
				return true;
			}
		});
		// Integer halving: with an odd height such as 101, each half is 50 rows and the last row
		// is never drawn.
		heightOffset = bitmap.getHeight() / 2;
		topBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				heightOffset);
		bottomBitmap = Bitmap.createBitmap(bitmap, 0, heightOffset,
				bitmap.getWidth(), heightOffset);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isDown) {
			lastPull = (events.getX() / TENSION) / 1000;
			skewBitmaps(canvas, (events.getX() / TENSION) / 1000);
		} else {
			skewBitmaps(canvas, curPullVal);
		}
	}

	private void skewBitmaps(Canvas canvas, float skewX) {
		// The one matrix is reused for both halves, so it is reset before each is built.
		matrix.reset();
		matrix.postSkew(skewX, 0);
		canvas.drawBitmap(topBitmap, matrix, null);
		matrix.reset();
		// A row y pixels into the bottom half shifts by -skewX * (y - heightOffset), and the
		// translate then places that half directly below the top half.
		matrix.postSkew(-skewX, 0, 0, heightOffset);
		matrix.postTranslate(0, heightOffset);
		canvas.drawBitmap(bottomBitmap, matrix, null);
	}
}
