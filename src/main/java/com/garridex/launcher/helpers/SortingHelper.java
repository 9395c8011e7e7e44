/*
 * Splits a sorted list of launcher items into a top row and a bottom row, balancing the rows by
 * accumulated span width and giving each item a stepped order value on its row. Running widths,
 * orders and the set of placed two-row items are static fields. They are reset at the start of
 * each populate call, so calls must not overlap. Unfiltered items are placed first and filtered
 * ones after, continuing the same running totals.
 */
package com.garridex.launcher.helpers;

import com.android.launcher2.ItemInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class SortingHelper {

	/**
	 * Order values advance by 128 for each item placed on a row, so a row's first item gets 128
	 * and its second gets 256.
	 */
	protected static final int ORDER_WIDTH = 128;

	protected static int mTopOrder = 0;
	protected static int mBottomOrder = 0;
	protected static int mTopWidth = 0;
	protected static int mBottomWidth = 0;
	
	protected static HashSet<ItemInfo> mAddedDoubleItems = new HashSet<ItemInfo>();

	private static void resetValues() {
        mTopOrder = 0;
        mBottomOrder = 0;
        mTopWidth = 0;
        mBottomWidth = 0;
        mAddedDoubleItems.clear();
	}

	/**
	 * Ordered by width from left-top to right-top and left-bottom to
	 * right-bottom where top and bottom rows can be the same row.
	 */
	public static void populateTopAndBottomOrderList(
			ArrayList<? extends ItemInfo> sortedUnifiedItemList,
			ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems) {
		resetValues();
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
		ArrayList<ItemInfo> filtered = new ArrayList<ItemInfo>();
		for (int i = 0; i < sortedUnifiedItemList.size(); i++) {
			ItemInfo info = sortedUnifiedItemList.get(i);
			
			if (info.isOnBothRows() && mAddedDoubleItems.contains(info)) {
				continue;
			}

			if (!info.isFiltered) {
				list.add(info);
			}
			else {
				filtered.add(info);
			}
		}
		// Filtered items are appended after all unfiltered ones, so they always come last on both
		// rows.
		appendItemsToLists(list, topItems, bottomItems);
		appendItemsToLists(filtered, topItems, bottomItems);
	}
	
	private static void appendItemsToLists(ArrayList<ItemInfo> list,
											ArrayList<ItemInfo> topItems,
											ArrayList<ItemInfo> bottomItems) {
		for (int i = 0; i < list.size(); i++) {
			ItemInfo info = list.get(i);
			// A two-row item first raises the narrower row's width to match the wider one, so it
			// starts at the same column on both rows. Example: with top 3, bottom 1 and an item of
			// span 2, both rows become 3 and then 5. mAddedDoubleItems keeps it from being placed
			// twice.
			if (info.isOnBothRows()) {
				if (!mAddedDoubleItems.contains(info)) {
					if (mTopWidth > mBottomWidth) {
						mBottomWidth = mTopWidth;
					} else if (mBottomWidth > mTopWidth) {
						mTopWidth = mBottomWidth;
					}
					info.topOrder = mTopOrder + ORDER_WIDTH;
					info.bottomOrder = mBottomOrder + ORDER_WIDTH;
					topItems.add(info);
					bottomItems.add(info);
					mAddedDoubleItems.add(info);
					mTopWidth += info.spanX;
					mBottomWidth += info.spanX;
					mTopOrder = mTopOrder + ORDER_WIDTH;
					mBottomOrder = mBottomOrder + ORDER_WIDTH;
				}
			} else {
				// A single-row item goes to the row that is not wider, with ties going to the top.
				// The other row's order is set to -1.
				if (mTopWidth <= mBottomWidth) {
					info.bottomOrder = -1;
					info.topOrder = mTopOrder + ORDER_WIDTH;
					mTopOrder = mTopOrder + ORDER_WIDTH;
					mTopWidth += info.spanX;
					topItems.add(info);
				} else {
					info.topOrder = -1;
					info.bottomOrder = mBottomOrder + ORDER_WIDTH;
					mBottomOrder = mBottomOrder + ORDER_WIDTH;
					mBottomWidth += info.spanX;
					bottomItems.add(info);
				}
			}
		}
	}
}
