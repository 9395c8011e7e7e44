/*
 * Keeps two ordered rows of launcher items, top and bottom, and exposes them to a list view as one
 * sequence: top row first, then bottom row. The same item object may sit in both rows; a unique
 * set holds each item once, and the binding context finds an item's neighbour with the same
 * parent_guid across both rows. Every public change (setData, insertItem, removeItem(s), and the
 * help and view-more setters) ends in checkEmptyItemsAndNotify. That method adds or removes the
 * help placeholder and the view-more placeholder, then notifies observers. The ModelBinder
 * creates, refreshes and unbinds views and reports view types and widths.
 */
package com.garridex.launcher.tapestry;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.ModelBinder;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.HelpItemInfo;
import com.garridex.launcher.item.PocketMoreInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "ClusterAdapter";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    private ModelBinder mBinder;
    private ArrayList<ItemInfo> mTopItems = new ArrayList<ItemInfo>();
    private ArrayList<ItemInfo> mBottomItems = new ArrayList<ItemInfo>();
    /**
     * Holds every item once, even when it sits in both rows. The help placeholder is never added
     * here, and an item trimmed for the view-more limit is taken out.
     */
    private HashSet<ItemInfo> mUniqueItemSet = new HashSet<ItemInfo>();
    private HelpItemInfo mHelpItemInfo;
    private PocketMoreInfo mViewMoreInfo;
    /**
     * Limit on real items before the view-more placeholder replaces the last one. Set only through
     * setViewMoreItemInfo.
     */
    private int mFullItemCount;

    private ModelBinder.IBindingContext mBindingContext = new ModelBinder.IBindingContext() {
        // Walks from the item's index in steps of inc and returns the first non-null entry with
        // the same parent_guid. If the item is not in the list, indexOf gives -1: a forward scan
        // then starts at index 0, and a backward scan starts at -2 and returns null at once.
        private ItemInfo getFromItems(ItemInfo item, List<ItemInfo> items, int inc) {
            int index = items.indexOf(item) + inc;
            while (index >= 0 && index < items.size()) {
                ItemInfo rv = items.get(index);
                if (rv != null && rv.parent_guid.equals(item.parent_guid)) {
                    return rv;
                }
                index += inc;
            }
            return null;
        }

        private ItemInfo getFromEitherItems(ItemInfo item, boolean isSuccessor) {
            ItemInfo rv = null;
            int inc = isSuccessor ? 1 : -1;
            ItemInfo topItem = getFromItems(item, mTopItems, inc);
            ItemInfo bottomItem = getFromItems(item, mBottomItems, inc);
            // An item with both orders non-negative is in both rows, so the two candidates must be
            // reconciled. If both are found and neither rule below picks one, the state is treated
            // as inconsistent and an exception is thrown.
            if (item.topOrder >= 0 && item.bottomOrder >= 0) {
                if (topItem == bottomItem) {
                    rv = topItem;
                } else if (topItem == null) {
                    rv = bottomItem;
                } else if (bottomItem == null) {
                    rv = topItem;
                } else if (topItem.isOnlyOnTopRow() && bottomItem.isOnlyOnBottomRow()) {
                    // Going forward, the top-only neighbour wins; going backward, the bottom-only
                    // one does.
                    rv = isSuccessor ? topItem : bottomItem;
                } else if (topItem.isOnlyOnTopRow() && bottomItem.isOnBothRows()) {
                    rv = topItem;
                } else if (topItem.isOnBothRows() && bottomItem.isOnlyOnBottomRow()) {
                    rv = bottomItem;
                } else {
                    throw new IllegalStateException("Different double items found for successor or predecessor!");
                }
            } else if (item.topOrder >= 0) {
                rv = getFromItems(item, mTopItems, inc);
            } else if (item.bottomOrder >= 0) {
                rv = getFromItems(item, mBottomItems, inc);
            }
            return rv;
        }

        @Override
        public ItemInfo getSuccessor(ItemInfo item) {
            return getFromEitherItems(item, true);
        }

        @Override
        public ItemInfo getPredecessor(ItemInfo item) {
            return getFromEitherItems(item, false);
        }
    };

    public ClusterAdapter(ModelBinder binder) {
        mBinder = binder;
    }

    @Override
    public int getCount() {
        return mTopItems.size() + mBottomItems.size();
    }

    public int getTopStartIndex() {
        return 0;
    }

    public int getTopEndIndex() {
        return mTopItems.size();
    }

    public int getBottomStartIndex() {
        return mTopItems.size();
    }

    public int getBottomEndIndex() {
        return mTopItems.size() + mBottomItems.size();
    }

    /**
     * Scans the whole row without stopping, so it returns the last index whose guid matches, or -1
     * if none does.
     */
    public int getRowIndex(boolean isBottom, String guid) {
        int pos = -1;
        ArrayList<ItemInfo> listToUse = mTopItems;
        if (isBottom) {
            listToUse = mBottomItems;
        }
        for (int i = 0; i < listToUse.size(); i++) {
            ItemInfo item = listToUse.get(i);
            if (item.guid.equals(guid)) {
                pos = i;
            }
        }
        return pos;
    }

    @Override
    public ItemInfo getItem(int position) {
        ItemInfo rv = null;
        // Example: with 3 top items, position 4 maps to bottom index 1. Positions outside
        // 0..getCount()-1 give null.
        if (position >= 0 && position < getCount()) {
            if (position < mTopItems.size()) {
                rv = mTopItems.get(position);
            } else {
                rv = mBottomItems.get(position - mTopItems.size());
            }
        }
        return rv;
    }
    
    public ArrayList<BookInfo> getBookList() {
        ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();
        // First get all books on top row
        for (ItemInfo info : mTopItems) {
            if (info instanceof BookInfo) {
                bookList.add((BookInfo) info);
            }
        }
        // Then get non-doubles on bottom row. If double, it's already added
        for (ItemInfo info : mBottomItems) {
            // An item on both rows was already taken from the top row, so skipping it here keeps
            // each book in the list once.
            if (!info.isOnBothRows() && info instanceof BookInfo) {
                bookList.add((BookInfo) info);
            }
        }
        return bookList;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return mBinder.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    public int getItemViewType(ItemInfo item) {
        return mBinder.getItemViewType(item);
    }

    public void unbindView(View view, ItemInfo item) {
        mBinder.unbindViewForItem(view, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(getItem(position), convertView, parent);
    }

    public View getView(ItemInfo item, View convertView, ViewGroup parent) {
        return mBinder.getViewForItem(item, parent, convertView, mBindingContext);
    }

    public void refreshView(ItemInfo item, View view) {
        mBinder.refreshViewForItem(item, view, mBindingContext);
    }

    static public class TopAndBottomItems {
        public ArrayList<ItemInfo> topItems;
        public ArrayList<ItemInfo> bottomItems;
    }

    /**
     * Copies both lists into the adapter's own lists. Later changes to the caller's lists
     * therefore have no effect here.
     */
    public void setData(List<ItemInfo> topItems, List<ItemInfo> bottomItems) {
        mTopItems.clear();
        mTopItems.addAll(topItems);
        mBottomItems.clear();
        mBottomItems.addAll(bottomItems);

        mUniqueItemSet.clear();
        mUniqueItemSet.addAll(topItems);
        mUniqueItemSet.addAll(bottomItems);

        checkEmptyItemsAndNotify();
    }

    public void insertItem(ItemInfo itemInfo) {
        innerInsertItem(itemInfo);

        checkEmptyItemsAndNotify();
    }

    public void removeItem(ItemInfo itemInfo) {
        if (innerRemoveItem(itemInfo)) {
            checkEmptyItemsAndNotify();
        }
    }

    public void removeItems(ArrayList<ItemInfo> itemInfos) {
        boolean removed = false;
        for (int i = 0; i < itemInfos.size(); i++) {
            // Uses |= rather than ||, so every item is removed even after one removal has already
            // succeeded.
            removed |= innerRemoveItem(itemInfos.get(i));
        }
        if (removed) {
            checkEmptyItemsAndNotify();
        }
    }

    public void checkEmptyItemsAndNotify() {
        if (mHelpItemInfo != null) {
            // When no items remain, the help placeholder goes into the top row. It is removed only
            // once the count reaches 2, because a count of 1 may be the placeholder alone.
            if (isEmpty() == true) {
                mTopItems.add(mHelpItemInfo);
            } else {
                if (getCount() >= 2) {
                    removeEmptyItemInfo();
                }
            }
        }

        if (mViewMoreInfo != null) {
            // 1. calculate real item count
            boolean isViewMoreInfoAdded = (mTopItems.contains(mViewMoreInfo) || mBottomItems.contains(mViewMoreInfo));
            // getCount() includes the view-more placeholder if it is present, so it is subtracted
            // here to count real items only.
            int countWithoutViewMoreInfo = getCount() - (isViewMoreInfoAdded ? 1 : 0);

            // 2. check if exceeds limit
            if (countWithoutViewMoreInfo > mFullItemCount) {
                // Remove the last item of the longer row, the top row if both are equal
                ItemInfo itemToRemove = null;
                // Take the placeholder out first so that only a real item is dropped; it is
                // appended again below.
                mTopItems.remove(mViewMoreInfo);
                mBottomItems.remove(mViewMoreInfo);
                int topItemCount = mTopItems.size();
                int btmItemCount = mBottomItems.size();
                // Example: limit 10, top 6, bottom 5, placeholder absent. The count 11 exceeds 10,
                // top is not shorter, so the last top item is dropped and the placeholder
                // appended, giving top 6 (5 real) and bottom 5. Each call drops at most one item.
                if (topItemCount >= btmItemCount) {
                    itemToRemove = mTopItems.remove(topItemCount - 1);
                    mTopItems.add(mViewMoreInfo);
                } else {
                    itemToRemove = mBottomItems.remove(btmItemCount - 1);
                    mBottomItems.add(mViewMoreInfo);
                }
                mUniqueItemSet.remove(itemToRemove);
            } else if (getCount() < mFullItemCount) {
                // 3. remove More_Info.
                mTopItems.remove(mViewMoreInfo);
                mBottomItems.remove(mViewMoreInfo);
            }
        }
        
        notifyDataSetChanged();
    }

    /**
     * Renumbers one row's orders as 128, 256, 384… in list order. Only items whose order actually
     * changed go into itemsToUpdate, keyed by guid, so a later insert can fall between two
     * neighbours.
     */
    public void normalizeAndGetNewItemOrder(boolean useTop, HashMap<String, ItemInfo> itemsToUpdate) {
        final int ITEM_ORDER_INTERVAL = 128;
        int currentOrder = ITEM_ORDER_INTERVAL;
        if (useTop) {
            for (ItemInfo item : mTopItems) {
                if (item.topOrder != currentOrder) {
                    item.topOrder = currentOrder;
                    itemsToUpdate.put(item.guid, item);
                }
                currentOrder += ITEM_ORDER_INTERVAL;
            }
        } else {
            for (ItemInfo item : mBottomItems) {
                if (item.bottomOrder != currentOrder) {
                    item.bottomOrder = currentOrder;
                    itemsToUpdate.put(item.guid, item);
                }
                currentOrder += ITEM_ORDER_INTERVAL;
            }
        }
    }
    
    /**
     * Example: top orders [128, 256, 384] and a new topOrder of 300. The backward scan stops at
     * 256 (index 1) and inserts at index 2. Equal orders go after the existing ones, entries with
     * order -1 are skipped, and if nothing qualifies the item goes to the front. An item with both
     * orders set is placed in both rows.
     */
    private void innerInsertItem(ItemInfo itemInfo) {
        // insert after the last item of each row whose order is not greater
        boolean added = false;
        if (itemInfo.topOrder >= 0) {
            for (int i = mTopItems.size() - 1; i >= 0; --i) {
                if (mTopItems.get(i).topOrder != -1
                        && mTopItems.get(i).topOrder <= itemInfo.topOrder) {
                    mTopItems.add(i + 1, itemInfo);
                    added = true;
                    break;
                }
            }
            if (!added) {
                mTopItems.add(0, itemInfo);
            }
        }

        added = false;
        if (itemInfo.bottomOrder >= 0) {
            for (int i = mBottomItems.size() - 1; i >= 0; --i) {
                if (mBottomItems.get(i).bottomOrder != -1
                        && mBottomItems.get(i).bottomOrder <= itemInfo.bottomOrder) {
                    mBottomItems.add(i + 1, itemInfo);
                    added = true;
                    break;
                }
            }
            if (!added) {
                mBottomItems.add(0, itemInfo);
            }
        }

        mUniqueItemSet.add(itemInfo);
    }
    
    private boolean innerRemoveItem(ItemInfo itemInfo) {
        mUniqueItemSet.remove(itemInfo);
        // Uses the non-short-circuit | so the item is removed from both rows even when the top
        // removal succeeds.
        return mTopItems.remove(itemInfo) | mBottomItems.remove(itemInfo);
    }

    private void dumpItems() {
        Log.d(TAG, "Top items:");
        for (ItemInfo item : mTopItems) {
            Log.d(TAG, item.toString());
        }
        Log.d(TAG, "Bottom items:");
        for (ItemInfo item : mBottomItems) {
            Log.d(TAG, item.toString());
        }
    }

    public void setEmptyItemInfo(HelpItemInfo helpItemInfo) {
        mHelpItemInfo = helpItemInfo;
        checkEmptyItemsAndNotify();
    }

    public void removeEmptyItemInfo() {
        if (mHelpItemInfo != null) {
            // The field is cleared through setEmptyItemInfo(null) before removal. The nested
            // checkEmptyItemsAndNotify calls then skip the help branch instead of re-adding the
            // placeholder.
            ItemInfo helpInfo = mHelpItemInfo;
            setEmptyItemInfo(null);
            removeItem(helpInfo);
        }
    }

    /**
     * Stores the placeholder and limit, then re-applies them at once to the current rows.
     */
    public void setViewMoreItemInfo(PocketMoreInfo viewMoreInfo, int fullItemCount) {
        mViewMoreInfo = viewMoreInfo;
        mFullItemCount = fullItemCount;
        checkEmptyItemsAndNotify();
    }

    public int getItemWidth(ItemInfo itemInfo) {
        return mBinder.getItemTotalWidth(itemInfo);
    }

    public Set<ItemInfo> getUniqueItems() {
        // Returns the adapter's own set, not a copy, so it reflects later changes.
        return mUniqueItemSet;
    }
}
