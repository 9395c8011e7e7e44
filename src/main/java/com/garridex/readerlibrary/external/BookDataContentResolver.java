/*
 * Reads the reader's titles through its content provider: pages of a book list, single titles,
 * batches of titles by id, a publication's current magazine issue and the download counts. Each
 * row becomes a BookData, MagazineData or StackData by its type. With no reader installed the
 * queries return nothing and so do these methods.
 */
package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.BookListSortType;
import com.garridex.readerlibrary.content.BookListType;
import com.garridex.readerlibrary.content.MagazineData;
import com.garridex.readerlibrary.content.StackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class BookDataContentResolver {
    private final ContentResolver mResolver;

    public BookDataContentResolver(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Page numbers start at 1.
     */
    public List<BookData> getBookList(BookListType listType, int page, int pageSize,
                                      BookListSortType sortType, String[] extraColumns) {
        // Page numbers map to a row offset of (page - 1) * pageSize, so page 1 with a size of 20
        // starts at offset 0 and page 3 starts at offset 40; the list and the sort are sent by
        // their enum constant names.
        Uri uri = ReaderContract.BOOK_LISTS.buildUpon().appendPath(listType.name())
                .appendQueryParameter("sort", sortType.name())
                .appendQueryParameter("limit", String.valueOf(pageSize))
                .appendQueryParameter("offset", String.valueOf((page - 1) * pageSize))
                .build();
        return query(uri, extraColumns, null, null);
    }

    public BookData getBookData(String id, String[] extraColumns) {
        // The id goes in as a path segment under the content Uri, and only the first row is kept,
        // so this yields null when the provider returns no row or there is no provider.
        return first(query(ReaderContract.CONTENT.buildUpon().appendPath(id).build(), extraColumns, null, null));
    }

    public List<BookData> getLocalBookDataBatch(HashSet<String> ids, String[] extraColumns) {
        // An empty set returns a fresh empty list before any query is made, so the IN clause below
        // never has zero placeholders.
        if (ids.isEmpty()) {
            return new ArrayList<BookData>();
        }
        // Builds one "?" per id, so three ids give "id IN (?,?,?)"; the ids are bound in the set's
        // iteration order, and the rows come back in whatever order the provider returns them.
        String placeholders = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        return query(ReaderContract.CONTENT, extraColumns, "id IN (" + placeholders + ")",
                ids.toArray(new String[0]));
    }

    public BookData getMagazineCurrentIssue(String publicationId, String[] extraColumns) {
        // Builds magazines/{publicationId}/current and returns the first row as the issue, or null
        // when there is none.
        Uri uri = ReaderContract.MAGAZINES.buildUpon().appendPath(publicationId).appendPath("current").build();
        return first(query(uri, extraColumns, null, null));
    }

    /**
     * @return {titles downloading now, library titles that can still be downloaded}
     */
    public int[] getDownloadCounts() {
        // Both counts stay 0 when the provider is absent or returns no row.
        int[] counts = new int[2];
        Cursor c = mResolver.query(ReaderContract.DOWNLOAD_COUNTS, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the row lacks either column; the finally
                    // block still closes the cursor.
                    counts[0] = c.getInt(c.getColumnIndexOrThrow("downloading"));
                    counts[1] = c.getInt(c.getColumnIndexOrThrow("downloadable"));
                }
            } finally {
                c.close();
            }
        }
        return counts;
    }

    private List<BookData> query(Uri uri, String[] extraColumns, String selection, String[] args) {
        // The LinkedHashSet keeps BookData.COLUMNS first and in order, and it drops any extra
        // column already listed, so a name is never projected twice.
        LinkedHashSet<String> columns = new LinkedHashSet<String>(Arrays.asList(BookData.COLUMNS));
        if (extraColumns != null) {
            columns.addAll(Arrays.asList(extraColumns));
        }
        List<BookData> result = new ArrayList<BookData>();
        // A null cursor, as with no reader installed, leaves the list empty; a null sort order
        // leaves row order to the provider.
        Cursor c = mResolver.query(uri, columns.toArray(new String[0]), selection, args, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    result.add(create(c));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    private static BookData create(Cursor c) {
        // Calling equals on the literal also handles a null type, so any row that is neither
        // "magazine" nor "stack" becomes a plain BookData.
        String type = c.getString(c.getColumnIndexOrThrow("type"));
        if ("magazine".equals(type)) {
            return new MagazineData(c);
        } else if ("stack".equals(type)) {
            return new StackData(c);
        }
        return new BookData(c);
    }

    private static BookData first(List<BookData> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
