/*
 * Reuses the tapestry rows and disabled flags of PinningAdapter for a spinner, with separate
 * layouts for the closed spinner and its drop-down list. Both getView and getDropDownView inflate
 * a new row on every call, set its minimum height, then hand it to addRow to fill in the title.
 * Only drop-down rows get the parent's level indentation, so the closed spinner shows the selected
 * title at the layout's own padding.
 */
package com.garridex.launcher.pinning.dialog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garridex.launcher.R;
import com.garridex.launcher.pinning.dialog.TapestryRow;

import java.util.ArrayList;

/**
 * A simple ArrayAdapter to list Tapestry names & indentation in the tapestry selection dialog
 * 
 */
public class PinningSpinnerAdapter extends PinningAdapter {

    /**
     * A separate inflater is kept because the parent's field is private.
     */
    private LayoutInflater mInflater = null;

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
    public PinningSpinnerAdapter(Context context, int textResourceId, ArrayList<TapestryRow> objects) {
        super(context, textResourceId, objects);
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Method to get a view for each item in the list that's being constructed from the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the view for the listview row
        convertView = mInflater.inflate(R.layout.pinning_spinner_item_view, null);
        // The collapsed height applies to the single row shown while the spinner is closed.
        convertView.setMinimumHeight(getContext().getResources().getDimensionPixelSize(
                R.dimen.tapestry_spinner_listview_height_collapsed));
        // Passing true skips indentation, so the selected title is never shifted by its level.
        return addRow(position, convertView, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // As in getView, convertView is replaced rather than recycled, so each drop-down row is
        // built fresh from the expanded layout.
        convertView = mInflater.inflate(R.layout.pinning_spinner_item_view_expanded, null);
        convertView.setMinimumHeight(getContext().getResources().getDimensionPixelSize(
                R.dimen.tapestry_spinner_listview_height));
        return addRow(position, convertView, false);
    }

    /**
     * Works with either layout as long as it has a TextView with id tapestryName. Unlike the
     * parent, it never calls setEnabled, so disabled flags reach the list only through the
     * inherited isEnabled.
     */
    private View addRow(int position, View convertView, boolean isTextViewForSpinner) {
        // Get the item that is to be shown in the listview row
        TapestryRow item = this.getItem(position);

        // Get the string name of that tapestry
        String tapestryTitle = item.getTitle();

        // Set that tapestry name to the tapestry row title TextView
        TextView tapestryRow = (TextView) convertView.findViewById(R.id.tapestryName);
        tapestryRow.setText(tapestryTitle);

        if (!isTextViewForSpinner) {
            super.applyIndentations(position, tapestryRow);
        }
        return convertView;
    }
}
