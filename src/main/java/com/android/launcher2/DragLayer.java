/*
 * Root view of the launcher screen. While a drag runs it takes the touch stream and hands it to
 * the DragController. It also drives resize frames: a touch on a frame's edge resizes that frame,
 * a touch anywhere else commits and removes all frames, and a two-finger pinch begun on an item
 * (beginPinchMode) scales the frame added for that item and commits it when a finger lifts.
 * Children whose LayoutParams have customPosition are placed at their x and y. Drag views can be
 * animated to a place, then removed or kept until clearAllAnimatedViews. The coordinate helpers
 * map a descendant into this layer's coordinates, including translations and scales.
 */
package com.android.launcher2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.garridex.launcher.R;
import com.garridex.launcher.resize.AbstractResizeFrame;

import java.util.ArrayList;
import java.util.HashMap;

public class DragLayer extends FrameLayout {
    /** How an animated drag view ends: removed, or kept until clearAllAnimatedViews. */
    public static final int ANIMATION_END_DISAPPEAR = 0;
    public static final int ANIMATION_END_REMAIN_VISIBLE = 2;

    private DragController mDragController;
    private int mLastTouchDownX;

    private final ArrayList<AbstractResizeFrame> mResizeFrames = new ArrayList<AbstractResizeFrame>();
    /** Frame whose edge is being dragged, and where that touch went down. */
    private AbstractResizeFrame mCurrentResizeFrame;
    private int mResizeDownX;
    private int mResizeDownY;
    /** Set when a pinch ends before its frame was added, so the resize handler ends it at once. */
    private boolean mCancelResize;

    private boolean mPinchMode;
    private View mTempPinnedView;
    private AbstractResizeFrame mPinchFrame;
    private boolean mPinchResizing;
    private float mPinchStartSpread;
    private int mPinchBaseWidth;
    private int mPinchBaseHeight;

    private final HashMap<View, ValueAnimator> mAnimatedViews = new HashMap<View, ValueAnimator>();
    private final int[] mTmpXY = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(DragController dragController) {
        mDragController = dragController;
    }

    public int getLastTouchDownX() {
        return mLastTouchDownX;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastTouchDownX = (int) ev.getX();
            if (beginFrameResize((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            if (!mResizeFrames.isEmpty()) {
                clearAllResizeFrames();
            }
        }
        if (mPinchMode) {
            return true;
        }
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCurrentResizeFrame != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                mCurrentResizeFrame.visualizeResizeForDelta((int) ev.getX() - mResizeDownX,
                        (int) ev.getY() - mResizeDownY);
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mCurrentResizeFrame.onTouchUp();
                mCurrentResizeFrame = null;
            }
            return true;
        }
        if (mPinchMode) {
            handlePinch(ev);
            return true;
        }
        return mDragController != null && mDragController.onTouchEvent(ev);
    }

    private boolean beginFrameResize(int x, int y) {
        Rect hitRect = new Rect();
        for (AbstractResizeFrame frame : mResizeFrames) {
            frame.getHitRect(hitRect);
            if (hitRect.contains(x, y) && frame.isReady()
                    && frame.beginResizeIfPointInRegion(x - frame.getLeft(), y - frame.getTop())) {
                mCurrentResizeFrame = frame;
                mResizeDownX = x;
                mResizeDownY = y;
                return true;
            }
        }
        return false;
    }

    /** The view that a following beginPinchMode resizes. */
    public void setTempPinnedViewForResize(View view) {
        mTempPinnedView = view;
    }

    /**
     * Takes over the touch stream for a pinch. Only the second event is read; it must carry both
     * pointers.
     */
    public void beginPinchMode(MotionEvent firstDown, MotionEvent secondDown) {
        mPinchMode = true;
        mPinchFrame = null;
        mPinchResizing = false;
        mPinchStartSpread = getSpread(secondDown);
    }

