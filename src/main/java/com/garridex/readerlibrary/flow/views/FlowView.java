/*
 * Scrolling feed of tile views taken from an adapter. The tiles are laid out in columns of equal
 * width, each tile going to the column that is shortest so far. The column count is
 * arl__columnCount, or when that is 0 as many columns of at least arl__minColumnWidth as fit;
 * arl__columnGap and arl__verticalGap space them. Whenever the adapter's data changes the tiles are
 * rebuilt, reusing the old views of the same view type. A TouchDelegate set on the view sees each
 * touch event first and consumes it by returning true.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ScrollView;

import com.garridex.readerlibrary.R;

import java.util.ArrayList;

/**
 * Scrolling feed that builds its tile views from an adapter and places them with the nested
 * ColumnLayout. Any adapter data change rebuilds all children through populate. populate sorts the
 * old children by the view type recorded in mChildTypes and offers them back to getView as convert
 * views of that type. ColumnLayout measures every child to one column width and drops it into the
 * currently shortest column, storing positions that onLayout then applies. Touch events go to the
 * view's TouchDelegate first, and the event stops there when the delegate consumes it.
 */
public class FlowView extends ScrollView {

    private final ColumnLayout mContent;
    private Adapter mAdapter;
    /**
     * Holds the view type of each child of mContent, index for index; populate relies on this to
     * sort old views by type.
     */
    private final ArrayList<Integer> mChildTypes = new ArrayList<Integer>();

    /**
     * Changes and invalidations both lead to a full rebuild, since the feed keeps no per-item
     * state.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public FlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowView);
        // The minimum column width defaults to the tile width dimension, the gaps default to 0,
        // and a column count of 0 selects automatic columns.
        mContent = new ColumnLayout(context,
                a.getDimensionPixelSize(R.styleable.FlowView_arl__minColumnWidth,
                        getResources().getDimensionPixelSize(R.dimen.arl__flow_tile_width)),
                a.getDimensionPixelSize(R.styleable.FlowView_arl__columnGap, 0),
                a.getDimensionPixelSize(R.styleable.FlowView_arl__verticalGap, 0),
                a.getInt(R.styleable.FlowView_arl__columnCount, 0));
        a.recycle();
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        // Detaches from the old adapter, so its later changes no longer rebuild this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Old children are dropped before populate, so views from the previous adapter are never
        // offered as convert views to the new one.
        mContent.removeAllViews();
        mChildTypes.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        mContent.setPadding(left, top, right, bottom);
    }

    private void populate() {
        // Groups the current children by view type; populate can then hand back a view only to an
        // item of the same type.
        SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
        for (int i = 0; i < mContent.getChildCount(); i++) {
            int type = mChildTypes.get(i);
            if (scrap.get(type) == null) {
                scrap.put(type, new ArrayList<View>());
            }
            scrap.get(type).add(mContent.getChildAt(i));
        }
        mContent.removeAllViews();
        mChildTypes.clear();
        // With no adapter the feed stays empty after the clear above.
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            int type = mAdapter.getItemViewType(i);
            ArrayList<View> views = scrap.get(type);
            // Takes the last spare view of the item's type, or null when none is left, in which
            // case the adapter inflates a new one.
            View convertView = views != null && !views.isEmpty() ? views.remove(views.size() - 1) : null;
            // Whatever getView returns is added, so it can be either the reused view or a new one.
            mContent.addView(mAdapter.getView(i, convertView, mContent));
            mChildTypes.add(type);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchDelegate delegate = getTouchDelegate();
        // The delegate sees the event before the scroll view and its children; returning true
        // stops it from scrolling or reaching the tiles.
        if (delegate != null && delegate.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Places its children in the shortest of its columns, in adapter order.
     */
    private static class ColumnLayout extends ViewGroup {
        private final int mMinColumnWidth;
        private final int mColumnGap;
        private final int mVerticalGap;
        private final int mColumnCount;
        /**
         * Child positions computed in onMeasure and used by onLayout; they are rebuilt on every
         * measure pass to match the current child count.
         */
        private int[] mLefts = new int[0];
        private int[] mTops = new int[0];

        ColumnLayout(Context context, int minColumnWidth, int columnGap, int verticalGap, int columnCount) {
            super(context);
            // Clamped to at least 1, so with a non-negative gap the column count division in
            // onMeasure cannot divide by zero.
            mMinColumnWidth = Math.max(1, minColumnWidth);
            mColumnGap = columnGap;
            mVerticalGap = verticalGap;
            mColumnCount = columnCount;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int inner = width - getPaddingLeft() - getPaddingRight();
            // For example, a width of 1000 with padding of 20 on each side gives inner = 960; with
            // a minimum width of 300 and a gap of 30 this gives (960 + 30) / 330 = 3 columns, each
            // (960 - 60) / 3 = 300 wide.
            int columns = mColumnCount > 0 ? mColumnCount
                    : Math.max(1, (inner + mColumnGap) / (mMinColumnWidth + mColumnGap));
            int columnWidth = Math.max(0, (inner - mColumnGap * (columns - 1)) / columns);
            int[] heights = new int[columns];
            int count = getChildCount();
            mLefts = new int[count];
            mTops = new int[count];
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // GONE children take no column space and keep position 0, which onLayout never
                // uses.
                if (child.getVisibility() == GONE) {
                    continue;
                }
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // A fixed layout height is honoured exactly; wrap_content or match_parent
                // (negative values) leave the child free to choose its height.
                int heightSpec = lp != null && lp.height >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightSpec);
                // Picks the shortest column; the strict comparison sends ties to the leftmost
                // column, so the first row fills from left to right.
                int column = 0;
                for (int c = 1; c < columns; c++) {
                    if (heights[c] < heights[column]) {
                        column = c;
                    }
                }
                mLefts[i] = getPaddingLeft() + column * (columnWidth + mColumnGap);
                mTops[i] = getPaddingTop() + heights[column];
                // Each column height includes a trailing vertical gap, which is removed when the
                // content height is computed below.
                heights[column] += child.getMeasuredHeight() + mVerticalGap;
            }
            int contentHeight = 0;
            for (int h : heights) {
                // Empty columns count as 0 instead of minus one gap.
                contentHeight = Math.max(contentHeight, h > 0 ? h - mVerticalGap : 0);
            }
            // resolveSize lets the parent's height spec cap or override the content height, and
            // the padding is added to it.
            setMeasuredDimension(width, resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(),
                    heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Also bounded by mLefts.length, in case children were added after the last measure
            // pass and have no stored position yet.
            for (int i = 0; i < getChildCount() && i < mLefts.length; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    child.layout(mLefts[i], mTops[i], mLefts[i] + child.getMeasuredWidth(),
                            mTops[i] + child.getMeasuredHeight());
                }
            }
        }
    }
}
