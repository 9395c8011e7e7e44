/*
 * Extends the shared flow adapter with launcher behaviour: launch flags chosen per intent type, a
 * single-instance rule for one tile data id, and long-press single-select. A long press with no
 * selection active fetches the tile's context menu items. When there are exactly two, it starts
 * single-select through the Launcher's MultiSelectManager, keeps the view and items, and draws an
 * overlay. The launcher can then read both titles and run either item, and onFinishMultiSelect
 * clears that state.
 */
package com.garridex.launcher.activityfeed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.MultiSelectable;
import com.garridex.readerlibrary.flow.ui.ContextMenuItem;
import com.garridex.readerlibrary.flow.ui.DispatchDrawDecorator;
import com.garridex.readerlibrary.flow.ui.FlowAdapter;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.util.CachingImageLoader;

import java.util.HashSet;
import java.util.List;

public class LauncherFlowAdapter extends FlowAdapter implements MultiSelectManager.OnMultiSelectListener {

    /**
     * Positions in the two-item list stored at long press: index 0 is run as open and index 1 as
     * dismiss.
     */
    private static final int OPEN_TILE_CONTEXT_MENU_INDEX = 0;
    private static final int DISMISS_TILE_CONTEXT_MENU_INDEX = 1;

    /**
     * Both fields are set together on long press and cleared together in onFinishMultiSelect, and
     * are null otherwise.
     */
    private AbstractTileView mSelectedView;
    private List<ContextMenuItem> mSelectedViewMenuItems;

    public LauncherFlowAdapter(Activity activity, CachingImageLoader imageLoader) {
        super(activity, imageLoader);
    }

    @Override
    protected void launchIntent(Intent intent, int intentType) {
        // INTENT_TYPE_ACTIVITY gets FLAG_ACTIVITY_CLEAR_TOP and puts the Launcher into its waiting
        // state. INTENT_TYPE_ACTIVITY_CLEAR_TOP carries an ADD_CLEAR_TOP_FLAG extra instead. Any
        // other type passes through unchanged, and every case ends in the base launch.
        switch(intentType) {
            case INTENT_TYPE_ACTIVITY:
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // wait for the internal task to complete
                Launcher launcher = (Launcher) getActivity();
                launcher.setWaitingForInternalTaskToComplete(true);
                break;
            case INTENT_TYPE_ACTIVITY_CLEAR_TOP:
                intent.putExtra("ADD_CLEAR_TOP_FLAG", true);
                break;
        }
        super.launchIntent(intent, intentType);
    }

    @Override
    protected boolean addTile(FlowTile newTile) {
        if (newTile == null)
        {
            return false;
        }

        // only one tile with this data id is shown at a time, so remove an existing one first
        if ("d6c7604f-d618-416f-a44e-bf833d30c6be".equals(newTile.getDataId())) {
            // The scan removes the first match before the base add, so the new tile replaces it;
            // breaking right after removeItem means the shifted indices are never read.
            for (int i = 0; i < getCount(); ++i) {
                FlowTile existingTile = getItem(i);
                if ("d6c7604f-d618-416f-a44e-bf833d30c6be".equals(existingTile.getDataId()))
                {
                    removeItem(i);
                    break;
                }
            }
        }
        return super.addTile(newTile);
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        if(activity instanceof Launcher) {
            Launcher launcher = (Launcher) activity;

            launcher.setFlowAdapter(this);

            MultiSelectManager multiSelectManager = launcher.getMultiSelectManager();
            multiSelectManager.addListener(this);
        }
    }

