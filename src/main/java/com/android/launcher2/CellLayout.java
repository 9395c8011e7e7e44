/*
 * A grid of equal cells (the app bars and the standroid). Its item views live in one child, a
 * ShortcutAndWidgetContainer, each placed over the cell and span of its CellLayout.LayoutParams.
 * The grid tracks which cells are taken, finds nearest and vacant areas, draws drop outlines and
 * animates children to new cells. For drops and resizes on the standroid it makes room by pushing
 * the items in the way to the nearest free cells: shown as temporary moves (tmpCellX/tmpCellY)
 * while dragging, committed and saved on drop. Cell size and gaps come from the CellLayout
 * attributes; without a cell size the cells stretch to fill the view, and without a gap the spare
 * room is shared out as gaps (at most maxGap).
 */
package com.android.launcher2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.launcher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CellLayout extends ViewGroup {

    /** createArea modes: show moves while dragging, commit them on a drop, or only test. */
    public static final int MODE_DRAG_OVER = 0;
    public static final int MODE_ON_DROP = 1;
    public static final int MODE_ON_DROP_EXTERNAL = 2;
    public static final int MODE_ACCEPT_DROP = 3;

    private static final int REORDER_DURATION = 150;

    private final int mCellWidth;
    private final int mCellHeight;
    private final int mOriginalWidthGap;
    private final int mOriginalHeightGap;
    private final int mMaxGap;
    private int mActualCellWidth;
    private int mActualCellHeight;
    private int mWidthGap;
    private int mHeightGap;

    private int mCountX;
    private int mCountY;
    private boolean[][] mOccupied = new boolean[0][0];

    private boolean mIsHotseat;
    private boolean mShowHotseatText;

    private final ShortcutAndWidgetContainer mShortcutsAndWidgets;

    private final List<Bitmap> mOutlines = new ArrayList<Bitmap>();
    private final List<Rect> mOutlineRects = new ArrayList<Rect>();
    private final Paint mOutlinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
        mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 0);
        mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 0);
        mOriginalWidthGap = a.getDimensionPixelSize(R.styleable.CellLayout_widthGap, -1);
        mOriginalHeightGap = a.getDimensionPixelSize(R.styleable.CellLayout_heightGap, -1);
        mMaxGap = a.getDimensionPixelSize(R.styleable.CellLayout_maxGap, Integer.MAX_VALUE);
        a.recycle();
        mActualCellWidth = mCellWidth;
        mActualCellHeight = mCellHeight;
        mWidthGap = Math.max(0, mOriginalWidthGap);
        mHeightGap = Math.max(0, mOriginalHeightGap);

        setWillNotDraw(false);
        mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context, this);
        addView(mShortcutsAndWidgets);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        /** The cell shown while a reorder is previewed, used when useTmpCoords is set. */
        public int tmpCellX;
        public int tmpCellY;
        public boolean useTmpCoords;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        /** Set by onDropChild; the next layout tells the wallpaper where the item landed. */
        boolean dropped;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        int displayedCellX() {
            return useTmpCoords ? tmpCellX : cellX;
        }

        int displayedCellY() {
            return useTmpCoords ? tmpCellY : cellY;
        }
    }

    // ====== grid ======

    public void setGridSize(int x, int y) {
        mCountX = x;
        mCountY = y;
        mOccupied = occupiedFromChildren(null);
        requestLayout();
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    public int getCellWidth() {
        return mActualCellWidth;
    }

    public int getCellHeight() {
        return mActualCellHeight;
    }

    public int getWidthGap() {
        return mWidthGap;
    }

    public int getHeightGap() {
        return mHeightGap;
    }

    public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
        return mShortcutsAndWidgets;
    }

    /** Cells outside the grid count as occupied. */
    public boolean isOccupied(int x, int y) {
        return x < 0 || y < 0 || x >= mCountX || y >= mCountY || mOccupied[x][y];
    }

    /** Whether any cell of the area inside the grid is taken by a child other than ignoreView. */
    public boolean isLocationOccupied(int x, int y, int spanX, int spanY, View ignoreView) {
        boolean[][] grid = ignoreView != null && ignoreView.getParent() == mShortcutsAndWidgets
                ? occupiedFromChildren(ignoreView) : mOccupied;
        for (int i = Math.max(0, x); i < x + spanX && i < mCountX; i++) {
            for (int j = Math.max(0, y); j < y + spanY && j < mCountY; j++) {
                if (grid[i][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The child whose committed area covers the cell, or null. */
    public View getChildAt(int x, int y) {
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /** Searches column by column, top to bottom, for the first free cell. */
    public boolean getFirstVacantCellInColumns(int[] vacant) {
        for (int x = 0; x < mCountX; x++) {
            for (int y = 0; y < mCountY; y++) {
                if (!mOccupied[x][y]) {
                    vacant[0] = x;
                    vacant[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches row by row, left to right, for the first free spanX x spanY area of an
     * occupied[x][y] grid; its top-left cell goes into vacant.
     */
    public static boolean findVacantCell(int[] vacant, int spanX, int spanY, int xCount, int yCount,
            boolean[][] occupied) {
        for (int y = 0; y + spanY <= yCount; y++) {
            for (int x = 0; x + spanX <= xCount; x++) {
                if (isVacant(occupied, x, y, spanX, spanY)) {
                    vacant[0] = x;
                    vacant[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isVacant(boolean[][] occupied, int x, int y, int spanX, int spanY) {
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                if (occupied[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    private void mark(boolean[][] grid, int x, int y, int spanX, int spanY, boolean value) {
        for (int i = Math.max(0, x); i < x + spanX && i < mCountX; i++) {
            for (int j = Math.max(0, y); j < y + spanY && j < mCountY; j++) {
                grid[i][j] = value;
            }
        }
    }

    /** The cells the children take at their committed places, leaving out ignore. */
    private boolean[][] occupiedFromChildren(View ignore) {
        boolean[][] grid = new boolean[mCountX][mCountY];
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            if (child != ignore) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                mark(grid, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, true);
            }
        }
        return grid;
    }

    // ====== children ======

    /**
     * Adds the child at its cell; false, and nothing added, when the cell lies outside the grid.
     */
    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams params,
            boolean markCells) {
        if (params.cellX < 0 || params.cellY < 0 || params.cellX >= mCountX || params.cellY >= mCountY) {
            return false;
        }
        if (child.getParent() == mShortcutsAndWidgets) {
            removeView(child);
        } else if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        params.useTmpCoords = false;
        child.setId(childId);
        applyHotseatStyle(child);
        mShortcutsAndWidgets.addView(child, index, params);
        if (markCells) {
            mark(mOccupied, params.cellX, params.cellY, params.cellHSpan, params.cellVSpan, true);
        }
        return true;
    }

    @Override
    public void removeView(View view) {
        if (view.getParent() == mShortcutsAndWidgets) {
            mShortcutsAndWidgets.removeView(view);
            mOccupied = occupiedFromChildren(null);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeAllViews() {
        mShortcutsAndWidgets.removeAllViews();
        mOccupied = new boolean[mCountX][mCountY];
    }

    /** Marks a child that was just dropped here. */
    public void onDropChild(View child) {
        if (child != null && child.getLayoutParams() instanceof LayoutParams) {
            ((LayoutParams) child.getLayoutParams()).dropped = true;
            child.requestLayout();
        }
    }

    public void setIsHotseat(boolean isHotseat) {
        mIsHotseat = isHotseat;
        applyHotseatStyleToChildren();
    }

    public void showHotseatText(boolean show) {
        mShowHotseatText = show;
        applyHotseatStyleToChildren();
    }

    private void applyHotseatStyleToChildren() {
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            applyHotseatStyle(mShortcutsAndWidgets.getChildAt(i));
        }
    }

    /** Hotseat icons are scaled down and show their labels only when showHotseatText is set. */
    private void applyHotseatStyle(View child) {
        float scale = mIsHotseat
                ? getResources().getInteger(R.integer.hotseat_item_scale_percentage) / 100f : 1f;
        child.setScaleX(scale);
        child.setScaleY(scale);
        if (child instanceof BubbleTextView) {
            ((BubbleTextView) child).setTextVisible(!mIsHotseat || mShowHotseatText);
        }
    }

    /**
     * Moves the child to the cell, sliding it there from where it is shown now. A permanent move
     * changes its cell, otherwise only its temporary cell. adjustOccupied moves its marks in the
     * occupied grid. False when the child is not in this layout.
     */
    public boolean animateChildToPosition(View child, int cellX, int cellY, int duration, int delay,
            boolean permanent, boolean adjustOccupied) {
        if (child == null || child.getParent() != mShortcutsAndWidgets) {
            return false;
        }
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (adjustOccupied) {
            mark(mOccupied, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, false);
            mark(mOccupied, cellX, cellY, lp.cellHSpan, lp.cellVSpan, true);
        }
        Rect from = new Rect();
        Rect to = new Rect();
        cellToRect(lp.displayedCellX(), lp.displayedCellY(), lp.cellHSpan, lp.cellVSpan, from);
        cellToRect(cellX, cellY, lp.cellHSpan, lp.cellVSpan, to);
        if (permanent) {
            lp.cellX = cellX;
            lp.cellY = cellY;
            lp.useTmpCoords = false;
        } else {
            lp.tmpCellX = cellX;
            lp.tmpCellY = cellY;
            lp.useTmpCoords = true;
        }
        child.animate().cancel();
        if (child.isLaidOut() && duration > 0) {
            child.setTranslationX(child.getTranslationX() + from.left - to.left);
            child.setTranslationY(child.getTranslationY() + from.top - to.top);
            child.animate().translationX(0).translationY(0).setDuration(duration)
                    .setStartDelay(delay).start();
        } else {
            child.setTranslationX(0);
            child.setTranslationY(0);
        }
        child.requestLayout();
        return true;
    }

    // ====== geometry ======

    /** The pixel rectangle of a cell area, in this view's coordinates. */
    public void cellToRect(int cellX, int cellY, int spanX, int spanY, Rect r) {
        int left = getPaddingLeft() + cellX * (mActualCellWidth + mWidthGap);
        int top = getPaddingTop() + cellY * (mActualCellHeight + mHeightGap);
        r.set(left, top, left + spanX * mActualCellWidth + (spanX - 1) * mWidthGap,
                top + spanY * mActualCellHeight + (spanY - 1) * mHeightGap);
    }

    /**
     * The top-left cell of the spanX x spanY area, inside the grid, whose center is nearest the
     * pixel, whether or not its cells are free.
     */
    public int[] findNearestArea(int pixelX, int pixelY, int spanX, int spanY, int[] result) {
        if (result == null) {
            result = new int[2];
        }
        result[0] = nearestCell(pixelX - getPaddingLeft(), spanX, mActualCellWidth, mWidthGap, mCountX);
        result[1] = nearestCell(pixelY - getPaddingTop(), spanY, mActualCellHeight, mHeightGap, mCountY);
        return result;
    }

    private static int nearestCell(int pixel, int span, int cell, int gap, int count) {
        float areaSize = span * cell + (span - 1) * gap;
        int nearest = Math.round((pixel - areaSize / 2) / Math.max(1, cell + gap));
        return Math.max(0, Math.min(count - span, nearest));
    }

    /** The free area of the grid whose center is nearest the pixel; false if there is none. */
    private boolean findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY,
            boolean[][] occupied, int[] result) {
        double best = Double.MAX_VALUE;
        Rect r = new Rect();
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isVacant(occupied, x, y, spanX, spanY)) {
                    cellToRect(x, y, spanX, spanY, r);
                    double distance = Math.hypot(r.centerX() - pixelX, r.centerY() - pixelY);
                    if (distance < best) {
                        best = distance;
                        result[0] = x;
                        result[1] = y;
                    }
                }
            }
        }
        return best < Double.MAX_VALUE;
    }

    // ====== making room ======

    /**
     * Finds room for a spanX x spanY item near the pixel, shrinking it toward the minimum span
     * when needed. The area nearest the pixel is freed by pushing the items on it to the nearest
     * free cells; failing that, the nearest free area is used. Mode MODE_DRAG_OVER shows the
     * pushes as temporary moves, MODE_ON_DROP and MODE_ON_DROP_EXTERNAL commit and save them, and
     * MODE_ACCEPT_DROP only tests. result gets the top-left cell and resultSpan the span, both -1
     * when nothing fits. dragView, when a child, is left out.
     */
    public int[] createArea(int pixelX, int pixelY, int minSpanX, int minSpanY, int spanX, int spanY,
            View dragView, int[] result, int[] resultSpan, int mode) {
        if (result == null) {
            result = new int[2];
        }
        HashMap<View, int[]> moves = new HashMap<View, int[]>();
        int sx = spanX;
        int sy = spanY;
        boolean found;
        while (true) {
            findNearestArea(pixelX, pixelY, sx, sy, result);
            found = sx <= mCountX && sy <= mCountY
                    && placeWithPush(result[0], result[1], sx, sy, dragView, moves);
            if (!found) {
                moves.clear();
                found = findNearestVacantArea(pixelX, pixelY, sx, sy, occupiedFromChildren(dragView), result);
            }
            if (found || (sx <= minSpanX && sy <= minSpanY)) {
                break;
            }
            if (sx > minSpanX && (sx >= sy || sy <= minSpanY)) {
                sx--;
            } else {
                sy--;
            }
        }
        if (!found) {
            result[0] = -1;
            result[1] = -1;
        }
        if (resultSpan != null) {
            resultSpan[0] = found ? sx : -1;
            resultSpan[1] = found ? sy : -1;
        }
        if (mode == MODE_DRAG_OVER) {
            applyMoves(moves, dragView, false);
        } else if (mode == MODE_ON_DROP || mode == MODE_ON_DROP_EXTERNAL) {
            applyMoves(found ? moves : new HashMap<View, int[]>(), dragView, found);
        }
        return result;
    }

    /**
     * Places the child view over the area, pushing the items in the way, for a resize. The move is
     * temporary unless commit is set. False, with nothing changed, when the area leaves the grid
     * or the pushed items find no room.
     */
    public boolean createAreaForResize(int cellX, int cellY, int spanX, int spanY, View view,
            boolean commit) {
        HashMap<View, int[]> moves = new HashMap<View, int[]>();
        if (cellX < 0 || cellY < 0 || cellX + spanX > mCountX || cellY + spanY > mCountY
                || !placeWithPush(cellX, cellY, spanX, spanY, view, moves)) {
            return false;
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.cellHSpan = spanX;
        lp.cellVSpan = spanY;
        moves.put(view, new int[] { cellX, cellY });
        applyMoves(moves, null, commit);
        return true;
    }

    /**
     * Plans the pushes that free the area: each item on it goes to the free area nearest its own
     * place, in a grid of the committed places with the area taken. moves receives them.
     */
    private boolean placeWithPush(int cellX, int cellY, int spanX, int spanY, View ignore,
            HashMap<View, int[]> moves) {
        moves.clear();
        boolean[][] grid = new boolean[mCountX][mCountY];
        Rect area = new Rect(cellX, cellY, cellX + spanX, cellY + spanY);
        Rect cells = new Rect();
        List<View> displaced = new ArrayList<View>();
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            if (child == ignore) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            cells.set(lp.cellX, lp.cellY, lp.cellX + lp.cellHSpan, lp.cellY + lp.cellVSpan);
            if (Rect.intersects(area, cells)) {
                displaced.add(child);
            } else {
                mark(grid, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, true);
            }
        }
        mark(grid, cellX, cellY, spanX, spanY, true);
        Rect pixels = new Rect();
        for (View child : displaced) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            cellToRect(lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan, pixels);
            int[] to = new int[2];
            if (!findNearestVacantArea(pixels.centerX(), pixels.centerY(), lp.cellHSpan, lp.cellVSpan, grid, to)) {
                return false;
            }
            mark(grid, to[0], to[1], lp.cellHSpan, lp.cellVSpan, true);
            moves.put(child, to);
        }
        return true;
    }

    /**
     * Slides the children in moves to their new cells and every other temporarily moved child
     * back to its own cell. A commit makes the moves permanent, stores each moved item's cell and
     * refreshes the occupied grid.
     */
    private void applyMoves(HashMap<View, int[]> moves, View ignore, boolean commit) {
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            if (child == ignore) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int[] to = moves.get(child);
            if (to != null) {
                animateChildToPosition(child, to[0], to[1], REORDER_DURATION, 0, commit, false);
                if (commit && child.getTag() instanceof ItemInfo) {
                    ItemInfo info = (ItemInfo) child.getTag();
                    info.cellX = lp.cellX;
                    info.cellY = lp.cellY;
                    LauncherModel.updateItemInDatabase(getContext(), info, ItemInfo.FIELDS_POSITION);
                }
            } else if (lp.useTmpCoords) {
                animateChildToPosition(child, lp.cellX, lp.cellY, REORDER_DURATION, 0, true, false);
            }
        }
        if (commit) {
            mOccupied = occupiedFromChildren(null);
        }
    }

    /** Slides every temporarily moved child back to its own cell. */
    public void revertTempState() {
        applyMoves(new HashMap<View, int[]>(), null, false);
    }

    // ====== drop outlines ======

    /**
     * Shows the outline over the area: at its own size centered on it, or stretched over it when
     * resize is set. A negative cell clears it.
     */
    public void visualizeDropLocation(View v, Bitmap dragOutline, int cellX, int cellY, int spanX,
            int spanY, boolean resize) {
        mOutlines.clear();
        mOutlineRects.clear();
        if (dragOutline != null && cellX >= 0 && cellY >= 0 && spanX > 0 && spanY > 0) {
            addOutline(dragOutline, cellX, cellY, spanX, spanY, resize);
        }
        invalidate();
    }

    /** Shows one outline per cell, for several items dropped together. */
    public void visualizeDropLocations(List<Bitmap> outlines, List<int[]> cells) {
        mOutlines.clear();
        mOutlineRects.clear();
        for (int i = 0; i < outlines.size() && i < cells.size(); i++) {
            addOutline(outlines.get(i), cells.get(i)[0], cells.get(i)[1], 1, 1, false);
        }
        invalidate();
    }

    private void addOutline(Bitmap outline, int cellX, int cellY, int spanX, int spanY, boolean resize) {
        Rect r = new Rect();
        cellToRect(cellX, cellY, spanX, spanY, r);
        if (!resize) {
            int left = r.centerX() - outline.getWidth() / 2;
            int top = r.centerY() - outline.getHeight() / 2;
            r.set(left, top, left + outline.getWidth(), top + outline.getHeight());
        }
        mOutlines.add(outline);
        mOutlineRects.add(r);
    }

    public void clearCurrentDragOutline() {
        mOutlines.clear();
        mOutlineRects.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mOutlines.size(); i++) {
            canvas.drawBitmap(mOutlines.get(i), null, mOutlineRects.get(i), mOutlinePaint);
        }
    }

    // ====== measure and layout ======

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        int[] axis = measureAxis(mCellWidth, mOriginalWidthGap, mCountX, widthMode, widthSize - paddingH);
        mActualCellWidth = axis[0];
        mWidthGap = axis[1];
        axis = measureAxis(mCellHeight, mOriginalHeightGap, mCountY, heightMode, heightSize - paddingV);
        mActualCellHeight = axis[0];
        mHeightGap = axis[1];

        int width = resolveSize(paddingH + mCountX * mActualCellWidth + Math.max(0, mCountX - 1) * mWidthGap,
                widthMeasureSpec);
        int height = resolveSize(paddingV + mCountY * mActualCellHeight + Math.max(0, mCountY - 1) * mHeightGap,
                heightMeasureSpec);
        mShortcutsAndWidgets.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /** {cell size, gap} along one axis for the room the parent offers. */
    private int[] measureAxis(int cell, int gap, int count, int mode, int room) {
        int g = Math.max(0, gap);
        if (count <= 0 || mode == MeasureSpec.UNSPECIFIED) {
            return new int[] { cell, g };
        }
        if (cell <= 0) {
            return new int[] { Math.max(0, (room - (count - 1) * g) / count), g };
        }
        if (gap < 0 && count > 1) {
            g = Math.min(mMaxGap, Math.max(0, (room - count * cell) / (count - 1)));
        }
        return new int[] { cell, g };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mShortcutsAndWidgets.layout(0, 0, r - l, b - t);
    }

    /** The area a child is shown over, its temporary cell while a reorder is previewed. */
    void getChildRect(LayoutParams lp, Rect out) {
        cellToRect(lp.displayedCellX(), lp.displayedCellY(), lp.cellHSpan, lp.cellVSpan, out);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
