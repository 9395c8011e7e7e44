/*
 * Draws a resize frame with handles around a launcher item and turns touch drags into clamped
 * resize deltas. beginResizeIfPointInRegion decides which borders or corners a touch grabbed and
 * captures the size limits and aspect ratio. visualizeResizeForDelta then clamps each drag delta
 * and passes it to ClusterResizeViewHelper, which relayouts both the frame and the item. onTouchUp
 * ends the gesture and snaps the frame back around the item. Mode 16 keeps the aspect ratio and
 * uses four corner handles; other modes use the edge handles from AbstractResizeFrame, enabled by
 * mode bits 4 (horizontal) and 8 (vertical).
 */
package com.garridex.launcher.resize;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.launcher2.DragLayer;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAnimUtils;
import com.garridex.launcher.R;

@SuppressLint("ViewConstructor")
public class ClusterResizeFrame extends AbstractResizeFrame {
    /**
     * One of the ORDER_BIAS constants, fixed in the constructor from the item's row restrictions
     * and read by isResizeFromTop.
     */
    private int mOrderBias;
    private ClusterResizeViewHelper mResizeViewHelper;
    private ImageView mTopLeftHandle;
    private ImageView mTopRightHandle;
    private ImageView mBottomLeftHandle;
    private ImageView mBottomRightHandle;
    /** the actual view we're resizing */
    private View mViewToResize;
    /**
     * True when the frame was built without freeform handles, so a centered status image is shown
     * instead and isResizeFromTop uses the order bias rather than the grabbed border.
     */
    private boolean mIsCenterResize;
    /**
     * used to set constraints for resizing the view
     */
    private int mFrameMinSpanX, mFrameMinSpanY;
    /**
     * How far the item may shrink before it drops below half its minimum span, worked out at each
     * touch-down as the current size minus mFrameMinSpanX or mFrameMinSpanY; for example, a width
     * of 300 with a half span of 100 gives 200.
     */
    private int mFrameMinDeltaX, mFrameMinDeltaY;
    /** aspect ratio of the view we're resizing (if keeping aspect ratio) */
    private float mAspectRatio;
    // Orders bias:
    private static final int ORDER_BIAS_TOP = 1;
    private static final int ORDER_BIAS_BOTTOM = 2;
    private static final int ORDER_BIAS_BOTH = 0;
    // Last bias chosen when no bias is given.
    private int mLastBias;
    /**
     * Lets the resized view supply its own aspect ratio instead of the baseline width divided by
     * height, and switches visualizeResizeForDelta to the X-first clamping path.
     */
    public static interface ClusterCustomAspectRatio {
        public float getCustomAspectRatio();
    }
    /**
     * Creates a resize frame for the given view. In the aspect-ratio resize mode (16) the frame
     * uses handles on the four corners.
     *
     * @param context The application's context.
     * @param view The view that this frame will snap to when it's done resizing.
     * @param itemInfo The item info providing the resize mode and minimum spans.
     * @param dl The drag layer hosting this frame.
     * @param resizeListener The listener that will be notified of the user's interactions with this
     *            frame.
     * @param isFreeformResize Whether the handles are shown; otherwise a centered resize status
     *            is shown.
     */
    public ClusterResizeFrame(Context context,View view, ItemInfo itemInfo, DragLayer dl,
                              OnResizeListener resizeListener, boolean isFreeformResize) {
        // The resize mode must be set before the handles are built, because it picks the corner
        // layout (16) or the edge layout.
        super(context, dl, resizeListener);
        mViewToResize = view;
        mResizeMode = itemInfo.extractResizeMode();

        mIsCenterResize = !isFreeformResize;
        mResizeViewHelper = new ClusterResizeViewHelper(context, view, this, itemInfo,mIsCenterResize);
        // The frame limits are half the item's minimum spans, so mFrameMinDeltaX lets the frame
        // shrink further than the item's minimum span.
        mFrameMinSpanX = itemInfo.minSpanX / 2;
        mFrameMinSpanY = itemInfo.minSpanY / 2;

        if (mResizeMode == 16) {
            initHandlesWithAspectRatio(context, isFreeformResize);
        } else {
            initHandles(context, isFreeformResize, mResizeMode);
        }

        if (itemInfo.isOnlyOnTopRow()) {
            mOrderBias = ORDER_BIAS_TOP;
        } else if (itemInfo.isOnlyOnBottomRow()) {
            mOrderBias = ORDER_BIAS_BOTTOM;
        } else {
            mOrderBias = ORDER_BIAS_BOTH;
        }
    }

