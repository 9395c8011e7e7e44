/*
 * Base of every launcher item: its guid and the guid of the tapestry that holds it, its container,
 * type, size in pixels, place (cell, cluster orders), status bits, title and last-use stamp, and
 * the mapping of these to and from a row of the favorites table. A new item has guid "-1" until it
 * is stored. An item sits on the top row of a cluster when topOrder >= 0 and on the bottom row when
 * bottomOrder >= 0; a tall item is on both. Status bits 0x4, 0x8 and 0x10 give the resize mode
 * (horizontal, vertical, keeping the aspect ratio).
 */
package com.android.launcher2;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.HashMap;

public class ItemInfo implements MultiSelectable {
    /** Field subsets written by onAddToDatabase(ContentValues, int). */
    public static final int FIELDS_ALL = 0;
    public static final int FIELDS_POSITION = 1;
    public static final int FIELDS_SIZE = 2;
    public static final int FIELDS_TITLE = 3;
    public static final int FIELDS_USED = 4;

    public static final String NO_ID = "-1";
    private static final int RESIZE_MODE_MASK = 0xC;
    private static final int RESIZE_KEEP_ASPECT = 0x10;

    public String guid = NO_ID;
    public String parent_guid = NO_ID;
    public String container = NO_ID;
    public int itemType;
    public int spanX;
    public int spanY;
    public int minSpanX;
    public int minSpanY;
    public int cellX = -1;
    public int cellY = -1;
    public int topOrder = -1;
    public int bottomOrder = -1;
    public int status;
    public String title;
    public long mruCounter;
    /** Set while a filter or search hides the item; never stored. */
    public transient boolean isFiltered;

    public ItemInfo() {
    }

    /** Copies everything but the guid, so the copy is a new item until it is stored. */
    protected ItemInfo(ItemInfo other) {
        parent_guid = other.parent_guid;
        container = other.container;
        itemType = other.itemType;
        spanX = other.spanX;
        spanY = other.spanY;
        minSpanX = other.minSpanX;
        minSpanY = other.minSpanY;
        cellX = other.cellX;
        cellY = other.cellY;
        topOrder = other.topOrder;
        bottomOrder = other.bottomOrder;
        status = other.status;
        title = other.title;
        mruCounter = other.mruCounter;
    }

    public void onAddToDatabase(ContentValues values) {
        values.put(LauncherSettings.Favorites.GUID, guid);
        values.put(LauncherSettings.Favorites.ITEM_TYPE, itemType);
        values.put(LauncherSettings.Favorites.TITLE, title);
        values.put(LauncherSettings.Favorites.STATUS, status);
        putPosition(values);
        putSize(values);
    }

    /**
     * Writes one subset of the fields: everything (0), the place with the last-use stamp (1, and 4
     * after a use), the size and place (2) or the title (3). Subclasses add their own subsets.
     */
    public void onAddToDatabase(ContentValues values, int whichFields) {
        switch (whichFields) {
        case FIELDS_ALL:
            onAddToDatabase(values);
            break;
        case FIELDS_POSITION:
        case FIELDS_USED:
            putPosition(values);
            break;
        case FIELDS_SIZE:
            putPosition(values);
            putSize(values);
            break;
        case FIELDS_TITLE:
            values.put(LauncherSettings.Favorites.TITLE, title);
            break;
        }
    }

    private void putPosition(ContentValues values) {
        values.put(LauncherSettings.Favorites.PARENT_GUID, parent_guid);
        values.put(LauncherSettings.Favorites.CONTAINER, container);
        values.put(LauncherSettings.Favorites.CELLX, cellX);
        values.put(LauncherSettings.Favorites.CELLY, cellY);
        values.put(LauncherSettings.Favorites.TOP_ORDER, topOrder);
        values.put(LauncherSettings.Favorites.BOTTOM_ORDER, bottomOrder);
        values.put(LauncherSettings.Favorites.MRU_COUNTER, mruCounter);
    }

    private void putSize(ContentValues values) {
        values.put(LauncherSettings.Favorites.SPANX, spanX);
        values.put(LauncherSettings.Favorites.SPANY, spanY);
    }

    /** columnIndices maps each column name of the cursor to its index. */
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        guid = c.getString(columnIndices.get(LauncherSettings.Favorites.GUID));
        parent_guid = c.getString(columnIndices.get(LauncherSettings.Favorites.PARENT_GUID));
        container = c.getString(columnIndices.get(LauncherSettings.Favorites.CONTAINER));
        itemType = c.getInt(columnIndices.get(LauncherSettings.Favorites.ITEM_TYPE));
        title = c.getString(columnIndices.get(LauncherSettings.Favorites.TITLE));
        spanX = c.getInt(columnIndices.get(LauncherSettings.Favorites.SPANX));
        spanY = c.getInt(columnIndices.get(LauncherSettings.Favorites.SPANY));
        cellX = c.getInt(columnIndices.get(LauncherSettings.Favorites.CELLX));
        cellY = c.getInt(columnIndices.get(LauncherSettings.Favorites.CELLY));
        topOrder = c.getInt(columnIndices.get(LauncherSettings.Favorites.TOP_ORDER));
        bottomOrder = c.getInt(columnIndices.get(LauncherSettings.Favorites.BOTTOM_ORDER));
        status = c.getInt(columnIndices.get(LauncherSettings.Favorites.STATUS));
        mruCounter = c.getLong(columnIndices.get(LauncherSettings.Favorites.MRU_COUNTER));
    }

    /** Whether the item may be shown on the spine of the tapestry that holds it. */
    public boolean canBeHeroItem() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /** 0x10 to keep the aspect ratio, else 0x4 (horizontal), 0x8 (vertical), 0xC (both) or 0. */
    public int extractResizeMode() {
        return (status & RESIZE_KEEP_ASPECT) != 0 ? RESIZE_KEEP_ASPECT : status & RESIZE_MODE_MASK;
    }

    public boolean isResizable() {
        return extractResizeMode() != 0;
    }

    /** A view id for the item, derived from its guid. */
    public int getIdFromGuid() {
        return guid.hashCode() & 0x7fffffff;
    }

    public int getOrder(boolean isForTop) {
        return isForTop ? topOrder : bottomOrder;
    }

    public boolean isOnBothRows() {
        return topOrder >= 0 && bottomOrder >= 0;
    }

    public boolean isOnlyOnTopRow() {
        return topOrder >= 0 && bottomOrder < 0;
    }

    public boolean isOnlyOnBottomRow() {
        return topOrder < 0 && bottomOrder >= 0;
    }

    /** Stamps the item as used now; sorting by recent use puts it first. */
    public void setMostRecentlyUsed() {
        mruCounter = System.currentTimeMillis();
    }

    /** An image resized by pinning to fit the limits (0x4000) is loaded whole, not scaled to the span. */
    public boolean isOptimizedImageLoadable() {
        return (status & 0x4000) == 0;
    }

    public void setMinValues(Resources res) {
        minSpanX = minSpanY = res.getDimensionPixelSize(R.dimen.pinned_item_default_size);
    }

    /**
     * Called when the item's view is unbound. The base item keeps no reference to a view or the
     * activity; subclasses that do drop them here.
     */
    public void unbind() {
    }

    @Override
    public String toString() {
        return "ItemInfo(guid=" + guid + " parent=" + parent_guid + " container=" + container
                + " type=" + itemType + " title=" + title + " span=" + spanX + "x" + spanY
                + " cell=" + cellX + "," + cellY + " order=" + topOrder + "/" + bottomOrder
                + " status=0x" + Integer.toHexString(status) + " mru=" + mruCounter + ")";
    }
}
