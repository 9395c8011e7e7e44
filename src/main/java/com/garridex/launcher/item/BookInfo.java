/*
 * Pinned book item that stores a volume ID, sortable author and two dates in generic columns, then
 * attaches the cached BookData for that volume when loaded. Cloning goes through the copy
 * constructor, and the clone shares the source's BookData reference. Search matches a key against
 * "title, author" without regard to case.
 */
package com.garridex.launcher.item;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;
import com.garridex.launcher.library.BookDataCache;
import com.garridex.readerlibrary.content.BookData;

import java.util.HashMap;

public class BookInfo extends PinnedItemInfo implements CloneableInfo {

    private static final String TAG = "BookInfo";
    public static final String COLUMN_SORTABLE_AUTHOR = "generic2";
    public static final String COLUMN_CONTENT_ID = "generic1";
    public static final String COLUMN_DATE_ADDED = "iconResource";
    /**
     * The added date lives in a text column and is stored as a decimal string, while the last-read
     * date goes in a long column.
     */
    public static final String COLUMN_DATE_LAST_READ = "genericLong1";

    public String volumeID;
    /**
     * Date when the book was last opened.
     */
    public long dateLastRead = 0L;
    /**
     * Date when the book was imported in to the library.
     */
    public long dateAdded = 0L;
    public String sortableAuthor;
    public BookData bookData;

    public BookInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_BOOK;
        this.status = 16;
    }

    protected BookInfo(BookInfo anotherBookInfo) {
        super(anotherBookInfo);
        //the clone never keeps the 0x40 status flag.
        this.status = this.status & ~0x40;
        this.sortableAuthor = anotherBookInfo.sortableAuthor;
        this.volumeID = anotherBookInfo.volumeID;
        this.dateLastRead = anotherBookInfo.dateLastRead;
        this.dateAdded = anotherBookInfo.dateAdded;
        // The reference is shared, not copied, so the clone and its source see the same BookData
        // object.
        this.bookData = anotherBookInfo.bookData;
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        contentValues.put(COLUMN_CONTENT_ID, volumeID);
        contentValues.put(COLUMN_SORTABLE_AUTHOR, sortableAuthor);
        contentValues.put(COLUMN_DATE_LAST_READ, dateLastRead);
        contentValues.put(COLUMN_DATE_ADDED, Long.valueOf(dateAdded).toString());
    }

    @Override
    public void populateFromCursor(Cursor cursor, java.util.HashMap<String,Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        volumeID = cursor.getString(columnIndices.get(COLUMN_CONTENT_ID));
        sortableAuthor = cursor.getString(columnIndices.get(COLUMN_SORTABLE_AUTHOR));
        dateLastRead = cursor.getLong(columnIndices.get(COLUMN_DATE_LAST_READ));
        // A null string gives 0; an unparsable one leaves dateAdded at its previous value, which
        // is 0 on a fresh instance.
        String dateAddedString = cursor.getString(columnIndices.get(COLUMN_DATE_ADDED));
        try {
            dateAdded = dateAddedString != null ?
                    Long.parseLong(dateAddedString) : 0;
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Failed parsing dateAdded for BookInfo " + guid +
                    ". " + nfe.getMessage());
        }
        // Must follow the volumeID read, because the cache lookup is keyed on it.
        bookData = BookDataCache.getInstance().getBook(volumeID);
    }

    @Override
    public String toString() {
        return "BookInfo(author=" + sortableAuthor +
                " volumeID=" + volumeID +
                " dateLastRead=" + dateLastRead + ") " + super.toString();
    }

    @Override
    public ItemInfo clone() {
        return new BookInfo(this);
    }

    @Override
    public int getMaxImageWidth(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_book_max_image_width);
    }

    @Override
    public int getDefaultWidth(Resources resources) {
        return getMaxImageWidth(resources);
    }

    @Override
    public void setMinValues(Resources resource) {
        // The superclass values are set first, then both minimums are replaced: the width by the
        // book's maximum image width and the height by the cluster row's maximum item height.
        super.setMinValues(resource);
        minSpanX = getDefaultWidth(resource);
        minSpanY = resource.getDimensionPixelSize(R.dimen.cluster_row_item_max_height);
    }

    @SuppressLint("DefaultLocale")
    public boolean matchSearchKey(String searchKey) {
        String search = searchKey.toLowerCase();
        // The null check comes first because getSearchResultTitle dereferences bookData. For title
        // "Emma" and author "Jane Austen" the text is "emma, jane austen", so the key "AUS"
        // matches.
        return bookData != null && getSearchResultTitle().
                toLowerCase().contains(search);
    }

    public String getSearchResultTitle() {
        return title + ", " + bookData.getAuthor();
    }

}
