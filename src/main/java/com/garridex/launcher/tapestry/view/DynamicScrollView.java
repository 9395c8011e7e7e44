/*
 * The horizontal scroll view of the wall. It takes over the touch handling of HorizontalScrollView:
 * a drag starts once determineScrollingStart sees the touch pass the slop (subclasses can scale the
 * slop), and releasing it either snaps to a page or flings. Pages are split by partitions, the
 * scroll positions where pages 1..n begin (page 0 begins at 0). Every page but the last is snapped
 * to; the last page scrolls freely up to the end. Animated scrolls (page changes, velocity scrolls
 * at a speed in pixels per millisecond, flings) run an OverScroller stepped on each frame, and the
 * ScrollEndListener given to a velocity scroll runs when it ends or is stopped. Scroll changes and
 * the visible width go to one ScrollChangeListener, page changes to one PageChangedListener.
 */
package com.garridex.launcher.tapestry.view;

import android.animation.TimeAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.garridex.launcher.R;

public class DynamicScrollView extends HorizontalScrollView {

    public interface ScrollChangeListener {
        void onScrollChange(int x, int y, int oldx, int oldy);

        void setVisibleWidth(int width);
    }

    public interface ScrollEndListener {
        void onScrollEnd();
    }

    public interface PageChangedListener {
        void onPageChanged(int oldPage, int newPage);
    }

    private static final int PAGE_SNAP_DURATION = 400;

    protected boolean mIsBeingDragged;
    protected boolean mAllowLongPress = true;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /** Default speed of a velocity scroll, in pixels per millisecond. */
    private final int mDefaultSpeed;
    private float mLastMotionX;
    private long mLastDownTime = -1;
    private VelocityTracker mVelocityTracker;

    private final OverScroller mScroller;
    private final TimeAnimator mTicker = new TimeAnimator();
    private boolean mScrolling;
    /** Set for a free fling, which may end inside the snapped pages and then snaps. */
    private boolean mSettleWhenDone;
    private ScrollEndListener mScrollEndListener;

    private int[] mPartitions = new int[0];
    private int mCurrentPage;

    private ScrollChangeListener mScrollChangeListener;
    private PageChangedListener mPageChangedListener;

    public DynamicScrollView(Context context) {
        this(context, null);
    }

