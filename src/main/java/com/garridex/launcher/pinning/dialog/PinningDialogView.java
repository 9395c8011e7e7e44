/*
 * Body of the tapestry picker: a title, a "create new tapestry" header, the tree of tapestries an
 * item can go into, and Cancel/Done buttons whose actions the caller sets. The tree is read from
 * the launcher database on a background task, after the caller's runnable has run there, so
 * whatever that runnable prepares is ready once rows appear. Tapestries that take no pins are left
 * out with everything under them, and so are the subtrees the caller excludes; the root is listed
 * only when asked, and the current tapestry can be listed disabled. Done is enabled once a row is
 * chosen.
 */
package com.garridex.launcher.pinning.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pinning.dialog.adapter.PinningAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PinningDialogView extends LinearLayout {

    private final ListView mListView;
    private final View mHeader;
    private final View mDoneButton;
    private final View mCancelButton;
    /** The rows shown, in list order; filled once the background read is done. */
    private final ArrayList<TapestryRow> mRows = new ArrayList<TapestryRow>();
    private PinningAdapter mAdapter;

    /**
     * @param currentTapestryGuid the tapestry shown now, disabled when disableCurrentTapestry
     * @param tapestryTreeIdsToExclude guids of tapestries left out with their subtrees
     * @param onLoad run on the background task before the rows are read; may be null
     */
    public PinningDialogView(Context context, final String currentTapestryGuid,
            final boolean showRootTapestry, final boolean disableCurrentTapestry,
            final List<String> tapestryTreeIdsToExclude, final Runnable onLoad) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.pinning_dialog, this, true);
        mListView = (ListView) findViewById(R.id.pinningListView);
        mHeader = findViewById(R.id.create_tapestry_text_view);
        mDoneButton = findViewById(R.id.btn_done);
        mCancelButton = findViewById(R.id.btn_cancel);

        mDoneButton.setEnabled(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDoneButton.setEnabled(getSelectedItem() != null);
            }
        });

        new AsyncTask<Void, Void, ArrayList<TapestryRow>>() {
            @Override
            protected ArrayList<TapestryRow> doInBackground(Void... params) {
                if (onLoad != null) {
                    onLoad.run();
                }
                return loadRows(getContext(), showRootTapestry, tapestryTreeIdsToExclude);
            }

            @Override
            protected void onPostExecute(ArrayList<TapestryRow> rows) {
                mRows.addAll(rows);
                mAdapter = new PinningAdapter(getContext(), R.layout.pinning_item_view, mRows);
                if (disableCurrentTapestry) {
                    mAdapter.setTapestryDisabled(currentTapestryGuid, true);
                }
                mListView.setAdapter(mAdapter);
            }
        }.execute();
    }

    /** The rows listed (empty until they are read). */
    public ArrayList<TapestryRow> getDataSet() {
        return mRows;
    }

    /** The chosen row, or null when none is chosen. */
    public TapestryRow getSelectedItem() {
        int position = mListView.getCheckedItemPosition();
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()
                || !mAdapter.isEnabled(position)) {
            return null;
        }
        return mAdapter.getItem(position);
    }

    public void setOnDoneClickListener(View.OnClickListener listener) {
        mDoneButton.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        mCancelButton.setOnClickListener(listener);
    }

    /** The header offers to create a new tapestry. */
    public void setOnHeaderClickListener(View.OnClickListener listener) {
        mHeader.setOnClickListener(listener);
    }

    /**
     * All tapestries in one query, ordered as their walls show them, then walked from the root
     * depth first so each row follows its parent.
     */
    private static ArrayList<TapestryRow> loadRows(Context context, boolean showRoot,
            List<String> excluded) {
        HashMap<String, ArrayList<TapestryInfo>> children = new HashMap<String, ArrayList<TapestryInfo>>();
        Cursor c = context.getContentResolver().query(Favorites.CONTENT_URI_NO_NOTIFICATION,
                new String[] {Favorites.GUID, Favorites.PARENT_GUID, Favorites.TITLE, Favorites.STATUS},
                Favorites.ITEM_TYPE + "=?", new String[] {String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)},
                Favorites.TOP_ORDER);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    TapestryInfo tapestry = new TapestryInfo();
                    tapestry.guid = c.getString(0);
                    tapestry.parent_guid = c.getString(1);
                    tapestry.title = c.getString(2);
                    tapestry.status = c.getInt(3);
                    ArrayList<TapestryInfo> siblings = children.get(tapestry.parent_guid);
                    if (siblings == null) {
                        siblings = new ArrayList<TapestryInfo>();
                        children.put(tapestry.parent_guid, siblings);
                    }
                    siblings.add(tapestry);
                }
            } finally {
                c.close();
            }
        }

        ArrayList<TapestryRow> rows = new ArrayList<TapestryRow>();
        if (showRoot) {
            rows.add(new TapestryRow(Favorites.ROOT_TAPESTRY_GUID,
                    context.getString(R.string.root_tapestry_home), 0, 0));
        }
        addSubtree(rows, children, Favorites.ROOT_TAPESTRY_GUID, showRoot ? 1 : 0, 1, excluded);
        return rows;
    }

    private static void addSubtree(ArrayList<TapestryRow> rows,
            HashMap<String, ArrayList<TapestryInfo>> children, String parentGuid, int level,
            int tapestryLevel, List<String> excluded) {
        // Removing the visited list ends the walk even if the stored parents form a loop.
        ArrayList<TapestryInfo> tapestries = children.remove(parentGuid);
        if (tapestries == null) {
            return;
        }
        for (TapestryInfo tapestry : tapestries) {
            if (!tapestry.isPinningAllowed() || (excluded != null && excluded.contains(tapestry.guid))) {
                continue;
            }
            rows.add(new TapestryRow(tapestry.guid, tapestry.title, level, tapestryLevel));
            addSubtree(rows, children, tapestry.guid, level + 1, tapestryLevel + 1, excluded);
        }
    }
}
