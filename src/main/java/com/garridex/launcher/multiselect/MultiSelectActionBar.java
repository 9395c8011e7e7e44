/*
 * Action bar shown during selection mode, which rebuilds its list of available actions whenever
 * the selection changes. It listens to the Launcher's MultiSelectManager only while attached to a
 * window. On each change it refreshes the selected-count header and fills the shared option list
 * with only the actions enabled for the current selection. It then notifies the adapter, and a tap
 * runs the chosen action.
 */
package com.garridex.launcher.multiselect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.actions.MultiSelectAction;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiSelectActionBar extends LinearLayout implements MultiSelectManager.OnMultiSelectListener, AdapterView.OnItemClickListener {

    protected Launcher mLauncher;
    private MultiSelectItemsSelectedView mItemsSelectedView;
    private ListView mDynamicOptionsList;
    private MultiSelectActionView mDoneOption;
    /**
     * This is the same list object that mAdapter wraps, so clearing and adding here, followed by
     * notifyDataSetChanged, changes what the ListView shows.
     */
    private List<ActionID> mDynamicOptions;
    private MultiSelectActionBarAdapter mAdapter;

    public MultiSelectActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MultiSelectActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiSelectActionBar(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        // The context must be a Launcher, or this cast throws and the bar cannot be built.
        mLauncher = (Launcher) context;
        mDynamicOptions = new ArrayList<ActionID>();
        mAdapter = new MultiSelectActionBarAdapter(context, R.layout.multiselect_action_view, mDynamicOptions);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal on detach, so the manager never calls back into a
        // view that has left the window.
        mLauncher.getMultiSelectManager().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLauncher.getMultiSelectManager().removeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain these ids; a missing one leaves a null that fails at
        // the next line.
        mDynamicOptionsList = (ListView) findViewById(R.id.multiselect_options_list);
        mDynamicOptionsList.setAdapter(mAdapter);
        mDynamicOptionsList.setOnItemClickListener(this);

        mDoneOption = (MultiSelectActionView) findViewById(R.id.multiselect_option_done);
        mDoneOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLauncher.getMultiSelectManager().finishMultiSelect();
            }
        });
        mItemsSelectedView = (MultiSelectItemsSelectedView) findViewById(R.id.multiselect_option_selected_container);
        mItemsSelectedView.setMultiSelectManager(mLauncher.getMultiSelectManager());

        setClickable(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActionID actionId = mAdapter.getItem(position);
        // Each id in the list had a non-null action that was enabled when the list was last
        // rebuilt. The action still checks its enabled state when tapped, because the selection
        // may have changed since.
        MultiSelectAction.getAction(actionId).executeActionIfEnabled(mLauncher, mLauncher.getMultiSelectManager());
    }

    @Override
    public void onBeginMultiSelect() {
        // Single-select mode hides the count and select-all header entirely.
        int visibility = mLauncher.getMultiSelectManager().isSingleSelectEnabled() ? View.GONE : View.VISIBLE;
        mItemsSelectedView.setVisibility(visibility);
    }

    @Override
    public void onFinishMultiSelect() {
    }

    @Override
    public void onItemSelected(MultiSelectable item) {
        refreshAvailableActions();
    }

    @Override
    public void onAllItemsSelected() {
        refreshAvailableActions();
    }

    @Override
    public void onItemDeselected(MultiSelectable item) {
        refreshAvailableActions();
    }

    @Override
    public void onAllItemsDeselected() {
        refreshAvailableActions();
    }

    @Override
    public void appendSelectableItems(HashSet<MultiSelectable> selectableItems) {
        // do nothing
    }

    /**
     * Rebuilds the options from scratch on every selection event. The order of the addActionToBar
     * calls below is the order shown in the list.
     */
    protected void refreshAvailableActions() {
        // The count view is refreshed only in multi-select mode, since it is hidden in
        // single-select mode.
        if (!mLauncher.getMultiSelectManager().isSingleSelectEnabled()) {
            boolean isLabelVisible = isSelectedCountLabelVisible();
            mItemsSelectedView.refreshView(isLabelVisible);
        }
        mDynamicOptions.clear();
        addActionToBar(ActionID.ADD_TO_COLLECTION);
        addActionToBar(ActionID.DETAILS);
        addActionToBar(ActionID.RATE);
        addActionToBar(ActionID.MARK_AS_FINISHED);
        addActionToBar(ActionID.RESIZE);
        addActionToBar(ActionID.APP_INFO);
        addActionToBar(ActionID.PREVIEW);
        addActionToBar(ActionID.QUICK_BUY);
        addActionToBar(ActionID.OPEN_TILE);
        addActionToBar(ActionID.DISMISS_TILE);
        addActionToBar(ActionID.REMOVE);
        mAdapter.notifyDataSetChanged();
    }

    private void addActionToBar(ActionID id) {
        MultiSelectAction newAction = MultiSelectAction.getAction(id);
        MultiSelectManager manager = mLauncher.getMultiSelectManager();
        // An id with no action, or one not enabled for the current selection, is left out.
        if (newAction != null && newAction.isEnabled(manager)) {
            mDynamicOptions.add(id);
        }
    }

    /**
     * Subclasses may return false to show the compact header; the value picks the header drawables
     * in refreshView.
     */
    protected boolean isSelectedCountLabelVisible() {
        return true;
    }
}