    /**
     * Builds the four corner handles used in aspect-ratio mode. When the resize is not freeform,
     * it hides them and adds a centered status image whose level-list drawable starts at level 0.
     */
    private void initHandlesWithAspectRatio(Context context, boolean isFreeformResize) {
        mTopLeftHandle = new ImageView(context);
        mTopRightHandle = new ImageView(context);
        mBottomLeftHandle = new ImageView(context);
        mBottomRightHandle = new ImageView(context);
        addHandleView(mTopLeftHandle, R.drawable.resize_handle_top_left, Gravity.TOP | Gravity.LEFT);
        addHandleView(mTopRightHandle, R.drawable.resize_handle_top_right, Gravity.TOP | Gravity.RIGHT);
        addHandleView(mBottomLeftHandle, R.drawable.resize_handle_bottom_left, Gravity.BOTTOM
                | Gravity.LEFT);
        addHandleView(mBottomRightHandle, R.drawable.resize_handle_bottom_right, Gravity.BOTTOM
                | Gravity.RIGHT);
        if (!isFreeformResize) {
            mTopLeftHandle.setVisibility(View.GONE);
            mTopRightHandle.setVisibility(View.GONE);
            mBottomLeftHandle.setVisibility(View.GONE);
            mBottomRightHandle.setVisibility(View.GONE);

            mResizeStatus = new ImageView(context);
            Drawable resizeStatus = getResources().getDrawable(
                    R.drawable.resize_status_level_list);

            mResizeStatus.setImageDrawable(resizeStatus);
            resizeStatus.setLevel(0);
            addView(mResizeStatus, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public boolean beginResizeIfPointInRegion(int x, int y) {
        // Bit 4 enables horizontal borders and bit 8 vertical ones; mode 16 enables both.
        boolean hSpanIsMax = (mResizeMode & 4) != 0 || mResizeMode == 16;
        boolean vSpanIsMax = (mResizeMode & 8) != 0 || mResizeMode == 16;

        mLeftBorderActive = (x < mTouchTargetWidth) && hSpanIsMax;
        mRightBorderActive = (x > getWidth() - mTouchTargetWidth) && hSpanIsMax;
        // The top and bottom bands are moved by the adjustments set in snapToView, so a frame that
        // sticks out past the drag layer still has a reachable band.
        mTopBorderActive = (y < mTouchTargetWidth + mTopTouchRegionAdjustment) && vSpanIsMax;
        mBottomBorderActive = (y > getHeight() - mTouchTargetWidth + mBottomTouchRegionAdjustment)
                && vSpanIsMax;

        boolean anyBordersActive;
        // In aspect-ratio mode only a corner counts, meaning one horizontal and one vertical
        // border at the same time; a touch on a single edge starts nothing.
        if (mResizeMode == 16) {
            anyBordersActive = (mLeftBorderActive && mTopBorderActive)
                    || (mLeftBorderActive && mBottomBorderActive)
                    || (mRightBorderActive && mTopBorderActive)
                    || (mRightBorderActive && mBottomBorderActive);
        } else {
            anyBordersActive = mLeftBorderActive || mRightBorderActive ||
                    mTopBorderActive || mBottomBorderActive;
        }

        // The helper's baseline, the aspect ratio and the shrink limits are captured on every
        // touch-down, even when no border was hit, so a drag always has fresh limits.
        mResizeViewHelper.startResize();
        if (mViewToResize instanceof ClusterCustomAspectRatio) {
            mAspectRatio = ((ClusterCustomAspectRatio) mViewToResize).getCustomAspectRatio();
        } else {
            mAspectRatio = (float) mResizeViewHelper.getBaselineViewWidth() /
                    mResizeViewHelper.getBaselineViewHeight();
        }

        mFrameMinDeltaX = mViewToResize.getWidth() - mFrameMinSpanX;
        mFrameMinDeltaY = mViewToResize.getHeight() - mFrameMinSpanY;

        // Only the grabbed handles stay opaque during the drag; snapToView restores all alphas to
        // 1 afterwards.
        if (anyBordersActive) {
            if (mResizeMode == 16) {
                mTopLeftHandle.setAlpha((mTopBorderActive && mLeftBorderActive) ? 1.0f : 0.0f);
                mTopRightHandle.setAlpha((mTopBorderActive && mRightBorderActive) ? 1.0f : 0.0f);
                mBottomLeftHandle.setAlpha((mBottomBorderActive && mLeftBorderActive) ? 1.0f : 0.0f);
                mBottomRightHandle.setAlpha((mBottomBorderActive && mRightBorderActive) ? 1.0f : 0.0f);
            } else {
                mLeftHandle.setAlpha(mLeftBorderActive ? 1.0f : 0.0f);
                mRightHandle.setAlpha(mRightBorderActive ? 1.0f : 0.0f);
                mTopHandle.setAlpha(mTopBorderActive ? 1.0f : 0.0f);
                mBottomHandle.setAlpha(mBottomBorderActive ? 1.0f : 0.0f);
            }

            if (mViewToResize instanceof ResizeStateChangeListener) {
                ((ResizeStateChangeListener) mViewToResize).onResizeBegin();
            }
        }
        return anyBordersActive;
    }
    /**
     * Clamps the raw drag into mDeltaX and mDeltaY. In mode 16 one axis is clamped and the other
     * is derived from the aspect ratio: a horizontal view follows Y, so with ratio 2.0 and a
     * clamped Y of 30, X is 60. The top-right and bottom-left corners move X opposite to Y for the
     * same growth, so the derived value is negated there. Other modes clamp Y both ways but bound
     * X only on the shrink side; if neither side border is active, X keeps its previous value.
     */
    public void updateDeltas(int deltaX, int deltaY, int deltaXMin, int deltaYMin, int deltaYMax) {
        if (mResizeMode == 16) {
            if (mResizeViewHelper.isHorizontalView()) {
                mDeltaY = updateDeltaY(deltaY, deltaYMax, deltaYMin);
                mDeltaX = (int) (mDeltaY * mAspectRatio);
                if ((mTopBorderActive && mRightBorderActive) ||
                        (mBottomBorderActive && mLeftBorderActive)) {
                    mDeltaX = -mDeltaX;
                }
            } else {
                int deltaXMax = (int) (deltaYMax * mAspectRatio);
                mDeltaX = updateDeltaX(deltaX, deltaXMax, deltaXMin);
                mDeltaY = (int) (mDeltaX / mAspectRatio);
                if ((mTopBorderActive && mRightBorderActive) ||
                        (mBottomBorderActive && mLeftBorderActive)) {
                    mDeltaY = -mDeltaY;
                }
            }
        } else {
            mDeltaY = updateDeltaY(deltaY, deltaYMax, deltaYMin);
            if (mLeftBorderActive) {
                mDeltaX = Math.min(deltaXMin, deltaX);
            } else if (mRightBorderActive) {
                mDeltaX = Math.max(-deltaXMin, deltaX);
            }
        }
    }

    /**
     * Used for views with a custom aspect ratio: clamps X first and derives Y from it. When X
     * stops exactly at its shrink limit while the derived Y is still short of the Y limit, Y is
     * recomputed from the raw drag within the Y bounds, then multiplied by the side sign. Finally
     * Y is mirrored for the top-right and bottom-left corners.
     */
    private void updateDeltasAspectRatioToXBounds(int deltaX, int deltaY, int deltaXMin,
                                                  int deltaYMin, int deltaYMax) {
        int deltaXMax = (int) (deltaYMax * mAspectRatio);
        mDeltaX = updateDeltaX(deltaX, deltaXMax, deltaXMin);
        mDeltaY = (int) (mDeltaX / mAspectRatio);

        int sideSign = mLeftBorderActive ? 1 : -1;

        if (((mDeltaX * sideSign) == deltaXMin)
                && ((mDeltaY * sideSign) < deltaYMin)) {
            // We took largest resize possible along X, but would like to take more. Try to increase
            // resize along Y, while taking care of the aspect ratio and bounds.
            int assumedDeltaY = (int) (mDeltaX / mAspectRatio);
            if (mTopBorderActive) {
                mDeltaY = Math.max(sideSign * assumedDeltaY, deltaY);
                mDeltaY = Math.min(deltaYMin, mDeltaY);
            } else if (mBottomBorderActive) {
                mDeltaY = Math.max(sideSign * assumedDeltaY, -deltaY);
                mDeltaY = Math.min(deltaYMin, mDeltaY);
            }
            mDeltaY *= sideSign;
        }
        if ((mTopBorderActive && mRightBorderActive) ||
                (mBottomBorderActive && mLeftBorderActive)) {
            mDeltaY = -mDeltaY;
        }
    }

    /**
     * Positive deltaX moves the left edge right (shrinks) and the right edge right (grows). So the
     * left border is clamped to [-deltaXMax, deltaXMin] and the right border to [-deltaXMin,
     * deltaXMax]. If no side border is active, the result is 0.
     */
    private int updateDeltaX(int deltaX, int deltaXMax, int deltaXMin) {
        int deltaChangeX = 0;
        if (mLeftBorderActive) {
            deltaChangeX = Math.min(deltaXMin, Math.max(-deltaXMax, deltaX));
        } else if (mRightBorderActive) {
            deltaChangeX = Math.max(-deltaXMin, Math.min(deltaXMax, deltaX));
        }
        return deltaChangeX;
    }

    /**
     * Same clamping on the vertical axis: for the top border with deltaYMin 40, a drag of 60
     * becomes 40 and a drag of -30 stays -30. For the bottom border, -60 becomes -40.
     */
    private int updateDeltaY(int deltaY, int deltaYMax, int deltaYMin) {
        int deltaChangeY = 0;
        if (mTopBorderActive) {
            deltaChangeY = Math.min(deltaYMin, Math.max(-deltaYMax, deltaY));
        } else if (mBottomBorderActive) {
            deltaChangeY = Math.max(-deltaYMin, Math.min(deltaYMax, deltaY));
        }
        return deltaChangeY;
    }
    /**
     * Packs the four active-border booleans into the helper's flag format.
     */
    public int getActiveHandleFlags() {
        return ClusterResizeViewHelper.getActiveHandleFlag(mLeftBorderActive, mTopBorderActive,
                mRightBorderActive, mBottomBorderActive);
    }
    @Override
    protected void visualizeResizeForDelta(int deltaX, int deltaY, boolean onDismiss) {
        // Runs in two passes. The first clamps against the frame's half-span limits with unlimited
        // growth and lays out the frame. The second recomputes the deltas against the helper's
        // allowed limits, and those deltas size the item itself.
        updateDeltas(deltaX, deltaY, mFrameMinDeltaX, mFrameMinDeltaY, Integer.MAX_VALUE);
        mResizeViewHelper.updateFrameLayout(mDeltaX, mDeltaY);

        if (mViewToResize instanceof ClusterCustomAspectRatio) {
            updateDeltasAspectRatioToXBounds(deltaX, deltaY,
                    mResizeViewHelper.getMinAllowedDeltaX(),
                    mResizeViewHelper.getMinAllowedDeltaY(),
                    mResizeViewHelper.getMaxAllowedDeltaY());
        } else {
            updateDeltas(deltaX, deltaY,
                    mResizeViewHelper.getMinAllowedDeltaX(),
                    mResizeViewHelper.getMinAllowedDeltaY(),
                    mResizeViewHelper.getMaxAllowedDeltaY());
        }
        DragLayer.LayoutParams lp = mResizeViewHelper.updateViewLayout(mDeltaX, mDeltaY);
        if (mResizeListener != null) {
            // The listener receives the item's new layout size, not the frame's size.
            mResizeListener.onResizeUpdate(lp.width, lp.height);
        }

        requestLayout();
    }

    @Override
    public void onTouchUp() {
        // Clears the drag deltas so the next gesture starts from zero.
        mDeltaX = 0;
        mDeltaY = 0;

        if (mViewToResize instanceof ResizeStateChangeListener) {
            ((ResizeStateChangeListener) mViewToResize).onResizeEnd();
        }

        mResizeListener.onResizeRealign();
        // Posting defers the snap until after this call returns, so it runs after onResizeRealign
        // on a later pass of the view's message queue.
        post(new Runnable() {
            @Override
            public void run() {
                snapToView(true);
            }
        });
    }

    /**
     * Fits the frame around the item plus mBackgroundPadding on every side, either at once or
     * animated.
     */
    @Override
    public void snapToView(boolean animate) {
        DragLayer.LayoutParams lp = (DragLayer.LayoutParams) getLayoutParams();

        int newWidth = mViewToResize.getWidth() + mBackgroundPadding * 2;
        int newHeight = mViewToResize.getHeight() + mBackgroundPadding * 2;

        int left = mViewToResize.getLeft() - mBackgroundPadding;
        int top = mViewToResize.getTop() - mBackgroundPadding;

        // If the frame sticks out above the drag layer (for example, top = -12), the top touch
        // band is widened by 12. If it sticks out 20 below, the bottom adjustment is -20, which
        // moves the bottom band up by 20.
        if (top < 0) {
            mTopTouchRegionAdjustment = -top;
        } else {
            mTopTouchRegionAdjustment = 0;
        }

        if (top + newHeight > mDragLayer.getHeight()) {
            mBottomTouchRegionAdjustment = -(top + newHeight - mDragLayer.getHeight());
        } else {
            mBottomTouchRegionAdjustment = 0;
        }

        mResizeListener.onResizeSnapToView();

        if (animate == false) {
            lp.width = newWidth;
            lp.height = newHeight;
            lp.x = left;
            lp.y = top;

            if (mResizeMode == 16) {
                mTopLeftHandle.setAlpha(1f);
                mTopRightHandle.setAlpha(1.0f);
                mBottomLeftHandle.setAlpha(1.0f);
                mBottomRightHandle.setAlpha(1.0f);
            } else {
                mLeftHandle.setAlpha(1f);
                mRightHandle.setAlpha(1.0f);
                mTopHandle.setAlpha(1.0f);
                mBottomHandle.setAlpha(1.0f);
            }

            requestLayout();
        } else {
            // Animates the drag-layer layout params directly; the update listener requests a
            // layout on each frame so the change is drawn.
            PropertyValuesHolder width = PropertyValuesHolder.ofInt("width", lp.width, newWidth);
            PropertyValuesHolder height = PropertyValuesHolder.ofInt("height", lp.height, newHeight);
            PropertyValuesHolder x = PropertyValuesHolder.ofInt("x", lp.x, left);
            PropertyValuesHolder y = PropertyValuesHolder.ofInt("y", lp.y, top);
            ObjectAnimator oa = LauncherAnimUtils.ofPropertyValuesHolder(lp, width, height, x, y);

            // In mode 16 these four animators fade in the four corner handles rather than the edge
            // handles.
            ObjectAnimator leftOa = LauncherAnimUtils.ofFloat(mResizeMode == 16 ? mTopLeftHandle
                    : mLeftHandle, "alpha", 1f);
            ObjectAnimator rightOa = LauncherAnimUtils
                    .ofFloat(mResizeMode == 16 ? mTopRightHandle
                            : mRightHandle, "alpha", 1f);
            ObjectAnimator topOa = LauncherAnimUtils
                    .ofFloat(mResizeMode == 16 ? mBottomLeftHandle
                            : mTopHandle, "alpha", 1f);
            ObjectAnimator bottomOa = LauncherAnimUtils
                    .ofFloat(mResizeMode == 16 ? mBottomRightHandle
                            : mBottomHandle, "alpha", 1f);

            oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    requestLayout();
                }
            });
            AnimatorSet set = LauncherAnimUtils.createAnimatorSet();
            // Mode 8 fades in only the vertical pair of animators and mode 4 only the horizontal
            // pair; every other mode, 16 included, runs all four.
            if (mResizeMode == 8) {
                set.playTogether(oa, topOa, bottomOa);
            } else if (mResizeMode == 4) {
                set.playTogether(oa, leftOa, rightOa);
            } else {
                set.playTogether(oa, leftOa, rightOa, topOa, bottomOa);
            }

            set.setDuration(SNAP_DURATION);
            set.start();
        }
    }

