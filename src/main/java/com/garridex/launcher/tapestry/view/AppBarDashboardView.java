/*
 * Lays out an app bar as a fixed-size hotseat grid whose width and height come from integer
 * resources, whatever the item count. Centered and absolute list indexes are treated as the same.
 * Vacant cells are searched column by column. A drop onto an empty cell is pulled back to the slot
 * just after the last occupied cell before it.
 */
package com.garridex.launcher.tapestry.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.garridex.launcher.R;

public class AppBarDashboardView extends AppBarView {

	public AppBarDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs, true);

		Resources res = getResources();
		mMaxCountX = res.getInteger(R.integer.appbar_dashboard_max_count_x);
		mMaxCountY = res.getInteger(R.integer.appbar_dashboard_max_count_y);
	}
	
	/**
	 * Moves the first vacant cell to the end of the grid so the remaining items close up.
	 */
	@Override
	protected void realTimeCollapse(boolean save) {
		int[] firstVacantCell = new int[2];
		if (getFirstVacantCell(firstVacantCell)) {
			// Target is one past the last cell; for example, a 4 by 2 grid gives index 8, so the
			// vacant cell is moved to the end.
			int targetCellIndex = mContent.getCountX() * mContent.getCountY();
			realTimeReorder(firstVacantCell, targetCellIndex, ReorderMode.INSERTION, save);
		}
	}
	
	@Override
	protected void setGridSizeForItems(int size) {
		// The grid is always set to the resource maximums, whatever the requested size.
		mContent.setGridSize(mMaxCountX, mMaxCountY);
	}

	/**
	 * Find the target cell for drop accounting for empty cells.
	 */
	@Override
	protected void findTargetCell(int x, int y, int[] targetCell) {
		int[] nearestCell = mContent.findNearestArea(x, y, 1, 1, targetCell);
		// Occupied cells are returned as found; only a vacant nearest cell is remapped.
		if (!mContent.isOccupied(nearestCell[0], nearestCell[1])) {
			// free cell, try to find real location of desired cell
			int cell = translateToAbsoluteListIndex(nearestCell);
			// Walks back from the vacant index until the previous cell is occupied. For example,
			// with cells 0 to 2 filled and nearest index 6, it checks 5, 4 and 3, then stops at
			// cell 3. With nothing filled, it ends at 0.
			for (; cell > 0; cell--) {
				translateToGridCoordsFromAbsoluteIndex(cell-1, nearestCell);
				if (mContent.isOccupied(nearestCell[0], nearestCell[1])) {
					break;
				}
			}
			// The loop leaves nearestCell holding cell-1's coordinates, so they are rewritten for
			// the final index.
			translateToGridCoordsFromAbsoluteIndex(cell, nearestCell);
		}
	}

	@Override
	protected boolean getFirstVacantCell(int[] vacantCell) {
		return mContent.getFirstVacantCellInColumns(vacantCell);
	}
	
	@Override
	protected int translateToCenteredListIndex(int[] coords) {
		// This grid has no centering offset, so both index mappings pass straight through to the
		// absolute versions.
		return translateToAbsoluteListIndex(coords);
	}
	
	@Override
	protected void translateToGridCoordsFromCenteredIndex(int index, int[] coords) {
		translateToGridCoordsFromAbsoluteIndex(index, coords);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Applied after the parent's inflation so the content grid is configured as a hotseat
		// showing item text.
		mContent.setIsHotseat(true);
		mContent.showHotseatText(true);
	}
}