    private static float getSpread(MotionEvent ev) {
        return ev.getPointerCount() < 2 ? 0 : (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    /**
     * Scales the pinned view by how far the fingers spread since the pinch began. The frame is
     * grabbed by its top-left corner and resizes around its center, so a positive delta shrinks.
     */
    private void handlePinch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1 && mPinchFrame != null && mPinchFrame.isReady()
                        && mTempPinnedView != null && mPinchStartSpread >= 1) {
                    if (!mPinchResizing) {
                        mPinchBaseWidth = mTempPinnedView.getWidth();
                        mPinchBaseHeight = mTempPinnedView.getHeight();
                        mPinchResizing = mPinchFrame.beginResizeIfPointInRegion(0, 0);
                    }
                    if (mPinchResizing) {
                        float shrink = 1 - getSpread(ev) / mPinchStartSpread;
                        mPinchFrame.visualizeResizeForDelta(Math.round(mPinchBaseWidth * shrink),
                                Math.round(mPinchBaseHeight * shrink));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endPinchMode();
                break;
        }
    }

    private void endPinchMode() {
        mPinchMode = false;
        if (mPinchFrame == null) {
            mCancelResize = true;
        } else if (mPinchFrame.getParent() == this) {
            if (mPinchResizing) {
                mPinchFrame.onTouchUp();
            }
            completeResize(mPinchFrame);
        }
        mPinchFrame = null;
        mPinchResizing = false;
        mTempPinnedView = null;
    }

    public boolean isCancelResize() {
        return mCancelResize;
    }

    public void resetCancelResize() {
        mCancelResize = false;
    }

    /**
     * Shows a resize frame around its view. The first frame added during a pinch follows that
     * pinch; one added after its pinch already ended is committed right away.
     */
    public void addResizeFrame(final AbstractResizeFrame frame) {
        mResizeFrames.add(frame);
        LayoutParams lp = new LayoutParams(0, 0);
        lp.customPosition = true;
        addView(frame, lp);
        frame.snapToView(false);
        if (mPinchMode && mPinchFrame == null) {
            mPinchFrame = frame;
        } else if (mCancelResize) {
            post(new Runnable() {
                @Override
                public void run() {
                    completeResize(frame);
                }
            });
        }
    }

    /** Removes the frames; for a handler that committed its resize itself. */
    public void removeResizeFrame() {
        for (AbstractResizeFrame frame : mResizeFrames) {
            removeView(frame);
        }
        mResizeFrames.clear();
        mCurrentResizeFrame = null;
    }

    /** Commits every frame; a frame whose handler finishes later stays until removeResizeFrame. */
    public void clearAllResizeFrames() {
        for (AbstractResizeFrame frame : new ArrayList<AbstractResizeFrame>(mResizeFrames)) {
            completeResize(frame);
        }
    }

    private void completeResize(AbstractResizeFrame frame) {
        if (mResizeFrames.contains(frame) && frame.commitResize()) {
            mResizeFrames.remove(frame);
            removeView(frame);
            if (mCurrentResizeFrame == frame) {
                mCurrentResizeFrame = null;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).customPosition) {
                LayoutParams dlp = (LayoutParams) lp;
                child.layout(dlp.x, dlp.y, dlp.x + child.getMeasuredWidth(), dlp.y + child.getMeasuredHeight());
            } else if (child instanceof DragView) {
                // Drag views are placed by translation from this layer's origin, whatever the padding.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    /**
     * Writes the descendant's top-left corner in this layer's coordinates into loc and returns
     * the descendant's total scale.
     */
    public float getLocationInDragLayer(View descendant, int[] loc) {
        float[] pt = {0, 0};
        float scale = 1f;
        View view = descendant;
        while (view != null && view != this) {
            view.getMatrix().mapPoints(pt);
            scale *= view.getScaleX();
            pt[0] += view.getLeft();
            pt[1] += view.getTop();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
            if (view != null) {
                pt[0] -= view.getScrollX();
                pt[1] -= view.getScrollY();
            }
        }
        loc[0] = Math.round(pt[0]);
        loc[1] = Math.round(pt[1]);
        return scale;
    }

    /** The descendant's on-screen rectangle in this layer's coordinates. */
    public void getDescendantRectRelativeToSelf(View descendant, Rect r) {
        float scale = getLocationInDragLayer(descendant, mTmpXY);
        r.set(mTmpXY[0], mTmpXY[1], mTmpXY[0] + Math.round(descendant.getMeasuredWidth() * scale),
                mTmpXY[1] + Math.round(descendant.getMeasuredHeight() * scale));
    }

    public void getViewRectRelativeToSelf(View v, Rect r) {
        getDescendantRectRelativeToSelf(v, r);
    }

    /**
     * Animates the drag view onto child once child is laid out, then shows child. A GONE child is
     * made INVISIBLE so that it gets a place.
     */
    public void animateViewIntoPosition(final DragView dragView, final View child,
            final Runnable onFinishAnimationRunnable) {
        child.setVisibility(INVISIBLE);
        child.post(new Runnable() {
            @Override
            public void run() {
                getLocationInDragLayer(child, mTmpXY);
                animateViewIntoPosition(dragView, child, mTmpXY[0], mTmpXY[1], dragView.getAlpha(),
                        ANIMATION_END_DISAPPEAR, onFinishAnimationRunnable);
            }
        });
    }

    public void animateViewIntoPosition(DragView dragView, View child, int x, int y,
            float finalAlpha, Runnable onFinishAnimationRunnable) {
        animateViewIntoPosition(dragView, child, x, y, finalAlpha, ANIMATION_END_DISAPPEAR,
                onFinishAnimationRunnable);
    }

    /**
     * Moves the drag view's top-left to x, y at scale 1, fading to finalAlpha, and shows child
     * when it lands.
     */
    public void animateViewIntoPosition(DragView dragView, final View child, int x, int y,
            float finalAlpha, int animationEndStyle, final Runnable onFinishAnimationRunnable) {
        Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                child.setVisibility(VISIBLE);
                if (onFinishAnimationRunnable != null) {
                    onFinishAnimationRunnable.run();
                }
            }
        };
        animateViewIntoPosition(dragView, (int) dragView.getTranslationX(),
                (int) dragView.getTranslationY(), x, y, finalAlpha, dragView.getScaleX(),
                dragView.getScaleY(), 1f, 1f, onComplete, animationEndStyle, -1, null);
    }

    /** Moves the drag view to to's top-left while it shrinks (or grows) to finalScale, then removes it. */
    public void animateViewIntoTarget(DragView dragView, Rect to, float finalScale, int duration,
            Runnable onCompleteRunnable) {
        animateViewIntoPosition(dragView, (int) dragView.getTranslationX(),
                (int) dragView.getTranslationY(), to.left, to.top, dragView.getAlpha(),
                dragView.getScaleX(), dragView.getScaleY(), finalScale, finalScale,
                onCompleteRunnable, ANIMATION_END_DISAPPEAR, duration, null);
    }

    /**
     * The general drop animation of a view in this layer, by its translation. A negative duration
     * is worked out from the distance. With an anchorView the end point follows that view's
     * horizontal scrolling during the animation. When the animation ends (or is cancelled) the view
     * is removed unless animationEndStyle is ANIMATION_END_REMAIN_VISIBLE, then onCompleteRunnable
     * runs.
     */
    public void animateViewIntoPosition(final View view, final int fromX, final int fromY,
            final int toX, final int toY, final float finalAlpha, final float initScaleX,
            final float initScaleY, final float finalScaleX, final float finalScaleY,
            final Runnable onCompleteRunnable, final int animationEndStyle, int duration,
            final View anchorView) {
        ValueAnimator running = mAnimatedViews.remove(view);
        if (running != null) {
            running.cancel();
        }
        if (duration < 0) {
            duration = getDropDuration((float) Math.hypot(toX - fromX, toY - fromY));
        }
        final float initAlpha = view.getAlpha();
        final int anchorStartScroll = anchorView != null ? anchorView.getScrollX() : 0;
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                int anchorShift = anchorView != null ? anchorStartScroll - anchorView.getScrollX() : 0;
                view.setTranslationX(fromX + (toX + anchorShift - fromX) * t);
                view.setTranslationY(fromY + (toY - fromY) * t);
                view.setScaleX(initScaleX + (finalScaleX - initScaleX) * t);
                view.setScaleY(initScaleY + (finalScaleY - initScaleY) * t);
                view.setAlpha(initAlpha + (finalAlpha - initAlpha) * t);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimatedViews.get(view) == anim && animationEndStyle != ANIMATION_END_REMAIN_VISIBLE) {
                    mAnimatedViews.remove(view);
                    removeView(view);
                }
                if (onCompleteRunnable != null) {
                    onCompleteRunnable.run();
                }
            }
        });
        mAnimatedViews.put(view, anim);
        anim.start();
    }

    /** Longer for longer distances, between the configured minimum and maximum. */
    private int getDropDuration(float distance) {
        Resources res = getResources();
        int maxDist = res.getInteger(R.integer.config_dropAnimMaxDist);
        int minDuration = res.getInteger(R.integer.config_dropAnimMinDuration);
        int maxDuration = res.getInteger(R.integer.config_dropAnimMaxDuration);
        float fraction = Math.min(1f, distance / maxDist);
        return Math.round(minDuration + (maxDuration - minDuration) * fraction);
    }

    /** Stops the view's drop animation, if any, and takes it out of this layer. */
    public void clearAnimatedView(View view) {
        ValueAnimator anim = mAnimatedViews.remove(view);
        if (anim != null) {
            anim.cancel();
        }
        removeView(view);
    }

    public void clearAllAnimatedViews() {
        for (View view : new ArrayList<View>(mAnimatedViews.keySet())) {
            clearAnimatedView(view);
        }
    }

    /**
     * Children with customPosition are laid out at x, y with width and height; the accessors let
     * animators change these.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public int x;
        public int y;
        public boolean customPosition = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
