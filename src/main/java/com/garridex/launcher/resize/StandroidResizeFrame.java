/*
 * The resize frame around an app widget on the standroid. Dragging one of its edges moves that
 * edge of the frame freely, within the grid and the widget's minimum span, while the widget
 * follows in whole cells: once the edge has gone two thirds of a cell further the widget grows or
 * shrinks by a cell, and the CellLayout pushes the items in the way aside, shown as temporary
 * moves. Releasing snaps the frame around the widget; resizeWidgetIfNeeded(true) commits the last
 * size and the moves, and lays the widget out at that size at once.
 */
package com.garridex.launcher.resize;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.android.launcher2.CellLayout;
import com.android.launcher2.DragLayer;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetHostView;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.tapestry.view.StandroidView;

@SuppressLint("ViewConstructor")
public class StandroidResizeFrame extends AbstractResizeFrame {

    private final LauncherAppWidgetHostView mWidgetView;
    private final CellLayout mCellLayout;
    private final int mMinSpanX;
    private final int mMinSpanY;

    // The widget's shown cell and span, and the frame's bounds, when the current touch began.
    private int mBaseCellX;
    private int mBaseCellY;
    private int mBaseSpanX;
    private int mBaseSpanY;
    private int mBaseLeft;
    private int mBaseTop;
    private int mBaseWidth;
    private int mBaseHeight;

    public StandroidResizeFrame(Context context, LauncherAppWidgetHostView widgetView, CellLayout cellLayout,
            ItemInfo itemInfo, DragLayer dragLayer, OnResizeListener listener, boolean showHandles) {
        super(context, dragLayer, listener);
        mWidgetView = widgetView;
        mCellLayout = cellLayout;
        mResizeMode = itemInfo.extractResizeMode();
        int[] minSpan = StandroidView.getMinCellSpanForItem(context, itemInfo, null);
        mMinSpanX = minSpan[0];
        mMinSpanY = minSpan[1];
        initHandles(context, showHandles, mResizeMode);
        captureBase();
    }

    private CellLayout.LayoutParams getWidgetLayoutParams() {
        return (CellLayout.LayoutParams) mWidgetView.getLayoutParams();
    }

    /** Takes the widget's shown cell and span as the start of the next drag. */
    private void captureBase() {
        CellLayout.LayoutParams lp = getWidgetLayoutParams();
        mBaseCellX = lp.useTmpCoords ? lp.tmpCellX : lp.cellX;
        mBaseCellY = lp.useTmpCoords ? lp.tmpCellY : lp.cellY;
        mBaseSpanX = lp.cellHSpan;
        mBaseSpanY = lp.cellVSpan;
    }

