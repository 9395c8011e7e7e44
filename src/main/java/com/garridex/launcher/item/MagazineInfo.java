/*
 * Magazine form of the book item that adds a publication ID, date and name. It reuses BookInfo's
 * storage and cloning but claims generic2, which BookInfo uses for the sortable author. As a
 * result, writes overwrite that column and reads blank the author. The search text puts the
 * publication name before the title.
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
import com.garridex.readerlibrary.content.MagazineData;

import java.util.HashMap;

public class MagazineInfo extends BookInfo  {
    private static final String TAG = "MagazineInfo";

    public static final String COLUMN_PUBLICATION_ID = "generic2";
    public static final String COLUMN_PUBLICATION_DATE = "generic3";
    public static final String COLUMN_PUBLICATION_NAME = "iconPackage";

    public String publicationId;
    public long publicationDate;
    public String publicationName;

    public MagazineInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_MAGAZINE;
        this.status = 16;
    }

    public MagazineData getMagazineData(){
    	// Assumes bookData holds a MagazineData; any other kind throws a ClassCastException.
    	return (MagazineData)bookData;
    }
    
    protected MagazineInfo(MagazineInfo anotherMagazineInfo) {
        super(anotherMagazineInfo);
        this.publicationDate = anotherMagazineInfo.publicationDate;
        this.publicationId = anotherMagazineInfo.publicationId;
        this.publicationName = anotherMagazineInfo.publicationName;
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        // Runs after the superclass has put sortableAuthor into generic2, so this put replaces it
        // with the publication ID.
        contentValues.put(COLUMN_PUBLICATION_ID, publicationId);
        contentValues.put(COLUMN_PUBLICATION_DATE, String.valueOf(publicationDate));
        contentValues.put(COLUMN_PUBLICATION_NAME, publicationName);
    }

    @Override
    public void populateFromCursor(Cursor cursor, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        // generic2 held the publication ID, not an author, so the value the superclass read into
        // sortableAuthor is discarded.
        sortableAuthor = "";
        publicationId = cursor.getString(columnIndices.get(COLUMN_PUBLICATION_ID));
        try {
            // A null or non-numeric date string makes parseLong throw; the date then keeps its
            // previous value, which is 0 on a fresh instance.
            publicationDate = Long.parseLong(cursor.getString(columnIndices.get(COLUMN_PUBLICATION_DATE)));
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Failed parsing publicationDate for MagazineInfo " + guid +
                    ". " + nfe.getMessage());
        }
        publicationName = cursor.getString(columnIndices.get(COLUMN_PUBLICATION_NAME));
    }

    @Override
    public String toString() {
        return "MagazineInfo(publicationId=" + publicationId +
                " publicationDate=" + publicationDate +
				" publicationName=" + publicationName +") " + super.toString();
    }

    @Override
    public ItemInfo clone() {
        return new MagazineInfo(this);
    }

    @Override
    public int getMaxImageWidth(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.pinned_magazine_max_image_width);
    }

    @Override
    public int getDefaultWidth(Resources resources) {
        return getMaxImageWidth(resources);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean matchSearchKey(String searchKey) {
        String search = searchKey.toLowerCase();
        // The bookData null check guards getMagazineData below. For publication name "Weekly" and
        // title "Issue 12" the text is "weekly, issue 12", so the key "WEEK" matches.
        return bookData != null && getSearchResultTitle().
                toLowerCase().contains(search);
    }

    @Override
    public String getSearchResultTitle() {
        return getMagazineData().getPublicationName() + ", " + title;
    }
}
