/*
 * Pinned text item that stores its text and a JSON result string in two generic columns. It sizes
 * itself from fixed text dimensions rather than from image limits.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.R;

import java.util.HashMap;

public class KoboTextInfo extends PinnedItemInfo {

    public static final String COLUMN_TEXT = "generic1";
    public static final String COLUMN_TEXT_RESULT_JSON = "generic2";

    public String text;
    public String textResultJSON;

    public KoboTextInfo() {
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_KOBO_TEXT;
        this.status = 16;
    }

    @Override
    public String toString() {
        return "KoboTextInfo(text=" + text + " textResultJSON=" + textResultJSON + ") " + super.toString();
    }

    @Override
    public void onAddToDatabase(ContentValues contentValues) {
        super.onAddToDatabase(contentValues);
        // Added after the superclass columns, in generic1 and generic2.
        contentValues.put(COLUMN_TEXT, text);
        contentValues.put(COLUMN_TEXT_RESULT_JSON, textResultJSON);
    }

    @Override
    public void populateFromCursor(Cursor cursor, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(cursor, columnIndices);
        text = cursor.getString(columnIndices.get(COLUMN_TEXT));
        textResultJSON = cursor.getString(columnIndices.get(COLUMN_TEXT_RESULT_JSON));
    }

    @Override
    public int getDefaultWidth(Resources resources) {
        // The default width equals the minimum width set in setMinValues, so a new text item
        // starts at its smallest width.
        return resources.getDimensionPixelSize(R.dimen.pinned_kobo_text_default_width);
    }

    @Override
    public void setMinValues(Resources resource) {
        // Both minimums come straight from resources. The superclass version is not called, so any
        // minimums it would set are not applied here.
        minSpanX = resource.getDimensionPixelSize(R.dimen.pinned_kobo_text_default_width);
        minSpanY = resource.getDimensionPixelSize(R.dimen.pinned_kobo_text_default_height);
    }
}
