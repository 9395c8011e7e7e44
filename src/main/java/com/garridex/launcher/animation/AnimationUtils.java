/*
 * Static helpers that build view animations, mostly starting them too, using ViewPropertyAnimator
 * or ObjectAnimator and ValueAnimator grouped in an AnimatorSet. Translation, scale and alpha are
 * animated as properties, while width and height change through update listeners that rewrite
 * LayoutParams on each frame. resizeAnimation alone returns its set unstarted, so its caller must
 * call start.
 */
package com.garridex.launcher.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public class AnimationUtils
{

    /**
     * The scale targets are ints, so only whole scale factors can be reached.
     */
    public static ViewPropertyAnimator scaleAnimation(View view, long delay, long duration, int scaleX, int scaleY) {
        return view
                .animate()
                .setDuration(duration)
                .setStartDelay(delay)
                .scaleX(scaleX)
                .scaleY(scaleY);
    }

    public static ViewPropertyAnimator fadeAnimation(float alpha, View view, long delay, long duration) {
        return view
                .animate()
                .alpha(alpha)
                .setDuration(duration)
                .setStartDelay(delay);
    }

    public static ObjectAnimator translateAnimationFromXtoX(int startX, int endX, View view, long delay, long duration) {
        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(
                        view,
                        "translationX",
                        new float[]{startX, endX})
                        .setDuration(duration);

        // Started before returning: translationX jumps to startX once the delay ends, then moves
        // to endX.
        objectAnimator.setStartDelay(delay);
        objectAnimator.start();

        return objectAnimator;
    }

    public static AnimatorSet translateAndShrinkAnimation(View view, int endX, int endY, float size, int delay, int duration, Animator.AnimatorListener listener) {
        AnimatorSet translateAndShrinkAnimator = new AnimatorSet();

        // Each animator has a single target value, so it starts from the property's current value.
        ObjectAnimator translateX =
                ObjectAnimator.ofFloat(view, "translationX", new float[] {endX});

        ObjectAnimator translateY =
                ObjectAnimator.ofFloat(view, "translationY", new float[] {endY});

        ObjectAnimator scaleXAnimator =
                ObjectAnimator.ofFloat(view, "scaleX", new float[] {size});

        ObjectAnimator scaleYAnimator =
                ObjectAnimator.ofFloat(view, "scaleY", new float[] {size});

        translateAndShrinkAnimator.addListener(listener);
        // The set's duration applies to all four children, so the view moves and shrinks in step.
        translateAndShrinkAnimator.setDuration(duration).setStartDelay(delay);
        translateAndShrinkAnimator.playTogether(translateX, translateY, scaleXAnimator, scaleYAnimator);
        translateAndShrinkAnimator.start();
        return translateAndShrinkAnimator;
    }

    public static AnimatorSet shiftAnimationByY(View view, long delay, long duration, int y, int length, int endLength) {
        AnimatorSet animator = new AnimatorSet();
        ObjectAnimator shiftAnimator = ObjectAnimator.ofFloat(view, "translationY", new float[]{y, length});

        ValueAnimator resizeAnimator = ValueAnimator.ofInt(view.getLayoutParams().height, endLength);
        resizeAnimator.setDuration(200);
        resizeAnimator.addUpdateListener(createHeightAnimationUpdateListener(view));

        // A duration set on an AnimatorSet applies to every child, so the resize also runs for
        // duration rather than 200.
        animator.setDuration(duration).setStartDelay(delay);
        animator.playTogether(shiftAnimator, resizeAnimator);
        animator.start();
        return animator;
    }

    public static AnimatorSet resizeAnimation(View view, int newHeight, float oldWidth, float newWidth, int delay, int duration) {
        AnimatorSet resizeAnimator = new AnimatorSet();
        // keep the view centred on its old position while its width changes
        float leftSideMovementDelta = (oldWidth - newWidth) / 2;
        // For oldWidth 200, newWidth 100 and x 30, delta is 50 and the target x is 80. The centre
        // stays at 130 (30 + 100 = 80 + 50). A growing width gives a negative delta and moves the
        // view left.
        float leftSideMovementAmount = view.getX() + leftSideMovementDelta;

        ValueAnimator widthAnimator =
                ValueAnimator.ofInt(view.getLayoutParams().width, (int) newWidth).setDuration(duration);
        widthAnimator.addUpdateListener(createWidthAnimationUpdateListener(view));

        // Width and x use the full duration, while height and the move of y to 0 take half, so the
        // vertical change finishes first.
        ValueAnimator heightAnimator =
                ValueAnimator.ofInt(view.getLayoutParams().height, newHeight)
                        .setDuration((duration/2));
        heightAnimator.addUpdateListener(createHeightAnimationUpdateListener(view));

        ObjectAnimator yTranslationAnimator =
                ObjectAnimator.ofFloat(view,  "y", new float[] {0}).setDuration((duration/2));


        ObjectAnimator xTranslationAnimator =
                ObjectAnimator.ofFloat(view,  "x", new float[] {leftSideMovementAmount}).setDuration(duration);

        // Only a start delay is set on the set, so each child keeps its own duration.
        resizeAnimator.setStartDelay(delay);
        resizeAnimator.playTogether(heightAnimator, widthAnimator, xTranslationAnimator, yTranslationAnimator);

        return resizeAnimator;
    }

    public static ValueAnimator.AnimatorUpdateListener createHeightAnimationUpdateListener(final View view) {
        return new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt produces Integer values. Writing the params back through setLayoutParams
                // makes the view lay out again with the new size.
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                viewParams.height = value;
                view.setLayoutParams(viewParams);
            }
        };
    }

    public static ValueAnimator.AnimatorUpdateListener createWidthAnimationUpdateListener(final View view) {
        return new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                viewParams.width = value;
                view.setLayoutParams(viewParams);
            }
        };
    }
}
