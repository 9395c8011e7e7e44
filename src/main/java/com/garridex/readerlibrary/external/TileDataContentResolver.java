/*
 * Reads and changes the activity feed's tiles, which the reader keeps: add or replace a tile (a
 * tile is named by its data type and data id), delete one, list them all, and build a tile's
 * context menu (open it, dismiss it).
 */
package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.flow.ui.ContextMenuItem;
import com.garridex.readerlibrary.flow.ui.FlowAdapter;

import java.util.ArrayList;
import java.util.List;

public class TileDataContentResolver {
    /** Columns of the cursor that getTiles returns. */
    public static final String[] TILE_COLUMNS = {
            "tile_type", "data_type", "data_id", "date_stamp", "data", "intent", "intent_type"
    };

    /** Action of a tile's dismiss item (extras data_type, data_id, date_stamp, TRACKING_URL). */
    public static final String ACTION_DISMISS_TILE = ReaderContract.READER_PACKAGE + ".action.DISMISS_TILE";

    private final Context mContext;
    private final ContentResolver mResolver;

    public TileDataContentResolver(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * Stores a tile of the given FlowTileType name, replacing the tile with the same data type
     * and id. The date stamp becomes now.
     *
     * @param data the tile's display data as a JSON object string, may be null
     */
    public void addOrReplaceTile(String tileType, String dataId, int dataType, String data) {
        ContentValues values = new ContentValues();
        values.put("tile_type", tileType);
        values.put("data_id", dataId);
        values.put("data_type", dataType);
        values.put("date_stamp", System.currentTimeMillis());
        values.put("data", data);
        mResolver.insert(ReaderContract.TILES, values);
    }

    /**
     * Deletes the tile with this data type and id; a dateStamp of 0 matches any date stamp.
     */
    public void deleteTile(int dataType, String dataId, long dateStamp) {
        if (dateStamp == 0) {
            mResolver.delete(ReaderContract.TILES, "data_type = ? AND data_id = ?",
                    new String[]{String.valueOf(dataType), dataId});
        } else {
            mResolver.delete(ReaderContract.TILES, "data_type = ? AND data_id = ? AND date_stamp = ?",
                    new String[]{String.valueOf(dataType), dataId, String.valueOf(dateStamp)});
        }
    }

    /**
     * All tiles, newest first, with TILE_COLUMNS: "intent" is an intent URI (Intent.toUri with
     * URI_INTENT_SCHEME) or null, "data" a JSON object string or null. The caller closes the
     * cursor; null when the reader is not there.
     */
    public Cursor getTiles() {
        return mResolver.query(ReaderContract.TILES, TILE_COLUMNS, null, null, "date_stamp DESC");
    }

    /**
     * The tile's menu: open (the tile's own intent, when it has one) and dismiss (asks the reader
     * to drop the tile), titled with the host's labels for these actions.
     */
    public List<ContextMenuItem> getContextMenuItems(int dataType, String dataId, long dateStamp,
                                                     Intent intent, int intentType, String trackingUrl) {
        List<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
        if (intent != null) {
            items.add(new ContextMenuItem(mContext.getString(R.string.multiselect_option_open_tile), intent,
                    intentType));
        }
        Intent dismiss = new Intent(ACTION_DISMISS_TILE)
                .setPackage(ReaderContract.READER_PACKAGE)
                .putExtra("data_type", dataType)
                .putExtra("data_id", dataId)
                .putExtra("date_stamp", dateStamp)
                .putExtra("TRACKING_URL", trackingUrl);
        items.add(new ContextMenuItem(mContext.getString(R.string.multiselect_option_dismiss_tile), dismiss,
                FlowAdapter.INTENT_TYPE_BROADCAST));
        return items;
    }
}
