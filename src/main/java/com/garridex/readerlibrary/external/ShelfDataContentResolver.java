/*
 * Reads and changes the reader's shelves through its content provider: the list of shelves, the
 * content ids on a shelf, renaming, creating a shelf with content, and adding, removing or moving
 * content between shelves. A new shelf's id is the last path segment of the returned Uri.
 */
package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.ShelfData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ShelfDataContentResolver {
    private final ContentResolver mResolver;

    public ShelfDataContentResolver(Context context) {
        mResolver = context.getContentResolver();
    }

    public ArrayList<ShelfData> getShelfData() {
        ArrayList<ShelfData> shelves = new ArrayList<ShelfData>();
        Cursor c = mResolver.query(ReaderContract.SHELVES, new String[]{"id", "name"}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    shelves.add(new ShelfData(c.getString(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
        }
        return shelves;
    }

    public HashSet<String> getShelfBookList(String shelfId) {
        HashSet<String> contentIds = new HashSet<String>();
        Cursor c = mResolver.query(ReaderContract.shelfItems(shelfId), new String[]{"content_id"},
                null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    contentIds.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return contentIds;
    }

    public void updateShelfName(String shelfId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        mResolver.update(ReaderContract.SHELVES.buildUpon().appendPath(shelfId).build(), values, null, null);
    }

    /**
     * @return the new shelf's Uri, or null when the reader refused it
     */
    public Uri addShelf(String name, HashSet<String> contentIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        Uri uri = mResolver.insert(ReaderContract.SHELVES, values);
        if (uri != null && contentIds != null) {
            addContent(uri.getLastPathSegment(), contentIds);
        }
        return uri;
    }

    /**
     * Adds and removes content on one shelf; either set may be null.
     */
    public void updateShelfContent(String shelfId, HashSet<String> added, HashSet<String> removed) {
        if (removed != null && !removed.isEmpty()) {
            mResolver.delete(ReaderContract.shelfItems(shelfId),
                    "content_id IN (" + TextUtils.join(",", Collections.nCopies(removed.size(), "?")) + ")",
                    removed.toArray(new String[0]));
        }
        if (added != null) {
            addContent(shelfId, added);
        }
    }

    /**
     * Moves content from one shelf (none when fromShelfId is null) to another.
     */
    public void moveContentToShelf(String fromShelfId, String toShelfId, String contentId) {
        HashSet<String> ids = new HashSet<String>(Collections.singleton(contentId));
        if (fromShelfId != null) {
            updateShelfContent(fromShelfId, null, ids);
        }
        updateShelfContent(toShelfId, ids, null);
    }

    public Uri moveContentToNewShelf(String fromShelfId, String name, String contentId) {
        HashSet<String> ids = new HashSet<String>(Collections.singleton(contentId));
        if (fromShelfId != null) {
            updateShelfContent(fromShelfId, null, ids);
        }
        return addShelf(name, ids);
    }

    private void addContent(String shelfId, Collection<String> contentIds) {
        ContentValues[] rows = new ContentValues[contentIds.size()];
        int i = 0;
        for (String id : contentIds) {
            rows[i] = new ContentValues();
            rows[i++].put("content_id", id);
        }
        mResolver.bulkInsert(ReaderContract.shelfItems(shelfId), rows);
    }
}
