/*
 * A shelf of the reader: its id and name.
 */
package com.garridex.readerlibrary.content;

public class ShelfData {
    private final String mId;
    private final String mName;

    public ShelfData(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