    @Override
    public boolean beginResizeIfPointInRegion(int x, int y) {
        boolean horizontal = (mResizeMode & 4) != 0 || mResizeMode == 16;
        boolean vertical = (mResizeMode & 8) != 0 || mResizeMode == 16;
        mLeftBorderActive = (x < mTouchTargetWidth) && horizontal;
        mRightBorderActive = (x > getWidth() - mTouchTargetWidth) && horizontal;
        mTopBorderActive = (y < mTouchTargetWidth + mTopTouchRegionAdjustment) && vertical;
        mBottomBorderActive = (y > getHeight() - mTouchTargetWidth + mBottomTouchRegionAdjustment) && vertical;
        boolean anyBordersActive = mLeftBorderActive || mRightBorderActive || mTopBorderActive
                || mBottomBorderActive;

        captureBase();
        DragLayer.LayoutParams lp = (DragLayer.LayoutParams) getLayoutParams();
        mBaseLeft = lp.x;
        mBaseTop = lp.y;
        mBaseWidth = lp.width;
        mBaseHeight = lp.height;
        mDeltaX = 0;
        mDeltaY = 0;

        if (anyBordersActive) {
            mLeftHandle.setAlpha(mLeftBorderActive ? 1.0f : DIMMED_HANDLE_ALPHA);
            mRightHandle.setAlpha(mRightBorderActive ? 1.0f : DIMMED_HANDLE_ALPHA);
            mTopHandle.setAlpha(mTopBorderActive ? 1.0f : DIMMED_HANDLE_ALPHA);
            mBottomHandle.setAlpha(mBottomBorderActive ? 1.0f : DIMMED_HANDLE_ALPHA);
        }
        return anyBordersActive;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Moves the grabbed edges by the drag, no further than the grid's edges nor closer than the
     * minimum span, then resizes the widget to match.
     */
    @Override
    protected void visualizeResizeForDelta(int deltaX, int deltaY, boolean onDismiss) {
        int pitchX = mCellLayout.getCellWidth() + mCellLayout.getWidthGap();
        int pitchY = mCellLayout.getCellHeight() + mCellLayout.getHeightGap();
        int shrinkX = (mBaseSpanX - mMinSpanX) * pitchX;
        int shrinkY = (mBaseSpanY - mMinSpanY) * pitchY;
        DragLayer.LayoutParams lp = (DragLayer.LayoutParams) getLayoutParams();

        mDeltaX = 0;
        if (mLeftBorderActive) {
            mDeltaX = clamp(deltaX, -mBaseCellX * pitchX, shrinkX);
            lp.x = mBaseLeft + mDeltaX;
            lp.width = mBaseWidth - mDeltaX;
        } else if (mRightBorderActive) {
            mDeltaX = clamp(deltaX, -shrinkX, (mCellLayout.getCountX() - mBaseCellX - mBaseSpanX) * pitchX);
            lp.width = mBaseWidth + mDeltaX;
        }
        mDeltaY = 0;
        if (mTopBorderActive) {
            mDeltaY = clamp(deltaY, -mBaseCellY * pitchY, shrinkY);
            lp.y = mBaseTop + mDeltaY;
            lp.height = mBaseHeight - mDeltaY;
        } else if (mBottomBorderActive) {
            mDeltaY = clamp(deltaY, -shrinkY, (mCellLayout.getCountY() - mBaseCellY - mBaseSpanY) * pitchY);
            lp.height = mBaseHeight + mDeltaY;
        }
        resizeWidgetIfNeeded(onDismiss);
        requestLayout();
    }

    /** Whole cells in a move: past two thirds of a cell counts as a cell. */
    private int toCells(int delta, int pitch) {
        float cells = Math.abs((float) delta / Math.max(1, pitch));
        return (int) (Math.signum(delta) * Math.floor(cells + 1 - RESIZE_THRESHOLD));
    }

    /**
     * Gives the widget the cells the edges have reached, when they differ from the ones it shows
     * and the layout can make room. With onDismiss the shown cells and the moves are committed and
     * the widget is laid out and told its new size.
     */
    public void resizeWidgetIfNeeded(boolean onDismiss) {
        int dx = toCells(mDeltaX, mCellLayout.getCellWidth() + mCellLayout.getWidthGap());
        int dy = toCells(mDeltaY, mCellLayout.getCellHeight() + mCellLayout.getHeightGap());
        int cellX = mBaseCellX;
        int cellY = mBaseCellY;
        int spanX = mBaseSpanX;
        int spanY = mBaseSpanY;
        if (mLeftBorderActive) {
            cellX += dx;
            spanX -= dx;
        } else if (mRightBorderActive) {
            spanX += dx;
        }
        if (mTopBorderActive) {
            cellY += dy;
            spanY -= dy;
        } else if (mBottomBorderActive) {
            spanY += dy;
        }

        CellLayout.LayoutParams lp = getWidgetLayoutParams();
        int shownX = lp.useTmpCoords ? lp.tmpCellX : lp.cellX;
        int shownY = lp.useTmpCoords ? lp.tmpCellY : lp.cellY;
        boolean changed = cellX != shownX || cellY != shownY || spanX != lp.cellHSpan || spanY != lp.cellVSpan;
        if (changed && mCellLayout.createAreaForResize(cellX, cellY, spanX, spanY, mWidgetView, onDismiss)) {
            shownX = cellX;
            shownY = cellY;
        } else if (onDismiss) {
            // Keep what is shown, which already had room.
            mCellLayout.createAreaForResize(shownX, shownY, lp.cellHSpan, lp.cellVSpan, mWidgetView, true);
        }

        if (onDismiss) {
            Rect r = new Rect();
            mCellLayout.cellToRect(lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, r);
            mWidgetView.measure(View.MeasureSpec.makeMeasureSpec(r.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(r.height(), View.MeasureSpec.EXACTLY));
            mWidgetView.layout(r.left, r.top, r.right, r.bottom);
            int[] span = WidgetController.getWidgetPixelSpanFromLayoutSize(mLauncher, r.width(), r.height());
            WidgetController.updateWidgetSizeRangesFromPixels(mWidgetView, span[0], span[1]);
        }
    }

    @Override
    public void onTouchUp() {
        captureBase();
        mDeltaX = 0;
        mDeltaY = 0;
        mResizeListener.onResizeRealign();
        post(new Runnable() {
            @Override
            public void run() {
                snapToView(true);
            }
        });
    }

    /** Fits the frame around the widget's shown cells plus mBackgroundPadding on every side. */
    @Override
    public void snapToView(boolean animate) {
        final DragLayer.LayoutParams lp = (DragLayer.LayoutParams) getLayoutParams();
        CellLayout.LayoutParams widgetLp = getWidgetLayoutParams();
        Rect cells = new Rect();
        mCellLayout.cellToRect(widgetLp.useTmpCoords ? widgetLp.tmpCellX : widgetLp.cellX,
                widgetLp.useTmpCoords ? widgetLp.tmpCellY : widgetLp.cellY,
                widgetLp.cellHSpan, widgetLp.cellVSpan, cells);
        int[] origin = new int[2];
        mDragLayer.getLocationInDragLayer(mCellLayout, origin);

        final int left = origin[0] + cells.left - mBackgroundPadding;
        final int top = origin[1] + cells.top - mBackgroundPadding;
        final int width = cells.width() + mBackgroundPadding * 2;
        final int height = cells.height() + mBackgroundPadding * 2;

        mTopTouchRegionAdjustment = top < 0 ? -top : 0;
        mBottomTouchRegionAdjustment = top + height > mDragLayer.getHeight()
                ? -(top + height - mDragLayer.getHeight()) : 0;

        mResizeListener.onResizeSnapToView();
        mLeftHandle.setAlpha(1.0f);
        mRightHandle.setAlpha(1.0f);
        mTopHandle.setAlpha(1.0f);
        mBottomHandle.setAlpha(1.0f);

        if (!animate) {
            lp.x = left;
            lp.y = top;
            lp.width = width;
            lp.height = height;
            requestLayout();
            return;
        }
        final int fromX = lp.x;
        final int fromY = lp.y;
        final int fromWidth = lp.width;
        final int fromHeight = lp.height;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                lp.x = fromX + Math.round((left - fromX) * f);
                lp.y = fromY + Math.round((top - fromY) * f);
                lp.width = fromWidth + Math.round((width - fromWidth) * f);
                lp.height = fromHeight + Math.round((height - fromHeight) * f);
                requestLayout();
            }
        });
        animator.setDuration(SNAP_DURATION);
        animator.start();
    }
}
