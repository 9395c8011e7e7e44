/*
 * Adapter of the activity feed. loadData (off the main thread) reads the reader's tiles through
 * TileDataContentResolver and then, on the main thread, rebuilds the list with addTile, oldest
 * first, each new tile going to the top. getView inflates the layout of the tile's kind and binds
 * the tile; a tap launches the tile's intent and, with a context menu factory set, a long press
 * shows the tile's context menu. registerReceiver reloads the feed whenever the reader's tiles
 * change. The host activity can change (setActivity), so views and launches use the current one.
 *
 * Intent types: INTENT_TYPE_BROADCAST intents are broadcast, all others start an activity.
 */
package com.garridex.readerlibrary.flow.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.pocket.PocketUtils;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.CachingImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the reader's tiles as a list of tile views. loadData reads the tiles on a background
 * thread and posts a rebuild of mTiles to the main thread, followed by a change notification.
 * FlowView-style observers registered here are held in this class's own DataSetObservable, so
 * notifyDataSetChanged reaches them. getView binds each tile to a view of its tile type and wires
 * tap and long-press handlers that go through launchIntent and showContextMenu. registerReceiver
 * watches ReaderContract.TILES, and each change reloads the whole list. mActivity can be swapped
 * at any time, and launches read it at tap time.
 */
public class FlowAdapter extends BaseAdapter {

    private static final String TAG = "FlowAdapter";

    public static final int INTENT_TYPE_ACTIVITY = 0;
    public static final int INTENT_TYPE_ACTIVITY_CLEAR_TOP = 1;
    public static final int INTENT_TYPE_BROADCAST = 2;

    /**
     * Application context, so the tile queries and the content observer do not hold on to the
     * activity passed in.
     */
    private final Context mContext;
    private final CachingImageLoader mImageLoader;
    /**
     * Bound to the main looper, so both the content observer callbacks and the list rebuild posted
     * by loadData run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final DataSetObservable mObservable = new DataSetObservable();
    /**
     * Read and changed only on the main thread: through the posted rebuild, removeItem and the
     * adapter getters.
     */
    private final ArrayList<FlowTile> mTiles = new ArrayList<FlowTile>();
    private Activity mActivity;
    private AbstractContextMenuFactory mContextMenuFactory;
    private String mTrackingUrl;