    public DynamicScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public DynamicScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
        mDefaultSpeed = Math.max(1, getResources().getInteger(R.integer.scroll_velocity));
        mScroller = new OverScroller(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        mTicker.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                stepScroll();
            }
        });
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener) {
        mScrollChangeListener = listener;
    }

    public void setPageChangedListener(PageChangedListener listener) {
        mPageChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangeListener != null) {
            mScrollChangeListener.onScrollChange(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScrollChangeListener != null) {
            mScrollChangeListener.setVisibleWidth(w);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCurrentScroll();
        super.onDetachedFromWindow();
    }

    // ====== touch ======

    public int getTouchSlop() {
        return mTouchSlop;
    }

    public boolean allowLongPress() {
        return mAllowLongPress;
    }

    private void onTouchDown(MotionEvent ev) {
        if (ev.getDownTime() == mLastDownTime) {
            // The same down, seen by onInterceptTouchEvent and then onTouchEvent.
            return;
        }
        mLastDownTime = ev.getDownTime();
        mLastMotionX = ev.getX();
        // A touch that catches a running scroll takes it over at once.
        mIsBeingDragged = mScrolling;
        mAllowLongPress = !mScrolling;
        stopCurrentScroll();
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
    }

    private void trackMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                trackMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackMovement(ev);
                if (!mIsBeingDragged) {
                    determineScrollingStart(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouchDown(ev);
        }
        trackMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    determineScrollingStart(ev);
                }
                if (mIsBeingDragged) {
                    int dx = (int) (mLastMotionX - ev.getX());
                    if (dx != 0) {
                        scrollBy(dx, 0);
                        mLastMotionX -= dx;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    settle((int) mVelocityTracker.getXVelocity());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    settle(0);
                }
                endTouch();
                break;
        }
        return true;
    }

    protected void determineScrollingStart(MotionEvent ev) {
        determineScrollingStart(ev, 1.0f);
    }

    /**
     * Starts the drag once the touch has moved further than the slop times touchSlopScale from
     * where it went down; long presses are cancelled then.
     */
    protected void determineScrollingStart(MotionEvent ev, float touchSlopScale) {
        float x = ev.getX();
        if (Math.abs(x - mLastMotionX) > mTouchSlop * touchSlopScale) {
            mIsBeingDragged = true;
            mLastMotionX = x;
            cancelLongPress();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * After a release: inside the snapped pages the nearest page, or the next one in the fling's
     * direction, is scrolled to; on the last page a fast release flings.
     */
    private void settle(int velocityX) {
        int x = getScrollX();
        int page = pageAt(x);
        if (page < mPartitions.length) {
            int target = page;
            if (Math.abs(velocityX) > mMinFlingVelocity) {
                target = velocityX < 0 ? page + 1 : page;
            } else if (x - pageStart(page) > (pageStart(page + 1) - pageStart(page)) / 2) {
                target = page + 1;
            }
            goToPage(target, PAGE_SNAP_DURATION);
        } else if (Math.abs(velocityX) > mMinFlingVelocity) {
            mScroller.fling(x, 0, -velocityX, 0, 0, getMaxScroll(), 0, 0);
            mSettleWhenDone = true;
            startTicker(null);
        } else {
            setCurrentPage(page);
        }
    }

    // ====== animated scrolls ======

    private void startScroll(int dx, int duration, ScrollEndListener listener) {
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        startTicker(listener);
    }

    private void startTicker(ScrollEndListener listener) {
        mScrollEndListener = listener;
        mScrolling = true;
        if (!mTicker.isStarted()) {
            mTicker.start();
        }
    }

    private void stepScroll() {
        if (!mScrolling) {
            mTicker.cancel();
            return;
        }
        boolean running = mScroller.computeScrollOffset();
        if (running) {
            // Listeners told of this scroll may stop it.
            scrollTo(mScroller.getCurrX(), 0);
        }
        if (mScrolling && (!running || mScroller.isFinished())) {
            finishScroll(true);
        }
    }

    private void finishScroll(boolean settle) {
        mScrolling = false;
        mTicker.cancel();
        ScrollEndListener listener = mScrollEndListener;
        mScrollEndListener = null;
        if (settle && mSettleWhenDone) {
            mSettleWhenDone = false;
            settle(0);
        } else {
            mSettleWhenDone = false;
            int x = getScrollX();
            if (x < getPageMinScroll() || x > getPageMaxScroll()) {
                setCurrentPage(pageAt(x));
            }
        }
        if (listener != null) {
            listener.onScrollEnd();
        }
    }

    /** Ends the running scroll where it is; its end listener still runs. */
    public void stopCurrentScroll() {
        if (mScrolling) {
            mScroller.abortAnimation();
            finishScroll(false);
        }
    }

    public void velocityScrollTo(int x) {
        velocityScrollTo(x, null, mDefaultSpeed);
    }

    public void velocityScrollTo(int x, ScrollEndListener listener) {
        velocityScrollTo(x, listener, mDefaultSpeed);
    }

    /** Scrolls to x at speed pixels per millisecond, then runs listener. */
    public void velocityScrollTo(int x, ScrollEndListener listener, int speed) {
        stopCurrentScroll();
        int dx = Math.max(0, Math.min(x, getMaxScroll())) - getScrollX();
        if (dx == 0) {
            if (listener != null) {
                listener.onScrollEnd();
            }
            return;
        }
        startScroll(dx, Math.max(1, Math.abs(dx) / Math.max(1, speed)), listener);
    }

    public void velocityScrollToEnd() {
        velocityScrollTo(getMaxScroll());
    }

    public void velocityScrollToEnd(ScrollEndListener listener, int speed) {
        velocityScrollTo(getMaxScroll(), listener, speed);
    }

    public void smoothScrollToEnd() {
        stopCurrentScroll();
        startScroll(getMaxScroll() - getScrollX(), PAGE_SNAP_DURATION, null);
    }

    public int getMaxScroll() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    // ====== pages ======

    /**
     * pageStarts are the scroll positions where pages 1..n begin; none leaves a single page. With
     * notify the page listener hears of the page index being cut to the new page count.
     */
    public void setPartitions(boolean notify, int... pageStarts) {
        mPartitions = pageStarts.clone();
        int page = Math.min(mCurrentPage, mPartitions.length);
        if (notify) {
            setCurrentPage(page);
        } else {
            mCurrentPage = page;
        }
    }

    public boolean isPartitionsEmpty() {
        return mPartitions.length == 0;
    }

    /** Throws ArrayIndexOutOfBoundsException for a page the partitions do not have. */
    private int pageStart(int page) {
        return page == 0 ? 0 : mPartitions[page - 1];
    }

    private int pageAt(int scrollX) {
        int page = 0;
        while (page < mPartitions.length && mPartitions[page] <= scrollX) {
            page++;
        }
        return page;
    }

    private void setCurrentPage(int page) {
        if (page != mCurrentPage) {
            int oldPage = mCurrentPage;
            mCurrentPage = page;
            if (mPageChangedListener != null) {
                mPageChangedListener.onPageChanged(oldPage, page);
            }
        }
    }

    public int getPageMinScroll() {
        return Math.min(pageStart(mCurrentPage), getMaxScroll());
    }

    public int getPageMaxScroll() {
        return mCurrentPage < mPartitions.length
                ? Math.min(pageStart(mCurrentPage + 1), getMaxScroll()) : getMaxScroll();
    }

    /** Makes page the current one without scrolling. */
    public void setPage(int page) {
        pageStart(page);
        setCurrentPage(page);
    }

    public void goToPage(int page, boolean animate) {
        goToPage(page, animate ? PAGE_SNAP_DURATION : 0);
    }

    /** Scrolls to the start of page over duration milliseconds (0: at once). */
    public void goToPage(int page, int duration) {
        int target = Math.min(pageStart(page), getMaxScroll());
        stopCurrentScroll();
        setCurrentPage(page);
        if (duration > 0 && target != getScrollX()) {
            startScroll(target - getScrollX(), duration, null);
        } else {
            scrollTo(target, 0);
        }
    }
}
