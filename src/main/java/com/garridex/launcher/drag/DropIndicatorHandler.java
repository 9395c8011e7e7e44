/*
 * Draws overlay views (a dark tint and a lock icon) in the drag layer on top of a hover view while
 * a drag is in progress. It draws them in the order they were added, and only when its alarm
 * listener fires while none are shown. Each handler that has overlays showing sits in a static
 * list of weak references. The shared scroll listener walks that list to keep every overlay lined
 * up with its hover view, and drops entries whose handler has been collected. setHoverView must be
 * called before the alarm fires, or nothing is drawn. removeAllIndicators detaches the overlays
 * and takes the handler off the shared list.
 */
package com.garridex.launcher.drag;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.launcher2.Alarm;
import com.android.launcher2.DragLayer;
import com.android.launcher2.OnAlarmListener;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.animation.AnimationUtils;
import com.garridex.launcher.tapestry.view.DynamicScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DropIndicatorHandler {
    private static final int DRAG_LOCK_INDICATOR_DURATION = 150;
    private static final float TINT_OVERLAY_ALPHA = 0.5f;
    private static final int TINT_OVERLAY_COLOR = 0xFF000000;
    /**
     * Holds weak references, so a handler that is referenced nowhere else can still be collected
     * while it has overlays showing. addIndicator adds entries and removeAllIndicators removes
     * them; the scroll listener prunes cleared ones.
     */
    private static List<WeakReference<DropIndicatorHandler>> sActiveIndicators = new ArrayList<WeakReference<DropIndicatorHandler>>();
    /**
     * Keeps the active indicators positioned over their hover views when the
     * view scrolls.
     */
    public static DynamicScrollView.ScrollChangeListener sScrollListener = new DynamicScrollView.ScrollChangeListener() {

        @Override
        public void setVisibleWidth(int width) {
        }

        @Override
        public void onScrollChange(int x, int y, int prevX, int prevY) {
            // Uses an explicit iterator so that cleared references can be removed during the walk
            // without a ConcurrentModificationException.
            Iterator<WeakReference<DropIndicatorHandler>> iter = sActiveIndicators.iterator();
            while (iter.hasNext()) {
                WeakReference<DropIndicatorHandler> ref = iter.next();
                DropIndicatorHandler indicator = ref.get();
                if (indicator == null) {
                    iter.remove();
                } else {
                    indicator.updateIndicatorLocations();
                }
            }
        }
    };
    /**
     * Duplicates are kept, so adding TINT twice draws two tint overlays. Later entries are also
     * drawn above earlier ones, because addIndicator inserts each new view at the drag view's
     * current index.
     */
    private List<DropIndicator> mOrderedIndicators = new LinkedList<DropIndicatorHandler.DropIndicator>();
    private Launcher mLauncher;
    private List<View> mCurrentIndicatorViews;
    private View mHoverView;
    private boolean mUseFullScreenWidth;
    private OnAlarmListener mIndicatorAlarmListener = new OnAlarmListener() {
        @Override
        public void onAlarm(Alarm alarm) {
            // Applies only when nothing is shown, so a repeated alarm never stacks a second set of
            // overlays on the first.
            if (mCurrentIndicatorViews.size() == 0) {
                applyIndicators();
            }
        }
    };

    public DropIndicatorHandler(Launcher launcher) {
        mLauncher = launcher;
        mCurrentIndicatorViews = new ArrayList<View>();
    }

    public void setHoverView(View hoverView) {
        mHoverView = hoverView;
    }

    public void setUseFullScreenWidth(boolean useFullScreenWidth) {
        mUseFullScreenWidth = useFullScreenWidth;
    }

    private int getOverlayViewWidth() {
        // The hover-view branch needs mHoverView to be set; both callers check it before building
        // an overlay.
        return mUseFullScreenWidth ? mLauncher.getWall().getMeasuredWidth() : mHoverView.getMeasuredWidth();
    }

    private int getOverlayViewHeight() {
        return mHoverView.getMeasuredHeight();
    }

    public OnAlarmListener getIndicatorAlarmListener() {
        return mIndicatorAlarmListener;
    }

    /**
     * Adds an indicator; indicators are shown in the order they were added.
     * @param indicator
     */
    public void addOrderedIndicator(DropIndicator indicator) {
        mOrderedIndicators.add(indicator);
    }

    /**
     * Shows the indicators in the order they were added.
     */
    private void applyIndicators() {
        for (DropIndicator indicator : mOrderedIndicators) {
            switch (indicator) {
                case TINT:
                    showBackgroundTint();
                    break;
                case LOCK_ICON:
                    showDragLockIndicator();
                    break;
            }
        }
    }

    /**
     * The height goes from 0 to the icon's intrinsic height plus the top margin over
     * DRAG_LOCK_INDICATOR_DURATION. For example, a 48px icon with an 8px margin produces values 0
     * to 56 for the update listener built for this overlay.
     */
    private void showDragLockIndicator() {
        if (mHoverView != null) {
            Drawable d = mLauncher.getResources().getDrawable(R.drawable.ic_drag_lock_state);
            View dragLockIndicator = createIndicatorViewForDrawable(d);
            addIndicator(dragLockIndicator);
            int topMargin = mLauncher.getResources().getDimensionPixelSize(R.dimen.drag_lock_margin_top);
            ValueAnimator heightAnimator = ValueAnimator.ofInt(0, d.getIntrinsicHeight() + topMargin);
            heightAnimator.addUpdateListener(AnimationUtils.createHeightAnimationUpdateListener(dragLockIndicator));
            heightAnimator.setDuration(DRAG_LOCK_INDICATOR_DURATION);
            heightAnimator.start();
        }
    }

    /**
     * Wraps the drawable in a LinearLayout as wide as the overlay width, with bottom and
     * center-horizontal gravity. The icon therefore sits centered along the bottom edge, and the
     * layout starts at the hover view's position in the drag layer.
     */
    private View createIndicatorViewForDrawable(Drawable drawable) {
        LinearLayout overlay = new LinearLayout(mLauncher);
        overlay.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ImageView indicatorImage = new ImageView(mLauncher);
        indicatorImage.setBackground(drawable);
        indicatorImage.setLayoutParams(new ViewGroup.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        overlay.addView(indicatorImage);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getOverlayViewWidth(), drawable.getIntrinsicHeight());
        overlay.setLayoutParams(params);
        setIndicatorLocation(overlay);
        return overlay;
    }

    private void showBackgroundTint() {
        if (mHoverView != null) {
            View tintOverlay = createTintOverlayForView();
            addIndicator(tintOverlay);
        }
    }

    /**
     * Covers the hover view's measured height at overlay width, in black at half alpha.
     */
    private View createTintOverlayForView() {
        LinearLayout overlay = new LinearLayout(mLauncher);
        overlay.setBackgroundColor(TINT_OVERLAY_COLOR);
        overlay.setAlpha(TINT_OVERLAY_ALPHA);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(getOverlayViewWidth(), getOverlayViewHeight());
        overlay.setLayoutParams(params);
        setIndicatorLocation(overlay);
        return overlay;
    }

    private void addIndicator(View indicator) {
        if (indicator != null) {
            // When a drag view exists, the overlay is inserted at its index, which pushes the drag
            // view above it so the dragged item stays on top. With no drag view, the overlay is
            // appended to the top of the layer.
            DragLayer dragLayer = mLauncher.getDragLayer();
            View dragView = mLauncher.getDragController().getDragView();
            if (dragView != null) {
                dragLayer.addView(indicator, dragLayer.indexOfChild(dragView));
            }
            else {
                dragLayer.addView(indicator);
            }
            mCurrentIndicatorViews.add(indicator);
            // The check keeps one weak reference per handler even when several overlays are added.
            if (!isActive()) {
                sActiveIndicators.add(new WeakReference<DropIndicatorHandler>(this));
            }
        }
    }

    // The active list holds weak references, so it is searched by referent.
    private boolean isActive() {
        for (WeakReference<DropIndicatorHandler> ref : sActiveIndicators) {
            if (ref.get() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * When no overlays are shown, this only removes the handler's own entry from the shared list.
     */
    public void removeAllIndicators() {
        for (View v: mCurrentIndicatorViews) {
            mLauncher.getDragLayer().removeView(v);
        }
        mCurrentIndicatorViews.clear();
        Iterator<WeakReference<DropIndicatorHandler>> iter = sActiveIndicators.iterator();
        while (iter.hasNext()) {
            if (iter.next().get() == this) {
                iter.remove();
            }
        }
    }

    /**
     * Called from the shared scroll listener for each live handler.
     */
    private void updateIndicatorLocations() {
        for(View v : mCurrentIndicatorViews) {
            setIndicatorLocation(v);
        }
    }

    private void setIndicatorLocation(View indicator) {
        int[] coord = new int[2];
        mLauncher.getDragLayer().getLocationInDragLayer(mHoverView, coord);
        // In full-width mode x is clamped at 0, so the wide overlay never starts left of the drag
        // layer. For example, a hover view at x = -30 gives an overlay at x = 0.
        indicator.setX(mUseFullScreenWidth ? Math.max(0, coord[0]) : coord[0]);
        indicator.setY(coord[1]);
    }

    public static enum DropIndicator {
        TINT,
        LOCK_ICON
    }
}
