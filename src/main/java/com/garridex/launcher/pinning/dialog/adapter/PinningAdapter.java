/*
 * Renders a list of TapestryRow items as checkable text rows, each indented by its tree level and
 * greyed out when its position is marked disabled. Callers mark rows through setTapestryDisabled
 * by id, which turns the id into a list position and records it in a shared set. getView and the
 * ListView both read that set through isEnabled. Padding sizes are read once from resources in the
 * constructor, and applyIndentations turns a row's level into left padding, capped at a fixed
 * depth.
 */
package com.garridex.launcher.pinning.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.garridex.launcher.R;
import com.garridex.launcher.pinning.dialog.TapestryRow;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A simple ArrayAdapter to list Tapestry names & indentation in the tapestry selection dialog
 * 
 */
public class PinningAdapter extends ArrayAdapter<TapestryRow> {
    private LayoutInflater mInflater = null;
    private int mDefaultLeftRightPadding = 0;
    private int mSubtapestryOffset = 0;
    /**
     * Holds list positions, not tapestry ids, so a flag stays with its position if the list
     * contents are reordered or replaced.
     */
    private HashSet<Integer> mDisabledRows = new HashSet<Integer>();
    /**
     * Rows deeper than this level get the same indentation as this level.
     */
    private static final int MAX_TAPESTRY_LEVELS = 4; // The depth of the tree

    /**
     * Constructor
     * 
     * @param context
     *            context of the activity invoking this adapter (a.k.a child class of Activity)
     * @param textResourceId
     *            A TextViewResource ID to fill data in for the listview
     * @param objects
     *            Objects to fill data in
     */
    public PinningAdapter(Context context, int textResourceId, ArrayList<TapestryRow> objects) {
        super(context, textResourceId, objects);
        mInflater = LayoutInflater.from(context);

        // get dims
        mDefaultLeftRightPadding = getContext().getResources().getDimensionPixelOffset(
                R.dimen.tapestry_listview_text_left_right_margin);
        // Both values are pixel offsets, and together they set every row's padding in
        // applyIndentations.
        mSubtapestryOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.sub_tapestry_padding);
    }

    /**
     * Method to get a view for each item in the list that's being constructed from the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate the view for the listview row
        if (convertView == null) {
            // Only a newly inflated row gets its minimum height; a recycled row already carries
            // it.
            convertView = mInflater.inflate(R.layout.pinning_item_view, null);
            convertView.setMinimumHeight(getContext().getResources().getDimensionPixelSize(
                    R.dimen.arl__tapestry_listview_height));
        }

        // Get the item that is to be shown in the listview row
        TapestryRow item = this.getItem(position);

        // Get the string name of that tapestry
        String tapestryTitle = item.getTitle();

        // Set that tapestry name to the tapestry row title TextView
        CheckedTextView chkTapestryRow = (CheckedTextView) convertView.findViewById(R.id.tapestryName);
        chkTapestryRow.setText(tapestryTitle);
        // Setting this on every bind stops a recycled view from keeping the enabled state of the
        // row it showed before.
        chkTapestryRow.setEnabled(isEnabled(position));

        // Set correct indentation level for each row
        applyIndentations(position, chkTapestryRow);
        return convertView;
    }

    /**
     * Method to set (or clear) the disabled flag for the tapestry with the given id
     * 
     * @param id
     *            Tapestry id to be disabled
     * @param disabled
     *            <code>true</code> if the tapestry is to be disabled, <code>false</code> to clear the disabled flag
     */
    public void setTapestryDisabled(String id, boolean disabled) {
        int size = this.getCount();
        // Stays -1 when no row has this id; -1 is then added to or removed from the set, and since
        // no position is -1 no row changes.
        int index = -1;
        // findout the index for this id in current adapter
        for (int i = 0; i < size; i++) {
            // The loop stops at the first match, so with duplicate ids only the earliest row is
            // flagged.
            if (this.getItem(i).getId().equals(id)) {
                index = i;
                break;
            }
        }
        if (disabled) {
            // Nothing here notifies the adapter's observers, so the row's look changes only when
            // the list next redraws it.
            this.mDisabledRows.add(index);
        } else {
            this.mDisabledRows.remove(index);
        }
    }

    /**
     * Assigns a tapestry row's correct indentation level when rendered.
     * 
     * @param position
     *            position of the tapestry row in the list
     * @param tv
     *            view for the tapestry name
     */
    public void applyIndentations(int position, View tv) {
        TapestryRow item = this.getItem(position);
        int level = item.getLevel();
        // Left padding is the base margin plus one offset per level, capped at
        // MAX_TAPESTRY_LEVELS. For example, a 16px margin, a 20px offset and level 6 give min(6,
        // 4) = 4, so 16 + 80 = 96px on the left and 16px on the right.
        tv.setPadding(mDefaultLeftRightPadding + (mSubtapestryOffset * Math.min(level, MAX_TAPESTRY_LEVELS)), 0,
                mDefaultLeftRightPadding, 0);
    }

    @Override
    public boolean isEnabled(int position) {
        // A position is enabled unless flagged; ListView also uses this to decide whether the row
        // can be clicked.
        return !this.mDisabledRows.contains(position);
    }

}
