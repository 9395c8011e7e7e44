/*
 * Holds the selection-mode state: whether a session is active, whether it allows only one item,
 * and the set of selected items. Every change is broadcast to the registered listeners. Listeners
 * also act as the source of all selectable items through appendSelectableItems, which is used by
 * select all and by areAllItemsSelected. A session starts with beginMultiSelect or
 * beginSingleSelect, and finishMultiSelect ends it and clears the selection.
 */
package com.garridex.launcher.multiselect;

import android.util.Log;
import android.view.View;

import com.android.launcher2.ItemInfo;
import com.garridex.launcher.tapestry.view.BreadcrumbView;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MultiSelectManager {

    public static final String TAG = MultiSelectManager.class.getSimpleName();

    public interface OnMultiSelectListener {
        void onBeginMultiSelect();
        void onFinishMultiSelect();
        void onItemSelected(MultiSelectable item);
        void onAllItemsSelected();
        void onItemDeselected(MultiSelectable item);
        void onAllItemsDeselected();
        void appendSelectableItems(HashSet<MultiSelectable> items);
    }

    private boolean mActive = false;
    private boolean mIsSingleSelect = false;
    /**
     * A hash set, so selecting the same item twice keeps one entry but still notifies the
     * listeners.
     */
    private HashSet<MultiSelectable> mSelectedItems = new HashSet<MultiSelectable>();
    private HashSet<OnMultiSelectListener> mListeners = new HashSet<OnMultiSelectListener>();

    public void addListener(OnMultiSelectListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnMultiSelectListener listener) {
        mListeners.remove(listener);
    }

    public boolean isActive() {
        return mActive;
    }

    public void beginMultiSelect() {
        beginSelection(false);
    }

    public void beginSingleSelect() {
        beginSelection(true);
    }

    /**
     * Does nothing while a session is active, so the mode cannot switch partway through a session.
     */
    private void beginSelection(boolean isSingleSelect) {
        if (!mActive) {
            mActive = true;
            mIsSingleSelect = isSingleSelect;
            for (OnMultiSelectListener listener : mListeners) {
                listener.onBeginMultiSelect();
            }
        }
    }

    public void finishMultiSelect() {
        if (mActive) {
            mActive = false;
            // The single-select flag must be cleared before deselectAllItems, because that method
            // does nothing in single-select mode and the selection would survive otherwise.
            mIsSingleSelect = false;
            deselectAllItems();
            for (OnMultiSelectListener listener : mListeners) {
                listener.onFinishMultiSelect();
            }
        }
    }

    public void selectItem(MultiSelectable item) {
        // In single-select mode, the first selection is added. With one item already selected, any
        // further select call ends the session and clears the selection instead of adding the
        // item.
        if (mIsSingleSelect && isSingleItemSelected()) {
            finishMultiSelect();
        } else if (item.isSelectable()) {
            mSelectedItems.add(item);
            for (OnMultiSelectListener listener : mListeners) {
                listener.onItemSelected(item);
            }
        } else {
            Log.w(TAG, "Attempted to select unselectable item: " + item);
        }
    }

    public void selectAllItems() {
        if (!mIsSingleSelect) {
            for (OnMultiSelectListener listener : mListeners) {
                // Listeners add their selectable items directly into the live selection, and the
                // entries that cannot be selected are then filtered out.
                listener.appendSelectableItems(mSelectedItems);
            }
            for (Iterator<MultiSelectable> iterator = mSelectedItems.iterator(); iterator.hasNext();) {
                if (!iterator.next().isSelectable()) {
                    iterator.remove();
                }
            }
            for (OnMultiSelectListener listener : mListeners) {
                listener.onAllItemsSelected();
            }
        }
    }

    public void deselectItem(MultiSelectable item) {
        // Deselecting in single-select mode ends the whole session rather than removing just the
        // one item.
        if (mIsSingleSelect) {
            finishMultiSelect();
        } else {
            mSelectedItems.remove(item);
            for (OnMultiSelectListener listener : mListeners) {
                listener.onItemDeselected(item);
            }
        }
    }

    public void deselectAllItems() {
        if (!mIsSingleSelect) {
            mSelectedItems.clear();
            for (OnMultiSelectListener listener : mListeners) {
                listener.onAllItemsDeselected();
            }
        }
    }

    public HashSet<MultiSelectable> getSelectedItems() {
        // Returns the live set, so callers see later changes and any changes they make alter the
        // selection.
        return mSelectedItems;
    }

    public List<ItemInfo> getSelectedItemInfos() {
        List<ItemInfo> result = new ArrayList<ItemInfo>();
        for (MultiSelectable item : mSelectedItems) {
            if (item instanceof ItemInfo) {
                result.add((ItemInfo) item);
            }
        }
        return result;
    }

    public ItemInfo getFirstItemInfo() {
        for (MultiSelectable item : mSelectedItems) {
            if (item instanceof ItemInfo) {
                return (ItemInfo) item;
            }
        }
        return null;
    }

    public boolean isItemSelected(MultiSelectable item) {
        return mSelectedItems.contains(item);
    }

    public boolean isSingleItemSelected() {
        return mSelectedItems.size() == 1;
    }

    public boolean isSingleSelectEnabled() {
        return mIsSingleSelect;
    }

    public boolean areAllItemsSelected() {
        HashSet<MultiSelectable> allItems = new HashSet<MultiSelectable>();
        for (OnMultiSelectListener listener : mListeners) {
            listener.appendSelectableItems(allItems);
        }
        // True when the listeners offer no items at all. For example, with two offered items and
        // both selected it returns true, and with one of them selected it returns false.
        return allItems.size() == 0 || mSelectedItems.containsAll(allItems);
    }

    public static boolean allowSelectionOnView(View v) {
        return !(v instanceof BreadcrumbView);
    }

}