    /**
     * When a centered resize has no row restriction, the bias alternates on each call: mLastBias
     * starts at 0, so the first call picks TOP, the next BOTTOM, and so on. A BOTTOM bias returns
     * true and a TOP bias returns false.
     */
    public boolean isResizeFromTop() {
        if (mIsCenterResize) {

            int bias = mOrderBias;
            //If no bias is given, then we prioritize the opposite of last bias.
            if (bias == ORDER_BIAS_BOTH) {
                if (mLastBias == ORDER_BIAS_TOP) {
                    bias = ORDER_BIAS_BOTTOM;
                } else {
                    bias = ORDER_BIAS_TOP;
                }

                mLastBias = bias;
            }

            switch (bias) {
                case ORDER_BIAS_BOTTOM:
                    return true;
                case ORDER_BIAS_TOP:
                    return false;
            }
        }
        // Otherwise follow the grabbed border.
        return mTopBorderActive;
    }


    /**
     * Writes the point a quarter of the item's width from its left edge and half its height down,
     * in drag-layer coordinates, into out[0] and out[1].
     */
    public void getActiveCornerCoordinates(int[] out) {
        DragLayer.LayoutParams lp = (DragLayer.LayoutParams)mViewToResize.getLayoutParams();
        out[0] = lp.getX() +  lp.getWidth()/4;
        out[1] = lp.getY() + lp.getHeight()/2;
    }
}
