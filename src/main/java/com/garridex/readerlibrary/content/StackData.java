/*
 * A stack of the reader (a series or bundle of titles shown as one item): a BookData with a
 * description.
 */
package com.garridex.readerlibrary.content;

import android.database.Cursor;

public class StackData extends BookData {
    private String mDescription;

    public StackData(Cursor c) {
        super(c);
        mDescription = string(c, "description", "");
    }

    @Override
    public void set(BookData other) {
        super.set(other);
        if (other instanceof StackData) {
            mDescription = ((StackData) other).mDescription;
        }
    }

    public String getDescription() {
        return mDescription;
    }
}
