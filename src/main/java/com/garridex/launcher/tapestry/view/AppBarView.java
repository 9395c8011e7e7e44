/*
 * Shows one app bar as a CellLayout grid, fixed at mMaxCountY rows, that grows by columns. It
 * keeps its views in step with an AppBarInfo and handles drag-and-drop reordering and multi-item
 * merges. An item's stored position is a "centered" index that fills each column from the middle
 * row outward, while reorder animations walk cells in "absolute" top-to-bottom order, and most
 * helpers convert between the two. A drag works through shared state: beginDraggingShortcut or
 * resetEmptyCell choose mEmptyCell, updateDropShadowLocation arms an alarm that shifts items
 * toward the target, and positionDragView or handleDropCompleted settle the result. Merges take
 * their own path: visualizeManyDroppedShortcuts records mMergeReorderCell and mMergeLocations,
 * which positionManyShortcuts or collapseOnDragEnd later use.
 */
package com.garridex.launcher.tapestry.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.android.launcher2.Alarm;
import com.android.launcher2.CellLayout;
import com.android.launcher2.DropTarget;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.ModelBinder;
import com.android.launcher2.OnAlarmListener;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.drag.AppBarDragHandler;
import com.garridex.launcher.drag.DragHelper;
import com.garridex.launcher.item.AppBarInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppBarView extends LinearLayout implements
		DragHelper.DragDrawableView, AppBarInfo.AppBarListener,
		ModelBinder.UnbindableView {

	private static final String TAG = "AppBarView";

	private static final int APP_CELL_SPANX = 1;

	private static final int APP_CELL_SPANY = 1;

	protected Launcher mLauncher;

	protected AppBarInfo mInfo;

	protected CellLayout mContent;

	/**
	 * Cache of child views in centered-index order, rebuilt by getItemsInColumnOrder only while
	 * mItemsInvalidated is set; any code that adds, moves or removes children sets that flag.
	 */
	private ArrayList<View> mItemsInColumnOrder = new ArrayList<View>();

	private boolean mItemsInvalidated = false;

	/**
	 * Cells chosen by the last visualizeManyDroppedShortcuts call, stored as copies;
	 * positionManyShortcuts pairs them one-to-one with the shortcuts it adds.
	 */
	private List<int[]> mMergeLocations = new ArrayList<int[]>();

	/**
	 * Top cell of the block that reorderOnMerge shifted items into; realTimeMergeCollapse reads it
	 * to move them back, then sets both entries to INVALID_CELL_INDEX.
	 */
	private int[] mMergeReorderCell = new int[2];

	/**
	 * Cell under the drag point from the latest updateDropShadowLocation; the reorder alarm moves
	 * items from mEmptyCell toward it.
	 */
	private int[] mTargetCell = new int[2];

	/**
	 * Last target drawn, so the outline and the alarm restart only when the target changes;
	 * INVALID_CELL_INDEX forces the next update to redraw.
	 */
	private int[] mPreviousTargetCell = new int[2];

	/**
	 * Cell that currently holds no item during a drag. It is updated in place by realTimeReorder,
	 * so after each alarm it points at the slot the dragged item would drop into.
	 */
	private int[] mEmptyCell = new int[2];

	private Alarm mReorderAlarm = new Alarm();

	private static final int REORDER_ANIMATION_DURATION = 230;

	private static final int INVALID_CELL_INDEX = -1;

	/**
	 * Runs when the drag has stayed over one target cell for the alarm delay; it moves the items
	 * between the empty cell and the target one step each, in insertion mode.
	 */
	private OnAlarmListener mReorderAlarmListener = new OnAlarmListener() {
		public void onAlarm(Alarm alarm) {
			realTimeReorder(mEmptyCell, mTargetCell);
		}
	};

	/**
	 * A negative mMaxCountX means the bar may add columns without limit (see hasInfiniteX).
	 */
	protected int mMaxCountX;

	protected int mMaxCountY;

	protected boolean mShrinkDropShadow;

	protected enum ReorderMode {
		INSERTION, MERGE
	}

	protected AppBarDragHandler mDragHandler;

	/**
	 * Set while a merge preview has shifted items; collapseOnDragEnd then undoes the shift unless
	 * positionManyShortcuts has completed the merge and cleared the flag.
	 */
	private boolean mReorderMergingOnDragEnd;

	/**
	 * The item being dragged out of this bar, or null; onRemove uses it to leave the grid size
	 * alone during a drag-out.
	 */
	private ShortcutInfo mCurrentDragInfo;

	public AppBarView(Context context, AttributeSet attrs, boolean shrink) {
		super(context, attrs);

		// The cast requires that the context is the Launcher activity.
		mLauncher = (Launcher) context;
		Resources res = getResources();
		mMaxCountX = res.getInteger(R.integer.appbar_max_count_x);
		mMaxCountY = res.getInteger(R.integer.appbar_max_count_y);
		mShrinkDropShadow = shrink;
		mDragHandler = new AppBarDragHandler(this);
	}

	public AppBarView(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	public void init(AppBarInfo info) {
		mInfo = info;

		// Existing children are cleared first, so fromView can reuse a bar for different info.
		mContent.removeAllViews();

		ArrayList<ShortcutInfo> infoList = mInfo.getContents();

		int size = infoList.size();
		// The grid is sized before any view is added, so each item's stored centered position can
		// map to a cell in range.
		setGridSizeForItems(size);

		for (int i = 0; i < size; i++) {
			ShortcutInfo child = infoList.get(i);
			if (!createAndAddShortcut(child)) {
				// the item did not fit and is not shown
			}
		}

		// Forces setupContentDimensions to rebuild the column-order list from the views just added
		// before it repacks them.
		mItemsInvalidated = true;
		setupContentDimensions(size);

		// The listener is added last. unbind must be called before this view is rebound or
		// dropped, or it stays registered on the old info.
		mInfo.addListener(this);
	}

	public void unbind() {
		mInfo.removeListener(this);
	}

	protected void setGridSizeForItems(int size) {
		// Columns are the item count divided by rows per column, rounded up, e.g. 7 items with 5
		// rows gives ceil(1.4) = 2; zero items still keep one column.
		int columnsNeeded = (int) Math.ceil(((double) size) / mMaxCountY);
		columnsNeeded = Math.max(1, columnsNeeded);
		if (!hasInfiniteX() && columnsNeeded > mMaxCountX) {
			// Going over mMaxCountX only logs; the grid is still resized to fit all the items.
			Log.w(TAG, "too many items to fit in max grid size. countX="
					+ columnsNeeded + " mMaxCountX=" + mMaxCountX);
		}
		// The grid is resized only when the column count changes, and the row count is always
		// reset to mMaxCountY, which the index helpers rely on.
		if (columnsNeeded != mContent.getCountX()) {
			mContent.setGridSize(columnsNeeded, mMaxCountY);
		}
	}

	private void setGridSizeForNewItems(int countOfNew) {
		setGridSizeForItems(getItemCount() + countOfNew);
	}

	private void resetGridSize() {
		setGridSizeForItems(getItemCount());
	}

	private int getItemCount() {
		// Counts the views actually in the grid, not the entries in mInfo.
		return mContent.getShortcutsAndWidgets().getChildCount();
	}

	private int getCellCount() {
		return mContent.getCountX() * mContent.getCountY();
	}

	private boolean hasInfiniteX() {
		return mMaxCountX < 0;
	}

	/**
	 * Index of the center cell in one AppBar column. When there are an even
	 * number of cells in one column, the lower of the two center cells is
	 * returned.
	 */
	private int getCenterCellAbsoluteIndex() {
		return (mMaxCountY) / 2;
	}

	/**
	 * Index of the center cell in a specified column.
	 */
	private int getCenterCellAbsoluteIndex(int column) {
		return mMaxCountY * column + getCenterCellAbsoluteIndex();
	}

	/**
	 * Absolute index of the top cell in a specified column.
	 */
	private int getTopCellAbsoluteIndex(int column) {
		return mMaxCountY * column;
	}

	private boolean isNewColumn(int column) {
		// A column is new when it lies past the column that the current items reach with integer
		// division, e.g. 3 items in 5 rows reach column 0, so column 1 is new.
		return column > getItemCount() / mMaxCountY;
	}

	private boolean isOnColumn(int index, int column) {
		return index >= mMaxCountY * column && index < (mMaxCountY * column)
				+ mMaxCountY;
	}

	public boolean isFull() {
		// A bar with unlimited columns is never reported full.
		return !hasInfiniteX()
				&& getItemCount() >= (mMaxCountX * mMaxCountY);
	}

	private boolean hasEmptySpace() {
		return getItemCount() < getCellCount();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mDragHandler.enableHandler();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mDragHandler.disableHandler();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = (CellLayout) findViewById(R.id.app_cell_layout);
		// Setup the grid size
		mContent.setGridSize(1, mMaxCountY);
	}

	private void setBarVisible(int resId, boolean visible) {
		View v = findViewById(resId);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setLeftBarVisible(boolean visible) {
		setBarVisible(R.id.app_bar_left_line, visible);
	}

	public void setRightBarVisible(boolean visible) {
		setBarVisible(R.id.app_bar_right_line, visible);
	}

	public void setBarsVisible(boolean visible) {
		setLeftBarVisible(visible);
		setRightBarVisible(visible);
	}

	public int[] getIconViewPositionAtIndex(int index) {

		// The first child of mContent is taken to be the group that holds the item views, so index
		// is a child index in that group, not a grid or centered position. The offsets are summed
		// to give a point relative to this view.
		View parentView = mContent.getChildAt(0);
		View childView = ((ViewGroup) parentView).getChildAt(index);

		int y = mContent.getTop() + parentView.getTop() + childView.getTop();
		int x = mContent.getLeft() + parentView.getLeft() + childView.getLeft();

		return new int[] { x, y };
	}

	public static AppBarView fromXml(Context context, AppBarInfo barInfo) {
		AppBarView view = (AppBarView) LayoutInflater.from(context).inflate(
				R.layout.app_bar, null);
		view.init(barInfo);
		return view;
	}

	public static AppBarView fromView(View reuse, AppBarInfo barInfo) {
		AppBarView view = null;
		// Returns null when reuse is not an AppBarView, so the caller must then inflate a new bar.
		if (reuse instanceof AppBarView) {
			view = (AppBarView) reuse;
			view.init(barInfo);
		}
		return view;
	}

	public AppBarInfo getInfo() {
		return mInfo;
	}

	/**
	 * Create a view for a ShortcutInfo and add it to the AppBar. For use
	 * within AppBarView only.
	 * 
	 * @return false if there is no more space
	 */
	private boolean createAndAddShortcut(ShortcutInfo item) {
		final View addView = createAppView(item);
		int[] cell = new int[2];
		// item.position holds a centered index. It is accepted only if it maps to a free cell
		// inside the current grid; otherwise the item is moved to the first vacant cell and its
		// position is rewritten.
		translateToGridCoordsFromCenteredIndex(item.position, cell);
		if (mContent.getChildAt(cell[0], cell[1]) != null || cell[0] < 0
				|| cell[1] < 0 || cell[0] >= mContent.getCountX()
				|| cell[1] >= mContent.getCountY()) {
			// This shouldn't happen, log it
			Log.e(TAG,
					"Order not properly persisted during bind for " + item);
			if (!findAndSetEmptyCells(item)) {
				return false;
			}
			translateToGridCoordsFromCenteredIndex(item.position, cell);
		}
		final CellLayout.LayoutParams lp = new CellLayout.LayoutParams(
				cell[0], cell[1], APP_CELL_SPANX, APP_CELL_SPANY);
		mContent.addViewToCellLayout(addView, -1, item.getIdFromGuid(), lp,
				true);
		return true;
	}

	/**
	 * Find the first vacant cell, if there is one. For use within AppBarView
	 * only.
	 * 
	 * @return false if there are no more vacant cells
	 */
	private boolean findAndSetEmptyCells(ShortcutInfo item) {
		// Writes the found cell back into item.position as a centered index; the database is not
		// updated here.
		int[] emptyCell = new int[2];
		if (getFirstVacantCell(emptyCell)) {
			item.position = translateToCenteredListIndex(emptyCell);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds views for the given shortcuts at the current merge locations.
	 * 
	 * @param shortcuts
	 * @param visibility
	 *            The visibility to apply to draw new items (e.g.
	 *            View.INVISIBLE).
	 * @return the added views
	 */
	public List<View> positionManyShortcuts(List<ShortcutInfo> shortcuts,
			int visibility) {
		int size = shortcuts.size();
		List<View> views = new ArrayList<View>();
		// The grid is grown for the new items before any are added, matching the sizing used when
		// the outlines were drawn.
		setGridSizeForNewItems(size);
		// The loop runs over mMergeLocations, not the shortcut list, so it needs a preceding
		// visualizeManyDroppedShortcuts call for this same list, with at least that many
		// shortcuts.
		for (int i = 0; i < mMergeLocations.size(); i++) {
			ShortcutInfo item = shortcuts.get(i);
			View shortcutView = createAppView(item);
			int[] insertionCell = mMergeLocations.get(i);
			item.position = translateToCenteredListIndex(insertionCell);
			CellLayout.LayoutParams lp = new CellLayout.LayoutParams(
					insertionCell[0], insertionCell[1], APP_CELL_SPANX,
					APP_CELL_SPANY);
			shortcutView.setVisibility(visibility);
			mContent.addViewToCellLayout(shortcutView, -1,
					item.getIdFromGuid(), lp, true);
			mInfo.add(item);
			LauncherModel.updateTapestryChildCount(item, false);
			views.add(shortcutView);
		}
		// Clearing the merge flag makes the later collapseOnDragEnd keep the merged layout instead
		// of undoing the shift.
		mReorderMergingOnDragEnd = false;
		mItemsInvalidated = true;
		return views;
	}

	/**
	 * Get coordinates for a given number of consecutive cells that can be
	 * merged in terms of cluster reorder.
	 * 
	 * @param mergedItemCount
	 *            number of consecutive cells that can be merged in terms of
	 *            cluster reorder
	 * @param startingCell
	 *            the first available cell at which to start
	 * @return an ordered list of grid coordinates for available cells
	 */
	private List<int[]> findSpace(int mergedItemCount, int[] startingCell) {
		List<int[]> space = new ArrayList<int[]>();
		// Cells are assigned in absolute order from the starting cell. When the merge spills into
		// a column that has no items yet, cells on that column are taken from the top occupied
		// index upward, so the new items sit centered around its middle row rather than at its
		// top.
		int startIndex = translateToAbsoluteListIndex(startingCell);
		int itemCountAfterMerge = getItemCount() + mergedItemCount;
		// E.g. 5 rows, 5 items plus 2 merged gives 7: last column 1, 2 items in it, top index 5 +
		// 2 - 1 = 6, so spilled items land in cells (1,1) and (1,2).
		int topOccupiedIndexLastColumn = getFirstOccupiedIndexLastColumn(itemCountAfterMerge);
		int lastColumnIndexAfterMerge = itemCountAfterMerge / mMaxCountY;
		for (int i = startIndex; i < startIndex + mergedItemCount; i++) {
			int[] cell = new int[2];
			if (isNewColumn(lastColumnIndexAfterMerge)) {
				topOccupiedIndexLastColumn = getGridCoordsForMerge(i,
						topOccupiedIndexLastColumn, lastColumnIndexAfterMerge,
						cell);
			} else {
				translateToGridCoordsFromAbsoluteIndex(i, cell);
			}
			space.add(cell);
		}
		return space;
	}

	private List<Bitmap> generateOutlines(List<ShortcutInfo> shortcuts) {
		final List<Bitmap> outlines = new ArrayList<Bitmap>(shortcuts.size());
		for (int i = 0, size = shortcuts.size(); i < size; i++) {
			// Each outline is built from the shortcut's own icon at its full size.
			final Bitmap icon = shortcuts.get(i).getIcon(null);
			outlines.add(DragHelper.createDragShadow(icon, mLauncher.getResources(),
					icon.getWidth(), icon.getHeight(), true));
		}
		return outlines;
	}

	/**
	 * Set up drop outlines for multiple dropped items.
	 * 
	 * @param dragObject
	 *            dragObject
	 * @param shortcuts
	 *            list of ShortcutInfos to be dropped
	 * @return grid coordinates of the drop locations
	 */
	public List<int[]> visualizeManyDroppedShortcuts(
			DropTarget.DragObject dragObject, List<ShortcutInfo> shortcuts) {
		// The grid must already have room for the new items when reorderOnMerge shifts existing
		// ones and findSpace picks the cells.
		setGridSizeForNewItems(shortcuts.size());
		mReorderMergingOnDragEnd = true;
		// Example with 5 rows and 3 items at rows 1 to 3: merging 2 shifts them up to rows 0 to 2,
		// mMergeReorderCell becomes (0,0), the starting cell is absolute 0 + 3 = (0,3), and the
		// outlines go to rows 3 and 4.
		reorderOnMerge(shortcuts.size());
		int[] topMergeCell = new int[2];
		getStartingCellForMergedItems(topMergeCell);
		return visualizeDropLocations(shortcuts, topMergeCell);
	}

	private List<int[]> visualizeDropLocations(List<ShortcutInfo> shortcuts,
			int[] targetCell) {
		List<int[]> dropSpaces = findSpace(shortcuts.size(), targetCell);
		updateMergeLocations(dropSpaces);
		List<Bitmap> outlines = generateOutlines(shortcuts);
		mContent.visualizeDropLocations(outlines, dropSpaces);
		return dropSpaces;
	}

	private void updateMergeLocations(List<int[]> locations) {
		mMergeLocations.clear();
		for (int[] location : locations) {
			// Each location is copied, so later changes to the caller's arrays do not alter the
			// stored merge cells.
			int[] cell = { location[0], location[1] };
			mMergeLocations.add(cell);
		}
	}

	/**
	 * Returns first vacant cell in the grid, starting from center in the first
	 * column.
	 * 
	 * @param vacant
	 *            stores vacant cell
	 * @return true if vacant cell found
	 */
	protected boolean getFirstVacantCell(int[] vacant) {
		// Scans centered indices in order, so the first hit is the free slot nearest the middle of
		// the leftmost column. On false, vacant holds the last cell scanned.
		for (int i = 0; i < getCellCount(); i++) {
			translateToGridCoordsFromCenteredIndex(i, vacant);
			if (!mContent.isOccupied(vacant[0], vacant[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first vacant cell in centered order that lies on the same
	 * half of the AppBar as the dragged view: at or above the center row when
	 * y is in the upper half, at or below it otherwise.
	 * 
	 * @param vacant
	 *            stores vacant cell
	 * @param y
	 *            y position of the dragged view
	 * @return true if vacant cell found
	 */
	private boolean getClosestVacantCellOnDragOver(int[] vacant, int y) {
		int cellCount = getCellCount();
		// The half is judged from this view's height, while rows are compared with the center row
		// index.
		int halfLine = getHeight() / 2;
		int centerCellIndex = getCenterCellAbsoluteIndex();

		for (int i = 0; i < cellCount; i++) {
			translateToGridCoordsFromCenteredIndex(i, vacant);

			/*
			 * skip cells on the other half of the column than the dragged view
			 */
			if ((y > halfLine && vacant[1] < centerCellIndex)
					|| (y <= halfLine && vacant[1] > centerCellIndex)) {
				continue;
			}
			if (!mContent.isOccupied(vacant[0], vacant[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starting from the center cell of the last column, finds the first
	 * unoccupied cell in absolute order. For an AppBar with an even number of
	 * rows in each column, if the top cell of that column is unoccupied, the
	 * bottom cell of the column is used instead.
	 * 
	 * @param availableCell
	 *            stores first available cell
	 * @return true when there is an available cell, false otherwise
	 */
	private boolean getFirstAvailableCellBelowCenter(int[] availableCell) {
		boolean isEvenColumnCells = mMaxCountY % 2 == 0;
		// Starts at the center row of the column the current items reach, e.g. 7 items in 5 rows
		// gives column 1 and absolute index 5 + 2 = 7.
		int column = getItemCount() / mMaxCountY;
		int centerIndex = getCenterCellAbsoluteIndex(column);
		int totalCellCount = getCellCount();

		for (int i = centerIndex; i < totalCellCount; i++) {
			translateToGridCoordsFromAbsoluteIndex(i, availableCell);
			if (!mContent.isOccupied(availableCell[0], availableCell[1])) {

				/* Check if it is possible to merge in a new column */
				if (isEvenColumnCells && !mContent.isOccupied(column, 0)) {
					availableCell[0] = column;
					availableCell[1] = mMaxCountY - 1;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the top occupied cell in the given column after the items are
	 * merged in: half of the items in the last column plus the new items are
	 * placed above the center cell, but never above the top cell of the
	 * column.
	 * 
	 * @param column
	 *            the column in which cells are to be merged in
	 * @param currentItemCount
	 *            item count used to compute the items in the last column
	 * @param newItemsCount
	 *            number of items to be merged in
	 * @param availableCell
	 *            stores the grid coordinates of the returned index
	 * @return the cell absolute index
	 */
	private int getFirstOccupiedCellAboveCenterAfterMerge(int column,
			int currentItemCount, int newItemsCount, int[] availableCell) {
		int itemCountInLastColumn = currentItemCount % mMaxCountY;
		int topIndexLastColumn = getTopCellAbsoluteIndex(column);
		// Half of the items already in the column plus the new ones go above the center, e.g. 5
		// rows, 3 items, 2 new: 2 - (3 + 2) / 2 = 0, clamped to the column top if it falls below
		// it.
		int availableIndex = getCenterCellAbsoluteIndex(column)
				- (itemCountInLastColumn + newItemsCount) / 2;
		if (availableIndex < topIndexLastColumn) {
			availableIndex = topIndexLastColumn;
		}
		translateToGridCoordsFromAbsoluteIndex(availableIndex, availableCell);
		return availableIndex;
	}

	private int getFirstOccupiedIndexLastColumn(int totalItemCount) {
		int[] topCellLastColumn = new int[2];
		// Called with no new items, so it gives where the top item of the last column sits once
		// totalItemCount items are packed around its center.
		int topOccupiedIndexLastColumn = getFirstOccupiedCellAboveCenterAfterMerge(
				totalItemCount / mMaxCountY, totalItemCount, 0,
				topCellLastColumn);
		return topOccupiedIndexLastColumn;
	}

	/**
	 * Finds the first cell for merged items: the merge reorder cell offset by
	 * the number of items in the last column.
	 * 
	 * @param firstAvailableCellForMerge
	 *            stores first available cell for merge
	 * @return absolute index of that cell
	 */
	private int getStartingCellForMergedItems(int[] firstAvailableCellForMerge) {
		int itemCountLastColumn = getItemCount() % mMaxCountY;
		// The merge reorder cell is where the shifted items start; skipping past the items in the
		// last column gives the first free cell below them.
		int firstAvailableCellForMergeIndex = translateToAbsoluteListIndex(mMergeReorderCell)
				+ itemCountLastColumn;
		translateToGridCoordsFromAbsoluteIndex(firstAvailableCellForMergeIndex,
				firstAvailableCellForMerge);
		return firstAvailableCellForMergeIndex;
	}

	private int getGridCoordsForMerge(int absoluteIndex,
			int topOccupiedIndexLastColumn, int column, int[] cell) {
		// Only indices on the target column are redirected to consecutive cells from
		// topOccupiedIndexLastColumn; the advanced counter is returned so the caller passes it
		// into the next call.
		if (isOnColumn(absoluteIndex, column)) {
			translateToGridCoordsFromAbsoluteIndex(topOccupiedIndexLastColumn,
					cell);
			topOccupiedIndexLastColumn++;
		} else {
			translateToGridCoordsFromAbsoluteIndex(absoluteIndex, cell);
		}
		return topOccupiedIndexLastColumn;
	}

	/**
	 * Clears outlines that have been drawn for drag and drop.
	 */
	public void clearDragOutlines() {
		mContent.clearCurrentDragOutline();
		// Drops any extra column added for the drag preview once the outlines are gone.
		resetGridSize();
	}

	public void positionDragView(DropTarget.DragObject dragObject, ShortcutInfo item) {
		// The item joins this bar before its position is computed from mEmptyCell, which the
		// reorder alarm has kept pointing at the free slot.
		item.container = mInfo.guid;
		View dropView = null;
		// An item dragged out of this bar reuses its existing drag view; any other item gets a new
		// view that stays hidden until the animation or the fallback branch shows it.
		if (item == mCurrentDragInfo) {
			dropView = mDragHandler.getChildDragView();
		} else {
			dropView = createAppView(item);
			dropView.setVisibility(View.GONE);
		}
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) dropView
				.getLayoutParams();
		lp.cellX = mEmptyCell[0];
		lp.cellY = mEmptyCell[1];
		item.position = translateToCenteredListIndex(mEmptyCell);
		Runnable onAnimationEndRunnable = new Runnable() {
			public void run() {
				mLauncher.showWall(false);
			}
		};
		mContent.addViewToCellLayout(dropView, -1, item.getIdFromGuid(), lp,
				true);
		mContent.onDropChild(dropView);

		boolean onDestinationTapestry = mLauncher.getCurrentTapestryGuid()
				.equals(item.parent_guid);
		// The drag view animates into place only if it has drawn and this bar is in the tapestry
		// currently shown. Otherwise cleanup is not deferred, the view is shown at once and the
		// wall-hiding step runs straight away.
		if (dragObject.dragView.hasDrawn() && onDestinationTapestry) {
			mLauncher.getDragLayer().animateViewIntoPosition(dragObject.dragView,
					dropView, onAnimationEndRunnable);
		} else {
			dragObject.deferDragViewCleanupPostAnimation = false;
			dropView.setVisibility(View.VISIBLE);
			onAnimationEndRunnable.run();
		}

		// The item is added to mInfo after its view is placed. As onAdd does nothing, the info
		// listener does not place it a second time.
		mItemsInvalidated = true;
		mInfo.add(item);
		LauncherModel.updateTapestryChildCount(item, false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int oldWidth = this.getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int newWidth = this.getMeasuredWidth();
		// A width change turns on transition animation in the cluster layout so that it follows
		// the change in the bar's size; onSizeChanged turns it off again once the new width is
		// applied.
		if (oldWidth != newWidth) {
			/*
			 * TODO: do we need to enable animation if draged tapestry is empty?
			 */
			mLauncher.getWall().getClusterLayout()
					.enableTransitionAnimation(LayoutTransition.CHANGING);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw != w) {
			mLauncher.getWall().getClusterLayout()
					.disableTransitionAnimation(LayoutTransition.CHANGING);
		}
	}

	private View createAppView(ShortcutInfo item) {
		// Every item view gets the drag handler as its long-click listener, which is how drags out
		// of the bar begin.
		View dropView = mLauncher.createShortcut(mContent, item, true);
		dropView.setOnLongClickListener(mDragHandler);
		return dropView;
	}

	/**
	 * Translate a pair of grid coordinates to the centered list index.
	 * Centered indices start at the center cell of the leftmost column and
	 * alternate between the cells below and above it, then continue in the
	 * next column. With 5 cells in each column the indices look like this:
	 * 
	 * <pre>
	 * 3 8 ...
	 * 1 6 ...
	 * 0 5 ...
	 * 2 7 ...
	 * 4 9 ...
	 * </pre>
	 * 
	 * @param coords
	 * @return list index
	 */
	protected int translateToCenteredListIndex(int[] coords) {
		int centerCellIndex = getCenterCellAbsoluteIndex();
		// The column base uses mContent.getCountY() while the center row uses mMaxCountY; the two
		// agree because every resize here keeps mMaxCountY rows.
		int positionOffset = mContent.getCountY() * coords[0];
		if (coords[1] != centerCellIndex) {
			int delta = Math.abs(centerCellIndex - coords[1]);
			// Rows below the center take even offsets and rows above take odd ones, e.g. with 5
			// rows, row 3 gives 2 and row 1 gives 2 - 1 = 1.
			positionOffset += delta * 2;
			if (coords[1] < centerCellIndex) {
				positionOffset--;
			}
		}
		return positionOffset;
	}

	/**
	 * Translates a pair of grid coordinates to the absolute list index, which
	 * counts down each column from the top, column by column. With 5 cells in
	 * each column:
	 * 
	 * <pre>
	 * 0 5 ...
	 * 1 6 ...
	 * 2 7 ...
	 * 3 8 ...
	 * 4 9 ...
	 * </pre>
	 * 
	 * @param coords
	 * @return list index
	 */
	protected final int translateToAbsoluteListIndex(int[] coords) {
		return mContent.getCountY() * coords[0] + coords[1];
	}

	/**
	 * @param centeredIndex
	 * @return absolute list index
	 */
	protected final int translateToAbsoluteListIndex(int centeredIndex) {
		int[] cell = new int[2];
		translateToGridCoordsFromCenteredIndex(centeredIndex, cell);
		return translateToAbsoluteListIndex(cell);
	}

	/**
	 * Translate from absolute index to grid coordinates.
	 */
	protected final void translateToGridCoordsFromAbsoluteIndex(int index,
			int[] outCoords) {
		outCoords[0] = index / mContent.getCountY();
		outCoords[1] = index % mContent.getCountY();
	}

	/**
	 * Translate from centered index to grid coordinates.
	 */
	protected void translateToGridCoordsFromCenteredIndex(int index,
			int[] outCoords) {
		outCoords[0] = index / mContent.getCountY();
		int centerCellIndex = getCenterCellAbsoluteIndex();
		// Offset 0 in a column is the center row. Other offsets alternate, even below and odd
		// above, e.g. with 5 rows, index 7 gives column 1 and offset 2, row 2 / 2 + 2 = 3, and
		// index 8 gives offset 3, row 2 - 2 = 0.
		if (index % mContent.getCountY() == 0) {
			outCoords[1] = centerCellIndex;
		} else {
			int indexRelativeToColumn = index
					- outCoords[0] * mContent.getCountY();
			if (indexRelativeToColumn % 2 == 0) {
				outCoords[1] = indexRelativeToColumn / 2 + centerCellIndex;
			} else {
				outCoords[1] = centerCellIndex - (indexRelativeToColumn + 1) / 2;
			}
		}
	}

	private void reorderOnMerge(int newItemsCount) {

		/* move the top item to the vacant cell */
		int[] sourceCell = new int[2];
		// The boolean result is not checked, so if no free cell exists, sourceCell keeps the last
		// cell scanned.
		getFirstAvailableCellBelowCenter(sourceCell);
		int sourceIndex = translateToAbsoluteListIndex(sourceCell);

		/* compute coming destination cell */
		int[] destinationCell = new int[2];
		getFirstOccupiedCellAboveCenterAfterMerge(sourceCell[0],
				getItemCount(), newItemsCount, destinationCell);
		// Saved so that realTimeMergeCollapse can undo the shift and getStartingCellForMergedItems
		// can place the new items after it.
		mMergeReorderCell[0] = destinationCell[0];
		mMergeReorderCell[1] = destinationCell[1];

		// Merge mode slides the items between the destination and the source cell into consecutive
		// cells starting at the destination, leaving the cells after them free.
		realTimeReorder(destinationCell, sourceIndex, ReorderMode.MERGE, false);
	}

	/**
	 * Reorders items on each drop.
	 */
	private void realTimeReorder(int[] empty, int[] target) {
		int targetCellIndex = translateToAbsoluteListIndex(target);
		realTimeReorder(empty, targetCellIndex, ReorderMode.INSERTION, false);
	}

	/**
	 * Starts from empty and reorders all items between empty and target cells in
	 * the AppBar, including empty and target cells.
	 * 
	 * @param empty
	 * @param targetCell
	 *            absolute index of the target cell
	 * @param reorderMode
	 * @param save
	 *            whether database should be updated for each moved item
	 */
	protected final void realTimeReorder(int[] empty, int targetCell,
			ReorderMode reorderMode, boolean save) {
		int delay = 0;
		float delayAmount = 30;
		int emptyCell = translateToAbsoluteListIndex(empty);
		int loopDirection;
		// Walks from the empty cell toward the target in absolute order, in whichever direction
		// reaches it, including both ends.
		if (emptyCell < targetCell) {
			loopDirection = 1;
		} else {
			loopDirection = -1;
		}

		int[] coords = new int[2];

		for (int i = emptyCell; i != targetCell + loopDirection; i += loopDirection) {
			translateToGridCoordsFromAbsoluteIndex(i, coords);

			View v = mContent.getChildAt(coords[0], coords[1]);

			// Animate view to the proper location
			if (mContent.isOccupied(empty[0], empty[1]))
				continue;
			if (mContent.animateChildToPosition(v, empty[0], empty[1],
					REORDER_ANIMATION_DURATION, delay, true, true)) {
				ShortcutInfo item = (ShortcutInfo) v.getTag();
				// Only a view whose animation call succeeded gets its centered position updated
				// and advances the empty cell; save persists it only when its cell actually
				// changed.
				item.position = translateToCenteredListIndex(empty);

				// Persist the new position of a moved item
				if (save && (coords[0] != empty[0] || coords[1] != empty[1])) {
					LauncherModel.updateItemInDatabase(mLauncher, item, ItemInfo.FIELDS_POSITION);
				}
				getNextReorderDestinationCell(coords, loopDirection,
						reorderMode, empty);
				// The stagger shrinks by 10% each time: the delays go 0, 30, 57, 81, the float sum
				// being cut to an int at each step.
				delay += delayAmount;
				delayAmount *= 0.90;
			}

		}
	}

	/**
	 * Get the next empty cell after reorder.
	 * 
	 * @param previousCell
	 * @param loopDirection
	 * @param reorderMode
	 * @param nextCell
	 *            pre-allocated int[2] to save lots of GC
	 */
	private void getNextReorderDestinationCell(int[] previousCell,
			int loopDirection, ReorderMode reorderMode, int[] nextCell) {
		switch (reorderMode) {
		case MERGE:
			// Merge mode advances the empty cell one absolute index in the loop direction, so the
			// moved views pack together into consecutive cells.
			int nextIndex = translateToAbsoluteListIndex(nextCell);
			translateToGridCoordsFromAbsoluteIndex(nextIndex + loopDirection,
					nextCell);
			break;
		case INSERTION:
		default:
			// Insertion mode makes the moved view's old cell the next empty cell, so every item
			// moves one step and the gap ends up at the target.
			nextCell[0] = previousCell[0];
			nextCell[1] = previousCell[1];
			break;
		}
	}

	protected void realTimeCollapse(boolean save) {
		int[] vacant = new int[2];
		if (getFirstVacantCell(vacant)) {
			int[] lastCellInGrid = new int[2];
			// The centered index equal to the item count is the slot just past the last packed
			// item. Shifting from the first gap up to it closes the gap while keeping centered
			// order.
			translateToGridCoordsFromCenteredIndex(getItemCount(),
					lastCellInGrid);
			int absoluteTargetIndex = translateToAbsoluteListIndex(lastCellInGrid);
			realTimeReorder(vacant, absoluteTargetIndex, ReorderMode.INSERTION,
					save);
		}
	}

	/**
	 * When a merge drag ends, moves the items that were shifted for the merge
	 * back from mMergeReorderCell and resets the merge state.
	 */
	private void realTimeMergeCollapse() {
		if (mReorderMergingOnDragEnd) {
			// The last packed centered slot is the default destination. It is moved back one slot
			// when that cell falls above the center of the merge column, so the shifted block
			// returns around the center.
			int centeredDestinationCellIndex = getItemCount() - 1;
			int absoluteDestinationCellIndex = translateToAbsoluteListIndex(centeredDestinationCellIndex);
			if (absoluteDestinationCellIndex < getCenterCellAbsoluteIndex(mMergeReorderCell[0])) {
				centeredDestinationCellIndex--;
			}
			int[] destinationCell = new int[2];
			translateToGridCoordsFromCenteredIndex(centeredDestinationCellIndex,
					destinationCell);
			
			int sourceCellIndex = translateToAbsoluteListIndex(mMergeReorderCell);
			// The walk goes from the destination back to mMergeReorderCell, e.g. 5 rows with the
			// block at rows 0 to 2 from (0,0) gives destination (0,3), moving the items back to
			// rows 1 to 3.
			realTimeReorder(destinationCell, sourceCellIndex, ReorderMode.MERGE,
					false);
			
			mReorderMergingOnDragEnd = false;
			mMergeReorderCell[0] = INVALID_CELL_INDEX;
			mMergeReorderCell[1] = INVALID_CELL_INDEX;
		}
	}

	private ArrayList<View> getItemsInColumnOrder() {
		if (mItemsInvalidated) {
			mItemsInColumnOrder.clear();
			// Rebuilds in centered-index order, so the list order matches item positions and not
			// view insertion order.
			for (int i = 0; i < getCellCount(); i++) {
				int[] cell = new int[2];
				translateToGridCoordsFromCenteredIndex(i, cell);
				final View v = mContent.getChildAt(cell[0], cell[1]);
				if (v != null) {
					mItemsInColumnOrder.add(v);
				}
			}
			mItemsInvalidated = false;
		}
		return mItemsInColumnOrder;
	}

	/**
	 * Resizes the grid for the given item count and lays out the existing
	 * children again in centered order, reassigning their positions.
	 */
	private void setupContentDimensions(int count) {

		// The list is taken before the grid is resized, so the children are collected from the
		// cells they occupy now.
		ArrayList<View> list = getItemsInColumnOrder();

		setGridSizeForItems(count);

		arrangeChildren(list);
	}

	private void arrangeChildren(ArrayList<View> list) {
		int[] vacant = new int[2];

		if (list == null) {
			list = getItemsInColumnOrder();
		}
		// All views are removed and re-added one at a time, each taking the first vacant centered
		// cell, which packs the items with no gaps.
		mContent.removeAllViews();

		for (int i = 0; i < list.size(); i++) {
			View v = list.get(i);
			getFirstVacantCell(vacant);
			int vacantPosition = translateToCenteredListIndex(vacant);
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) v
					.getLayoutParams();
			lp.cellX = vacant[0];
			lp.cellY = vacant[1];
			ShortcutInfo info = (ShortcutInfo) v.getTag();
			// A changed position is written to the database immediately, except when the bar's
			// guid is NO_ID.
			if (info.position != vacantPosition
					&& !mInfo.guid.equals(ItemInfo.NO_ID)) {
				info.position = vacantPosition;
				LauncherModel.addOrMoveItemInDatabase(mLauncher, info,
						mInfo.guid, ItemInfo.FIELDS_ALL);
			}
			mContent.addViewToCellLayout(v, -1, info.getIdFromGuid(), lp, true);
		}

		mItemsInvalidated = true;
	}

	public void setTextVisible(boolean visible) {
		for (View v : getItemsInColumnOrder()) {
			if (v instanceof DragHelper.DragDrawableView) {
				((DragHelper.DragDrawableView) v).setTextVisible(visible);
			}
		}
	}

	/**
	 * Returns a cell for the dragged view coming over. The cell is determined
	 * based on {@link CellLayout#findNearestArea}, then adjusted if that cell
	 * is vacant.
	 * 
	 * @param x
	 *            x position of dragged view
	 * @param y
	 *            y position of dragged view
	 * @param targetCell
	 *            stores vacant cell, if there is any
	 */
	protected void findTargetCell(int x, int y, int[] targetCell) {
		int[] nearestArea = mContent.findNearestArea(x, y,
				APP_CELL_SPANX, APP_CELL_SPANY, targetCell);

		// Only a free nearest cell is changed. It is replaced in nearestArea by the closest vacant
		// centered cell on the same half as y, while an occupied cell is kept as the target.
		if (!mContent.isOccupied(nearestArea[0], nearestArea[1])) {
			getClosestVacantCellOnDragOver(nearestArea, y);
		}
	}

	public void onAdd(ShortcutInfo item) {

	}

	public void onRemove(ShortcutInfo item) {
		View appView = getViewForInfo(item);
		if (appView != null) {
			mContent.removeView(appView);
			mItemsInvalidated = true;
			// With no drag in progress, the removal shrinks the grid and repacks the remaining
			// items. During a drag-out the gap stays open for the empty-cell logic.
			if (mCurrentDragInfo == null) {
				// if this is from a drag-out, we want space to accommodate the
				// drop location, so don't re-assign grid coords
				resetGridSize();
				arrangeChildren(null);
			}
		}
	}

	private View getViewForInfo(ShortcutInfo item) {
		// Matches on the view's tag by object identity, not equality.
		for (int j = 0; j < mContent.getCountY(); j++) {
			for (int i = 0; i < mContent.getCountX(); i++) {
				View v = mContent.getChildAt(i, j);
				if (v != null && v.getTag() == item) {
					return v;
				}
			}
		}
		return null;
	}

	public List<Rect> getOccupiedRects() {
		List<Rect> rects = new ArrayList<Rect>(getItemCount());
		int[] cell = new int[2];
		// Rects follow the packed layout for the current count: full columns in absolute order,
		// and the last partial column centered around its middle row.
		int topOccupiedIndexLastColumn = getFirstOccupiedIndexLastColumn(getItemCount());
		for (int i = 0, count = getItemCount(); i < count; i++) {
			// Column is count / mMaxCountY. When the count fills whole columns, no index lies on
			// that column and every item maps to its absolute cell.
			topOccupiedIndexLastColumn = getGridCoordsForMerge(i,
					topOccupiedIndexLastColumn, getItemCount() / mMaxCountY,
					cell);
			Rect r = new Rect();
			mContent.cellToRect(cell[0], cell[1], APP_CELL_SPANX,
					APP_CELL_SPANY, r);
			rects.add(r);
		}
		return rects;
	}

	public List<View> getItemViews() {
		List<View> views = new ArrayList<View>();
		int[] cell = new int[2];
		int topOccupiedIndexLastColumn = getFirstOccupiedIndexLastColumn(getItemCount());
		for (int i = 0, count = getItemCount(); i < count; i++) {
			topOccupiedIndexLastColumn = getGridCoordsForMerge(i,
					topOccupiedIndexLastColumn, getItemCount() / mMaxCountY,
					cell);
			views.add(mContent.getChildAt(cell[0], cell[1]));
		}
		return views;
	}

	/**
	 * @return Comparator that compares absolute list indices of two items. The
	 *         order for comparison is the same as the order of their grid
	 *         coordinates.
	 */
	public static Comparator<ShortcutInfo> getAbsolutePositionComparator(
			final AppBarView view) {
		return new Comparator<ShortcutInfo>() {
			public int compare(ShortcutInfo lhs, ShortcutInfo rhs) {
				// Orders items by grid cell, column first, then top to bottom, e.g. with 5 rows,
				// centered 1 (row 1) sorts before centered 0 (row 2).
				return view.translateToAbsoluteListIndex(lhs.position)
						- view.translateToAbsoluteListIndex(rhs.position);
			}
		};
	}

	public void beginDraggingShortcut(ShortcutInfo info) {
		// Set before mInfo.remove so that, if the removal reaches onRemove, the grid is left as it
		// is during the drag.
		mCurrentDragInfo = info;
		mCurrentDragInfo.bottomOrder = 0;
		mCurrentDragInfo.topOrder = 0;
		mInfo.remove(mCurrentDragInfo);
		// The dragged item's own cell becomes the empty cell that the reorder alarm shifts other
		// items into.
		translateToGridCoordsFromCenteredIndex(info.position, mEmptyCell);
		mItemsInvalidated = true;
	}

	public void resetEmptyCell(boolean isDragItemFromHere) {
		// Clearing the previous target makes the next updateDropShadowLocation redraw even if the
		// first target matches an old one.
		mPreviousTargetCell[0] = INVALID_CELL_INDEX;
		mPreviousTargetCell[1] = INVALID_CELL_INDEX;
		if (!isDragItemFromHere) {
			// If dragging in from a different source, update our displayed
			// items appropriately
			boolean foundEmpty = false;
			if (hasEmptySpace()) {
				foundEmpty = getFirstVacantCell(mEmptyCell);
			}
			// If no cell is free, one column is added when the limit allows, so the incoming item
			// has a slot; if not, mEmptyCell keeps its old value.
			if (!foundEmpty
					&& (mContent.getCountX() < mMaxCountX || hasInfiniteX())) {
				mContent.setGridSize(mContent.getCountX() + 1,
						mContent.getCountY());
				getFirstVacantCell(mEmptyCell);
			}
		}
	}

	public void updateDropShadowLocation(DropTarget.DragObject dragObject) {
		int[] r = DragHelper.getDragDropPoint(dragObject, null);
		findTargetCell(r[0], r[1], mTargetCell);
		if (mTargetCell[0] != mPreviousTargetCell[0]
				|| mTargetCell[1] != mPreviousTargetCell[1]) {

			// Where the item is currently being dragged over is different from
			// the previous.

			// Restart the reorder alarm.
			mReorderAlarm.cancelAlarm();
			// Each change of target restarts a 150 delay, so items shift only once the drag has
			// stayed on one cell that long.
			mReorderAlarm.setOnAlarmListener(mReorderAlarmListener);
			mReorderAlarm.setAlarm(150);

			if (mPreviousTargetCell[0] != INVALID_CELL_INDEX
					&& mPreviousTargetCell[1] != INVALID_CELL_INDEX) {
				/*
				 * the target moved away from a valid cell, so disable
				 * multiselect activation
				 */
				mDragHandler.notifyDisableMultiselectActivation();
			}
			mPreviousTargetCell[0] = mTargetCell[0];
			mPreviousTargetCell[1] = mTargetCell[1];

			mContent.visualizeDropLocation(null, dragObject.dragOutline,
					mTargetCell[0], mTargetCell[1], APP_CELL_SPANX,
					APP_CELL_SPANY, mShrinkDropShadow);
		}
	}

	public void removeDropShadow() {
		mReorderAlarm.cancelAlarm();
		mContent.clearCurrentDragOutline();
	}

	public void handleDropCompleted(DropTarget.DragObject d, boolean success) {
		if (success) {
			// Once a drag-out leaves the bar with no items, the bar is removed from its
			// ClusterLayout's adapter (when that is its parent) and deleted from the database.
			if (getItemCount() == 0) {
				/* all AppBar entries have been dragged off */
				ViewParent parent = getParent();
				if (parent instanceof ClusterLayout) {
					((ClusterLayout) parent).getAdapter().removeItem(mInfo);
				}
				LauncherModel.deleteItemFromDatabase(mLauncher, mInfo, false);
			} else {
				// Closes the gap left by the dragged item and saves each moved position.
				realTimeCollapse(true);
			}
		} else {
			if (mCurrentDragInfo != null) {
				// the drop failed, so put the dragged item back into this bar
				positionDragView(d, mCurrentDragInfo);
				mLauncher.exitSpringLoadedDragMode();
				realTimeCollapse(true);
				LauncherModel.updateTapestryHeroItem(d.dragInfo);
			}
		}
		mCurrentDragInfo = null;
	}

	public void collapseOnDragEnd() {
		if (mReorderMergingOnDragEnd) {
			realTimeMergeCollapse();
		} else {
			realTimeCollapse(false);
		}
		// Shrinks the grid back to the number of columns the remaining items need.
		setGridSizeForItems(getItemCount());
	}
}
