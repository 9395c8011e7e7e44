/*
 * One tile of the activity feed, as the reader stores it: its kind, its data type (category) and
 * data id, which together name it, its date stamp, its display data (a JSON object whose keys such
 * as main_text, sub_text, header_text and image_key feed the tile's views), and the intent a tap
 * launches with its intent type. Every tile can be picked in selection mode (to open or dismiss).
 */
package com.garridex.readerlibrary.flow.model;

import android.content.Intent;

import org.json.JSONObject;

public class FlowTile implements MultiSelectable {

    private final FlowTileType mType;
    private final int mDataType;
    private final String mDataId;
    private final long mDateStamp;
    private final JSONObject mData;
    private final Intent mIntent;
    private final int mIntentType;

    public FlowTile(FlowTileType type, int dataType, String dataId, long dateStamp, JSONObject data,
                    Intent intent, int intentType) {
        mType = type;
        mDataType = dataType;
        mDataId = dataId;
        mDateStamp = dateStamp;
        mData = data != null ? data : new JSONObject();
        mIntent = intent;
        mIntentType = intentType;
    }

    public FlowTileType getType() {
        return mType;
    }

    public int getDataType() {
        return mDataType;
    }

    public String getDataId() {
        return mDataId;
    }

    public long getDateStamp() {
        return mDateStamp;
    }

    /**
     * The display value under key, or null when the tile has none.
     */
    public String getText(String key) {
        return mData.has(key) ? mData.optString(key) : null;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getIntentType() {
        return mIntentType;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