    /**
     * onChange arrives on the main thread through mHandler, so the reload is pushed to a
     * background task because loadData queries the content resolver on the calling thread.
     */
    private final ContentObserver mTilesObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    loadData();
                }
            }.submit();
        }
    };
    /**
     * Guards against registering or unregistering the same observer twice when registerReceiver or
     * unregisterReceiver is called repeatedly.
     */
    private boolean mObserving;

    public FlowAdapter(Activity activity, CachingImageLoader imageLoader) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mImageLoader = imageLoader;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setContextMenuFactory(AbstractContextMenuFactory factory) {
        mContextMenuFactory = factory;
    }

    /**
     * Passed to the reader with the tiles' context menu actions.
     */
    public void setTrackingUrl(String trackingUrl) {
        mTrackingUrl = trackingUrl;
    }

    /**
     * Reads the tiles on the calling (background) thread and shows them on the main thread.
     */
    public void loadData() {
        // A null cursor or an empty result gives an empty list, which still clears the feed below.
        final List<FlowTile> tiles = readTiles();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTiles.clear();
                // Walks the list backwards because addTile inserts at index 0, so the final order
                // matches the cursor: rows A, B, C are added as C, then B, then A, and the result
                // is A, B, C.
                for (int i = tiles.size() - 1; i >= 0; i--) {
                    addTile(tiles.get(i));
                }
                notifyDataSetChanged();
            }
        });
    }

    private List<FlowTile> readTiles() {
        List<FlowTile> tiles = new ArrayList<FlowTile>();
        // Opens a fresh resolver for each read; the cursor is closed in the finally block even
        // when a column lookup throws.
        Cursor cursor = new TileDataContentResolver(mContext).getTiles();
        if (cursor == null) {
            return tiles;
        }
        try {
            while (cursor.moveToNext()) {
                FlowTileType type = FlowTileType.fromName(cursor.getString(cursor.getColumnIndexOrThrow("tile_type")));
                // Rows with a tile_type that fromName does not know are skipped instead of failing
                // the whole read.
                if (type == null) {
                    continue;
                }
                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                String intentUri = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
                int intentType = cursor.getInt(cursor.getColumnIndexOrThrow("intent_type"));
                Intent intent = null;
                // A malformed intent URI is logged and leaves the intent null, so a tap on the
                // tile does nothing unless a Pocket fallback applies below.
                try {
                    intent = intentUri != null ? Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME) : null;
                } catch (URISyntaxException e) {
                    Log.w(TAG, "Bad tile intent: " + intentUri);
                }
                // The two Pocket tile kinds get a built-in intent when the row has none, and the
                // row's intent_type is overridden to match it.
                if (intent == null && type == FlowTileType.POCKET_FTE) {
                    intent = PocketUtils.getPocketJITIntent();
                    intentType = INTENT_TYPE_ACTIVITY;
                } else if (intent == null && type == FlowTileType.POCKET_LATEST_ITEM) {
                    intent = PocketUtils.getPocketIntent(mContext);
                    intentType = INTENT_TYPE_ACTIVITY_CLEAR_TOP;
                }
                tiles.add(new FlowTile(type,
                        cursor.getInt(cursor.getColumnIndexOrThrow("data_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("data_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("date_stamp")),
                        parseData(data), intent, intentType));
            }
        } finally {
            cursor.close();
        }
        return tiles;
    }

    /**
     * Returns null for missing data or data that is not a JSON object, so the tile gets no display
     * values instead of aborting the read.
     */
    private static JSONObject parseData(String data) {
        try {
            return data != null ? new JSONObject(data) : null;
        } catch (JSONException e) {
            Log.w(TAG, "Bad tile data: " + data);
            return null;
        }
    }

    /**
     * Puts the tile at the top of the feed; the caller notifies the observers.
     */
    protected boolean addTile(FlowTile tile) {
        // Tiles without a type are rejected because getItemViewType and getView call
        // getType().ordinal() and getLayoutId() on it.
        if (tile == null || tile.getType() == null) {
            return false;
        }
        mTiles.add(0, tile);
        return true;
    }

    public void removeItem(int position) {
        mTiles.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Launches from the current activity; does nothing while there is none.
     */
    protected void launchIntent(Intent intent, int intentType) {
        // Copies the field once, so a setActivity call during the launch cannot switch activities
        // between the null check and the call.
        Activity activity = mActivity;
        if (activity == null || intent == null) {
            return;
        }
        try {
            // INTENT_TYPE_ACTIVITY and INTENT_TYPE_ACTIVITY_CLEAR_TOP both end up in startActivity
            // here; only broadcasts take another path.
            if (intentType == INTENT_TYPE_BROADCAST) {
                activity.sendBroadcast(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for tile intent " + intent);
        }
    }

    public void registerReceiver() {
        if (!mObserving) {
            mContext.getContentResolver().registerContentObserver(ReaderContract.TILES, true, mTilesObserver);
            mObserving = true;
        }
    }

    public void unregisterReceiver() {
        if (mObserving) {
            mContext.getContentResolver().unregisterContentObserver(mTilesObserver);
            mObserving = false;
        }
    }

    /**
     * Observers go to mObservable instead of BaseAdapter's own list, which is why
     * notifyDataSetChanged and notifyDataSetInvalidated are overridden to match.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Drops every observer at once, for example FlowView's, without needing references to them.
     */
    public void clearAllDataSetObservers() {
        mObservable.unregisterAll();
    }

    @Override
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mObservable.notifyInvalidated();
    }

    @Override
    public int getCount() {
        return mTiles.size();
    }

    @Override
    public FlowTile getItem(int position) {
        return mTiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the ID, so IDs are not stable across reloads or removals and must not be
        // used to track a tile.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per tile type; the ordinal from getItemViewType therefore always falls in
        // 0 to count - 1.
        return FlowTileType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public AbstractTileView getView(int position, View convertView, ViewGroup parent) {
        final FlowTile tile = getItem(position);
        AbstractTileView view;
        // A recycled view is reused only when it last showed a tile of the same type, since each
        // type inflates its own layout.
        if (convertView instanceof AbstractTileView
                && ((AbstractTileView) convertView).getModel().getType() == tile.getType()) {
            view = (AbstractTileView) convertView;
        } else {
            view = (AbstractTileView) LayoutInflater.from(parent.getContext())
                    .inflate(tile.getType().getLayoutId(), parent, false);
        }
        view.bind(tile, mImageLoader);
        // Listeners are reset on every bind because reused views would otherwise keep handlers
        // that capture a previous tile.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIntent(tile.getIntent(), tile.getIntentType());
            }
        });
        // With no factory, any long-press listener left from an earlier bind is cleared.
        view.setOnLongClickListener(mContextMenuFactory == null ? null : new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showContextMenu(tile);
                return true;
            }
        });
        return view;
    }

    /**
     * Lists the tile's context menu items that have a title; picking one launches its intent.
     */
    private void showContextMenu(FlowTile tile) {
        // The context menu items are queried from the reader on the calling thread, and the
        // tracking URL is passed along with them.
        List<ContextMenuItem> items = new TileDataContentResolver(mContext).getContextMenuItems(
                tile.getDataType(), tile.getDataId(), tile.getDateStamp(), tile.getIntent(),
                tile.getIntentType(), mTrackingUrl);
        // shown and titles are filled in step, so the index passed back to onItemSelected selects
        // the matching item in shown; for example, if items 0 and 2 have titles, index 1 maps to
        // item 2.
        final List<ContextMenuItem> shown = new ArrayList<ContextMenuItem>();
        List<String> titles = new ArrayList<String>();
        for (ContextMenuItem item : items) {
            if (item.getTitle() != null) {
                shown.add(item);
                titles.add(item.getTitle());
            }
        }
        mContextMenuFactory.showContextMenu(new AbstractContextMenuFactory.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String item, int index) {
                launchIntent(shown.get(index).getIntent(), shown.get(index).getIntentType());
            }
        }, tile.getText("main_text"), titles.toArray(new String[titles.size()]));
    }
}
