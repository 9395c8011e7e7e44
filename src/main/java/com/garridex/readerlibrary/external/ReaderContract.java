/*
 * Where the reader app publishes its data: the authority of its content provider and the URIs
 * that the resolvers of this package query, insert into, update and delete from.
 */
package com.garridex.readerlibrary.external;

import android.net.Uri;

public final class ReaderContract {
    public static final String READER_PACKAGE = "com.garridex.reader";
    public static final String AUTHORITY = READER_PACKAGE + ".provider";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /** Books, magazine issues and stacks; content/{id} is one of them. */
    public static final Uri CONTENT = Uri.withAppendedPath(BASE, "content");
    /** booklist/{BookListType}?sort={BookListSortType}&limit=&offset= pages out one list. */
    public static final Uri BOOK_LISTS = Uri.withAppendedPath(BASE, "booklist");
    /** magazines/{publicationId}/current is the issue the reader shows for a publication. */
    public static final Uri MAGAZINES = Uri.withAppendedPath(BASE, "magazines");
    /** One row: downloading (can be paused) and downloadable (can be downloaded). */
    public static final Uri DOWNLOAD_COUNTS = Uri.withAppendedPath(BASE, "download_counts");
    /** shelves/{id} is one shelf, shelves/{id}/items its content ids. */
    public static final Uri SHELVES = Uri.withAppendedPath(BASE, "shelves");
    public static final Uri TILES = Uri.withAppendedPath(BASE, "tiles");
    /** suggestions?q={key}&limit= gives store search suggestions. */
    public static final Uri SUGGESTIONS = Uri.withAppendedPath(BASE, "suggestions");
    /** covers/{imageKey} gives the path of a cover image file. */
    public static final Uri COVERS = Uri.withAppendedPath(BASE, "covers");

    public static Uri shelfItems(String shelfId) {
        return SHELVES.buildUpon().appendPath(shelfId).appendPath("items").build();
    }

    private ReaderContract() {
    }
}