    @Override
    public AbstractTileView getView(int position, View convertView, ViewGroup parent) {
        AbstractTileView view = super.getView(position, convertView, parent);
        // Tagging with the model lets holders of the view recover the tile, and the listener is
        // reapplied because a convertView may be reused.
        view.setTag(view.getModel());
        view.setOnLongClickListener(mLongClickListener);
        final FlowTile tile = view.getModel();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tile without an intent, such as a CrowdCare message count, opens nothing.
                if (tile.getIntent() == null) {
                    return;
                }
                launchIntent(tile.getIntent(), tile.getIntentType());
                HomeDashAnalyticsHelper.onHomeDashRecentLaunchActivity(v.getContext(), tile.getType().name(),
                        tile.getText("main_text"), position);
            }
        });
        return view;
    }

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            Launcher launcher = (Launcher) getActivity();
            MultiSelectManager multiSelectManager = launcher.getMultiSelectManager();
            if(!multiSelectManager.isActive())
            {
                FlowTile tile = ((AbstractTileView) v).getModel();
                Activity activity = getActivity();
                TileDataContentResolver resolver = new TileDataContentResolver(activity);
                final List<ContextMenuItem> menuItems = resolver.getContextMenuItems(tile.getDataType(), tile.getDataId(),
                        tile.getDateStamp(), tile.getIntent(), tile.getIntentType(), ActivityFeedFragment.TRACKING_URL);
                if(menuItems.size() == 2) { // Single select only starts if the context menu has 2 items.

                    mSelectedViewMenuItems = menuItems;
                    multiSelectManager.beginSingleSelect();
                    multiSelectManager.selectItem(tile);
                    mSelectedView = (AbstractTileView) v;
                    // The decorator draws the multi-select overlay on every dispatchDraw;
                    // invalidate forces that draw now.
                    mSelectedView.setDispatchDrawDecorator(mDispatchDrawDecorator);
                    mSelectedView.invalidate();
                }
            }

            return true;
        }
    };

    private DispatchDrawDecorator mDispatchDrawDecorator = new DispatchDrawDecorator() {

        @Override
        public void dispatchDraw(View view, Canvas canvas) {
            MultiSelectUtils.drawMultiSelectOverlay(view, canvas);
        }
    };

    private String getContextMenuTitle(int index) {
        // With two stored items, index 1 gives the second title and index 2 gives null instead of
        // throwing.
        return mSelectedViewMenuItems.size() > index ? mSelectedViewMenuItems.get(index).getTitle() : null;
    }

    private void executeContextMenuItem(int index) {
        ContextMenuItem item = mSelectedViewMenuItems.get(index);
        Intent intent = item.getIntent();
        int intentType = item.getIntentType();
        // Going through this class's launchIntent applies the per-type flags above to context menu
        // actions too.
        launchIntent(intent, intentType);
    }

    public String getOpenTileTitle() {
        return getContextMenuTitle(OPEN_TILE_CONTEXT_MENU_INDEX);
    }

    public String getDismissTileTitle() {
        return getContextMenuTitle(DISMISS_TILE_CONTEXT_MENU_INDEX);
    }

    public void executeOpenTile() {
        executeContextMenuItem(OPEN_TILE_CONTEXT_MENU_INDEX);
    }

    public void executeDismissTile() {
        executeContextMenuItem(DISMISS_TILE_CONTEXT_MENU_INDEX);
    }

    @Override
    public void onBeginMultiSelect() {

    }

    @Override
    public void onFinishMultiSelect() {
        // Does nothing if single-select was not started here or was already finished; otherwise it
        // removes the overlay, pressed state and touch listener, then redraws.
        if(mSelectedView != null) {
            mSelectedView.setOnTouchListener(null);
            mSelectedView.setDispatchDrawDecorator(null);
            mSelectedView.setPressed(false);
            mSelectedView.invalidate();
            mSelectedView = null;
            mSelectedViewMenuItems = null;
        }
    }

    @Override
    public void appendSelectableItems(HashSet<MultiSelectable> selectableItems) {}

    @Override
    public void onItemSelected(MultiSelectable item) {}

    @Override
    public void onAllItemsSelected() {}

    @Override
    public void onItemDeselected(MultiSelectable item) {}

    @Override
    public void onAllItemsDeselected() {}
}
