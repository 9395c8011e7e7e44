/*
 * Header of the action bar that shows how many items are selected and opens a dropdown with
 * select-all and deselect-all buttons. Clicks are forwarded to the MultiSelectManager set through
 * setMultiSelectManager. The action bar then calls refreshView after each selection change, which
 * updates the count, the button visibility and the drawables. Those drawables depend on two flags:
 * whether the dropdown is expanded and whether the label is visible.
 */
package com.garridex.launcher.multiselect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.launcher.R;

public class MultiSelectItemsSelectedView extends LinearLayout implements View.OnClickListener {

    private MultiSelectActionView mOptionText;
    private TextView mCountText;
    private View mDropdownView;
    private View mSelectAllButton;
    private View mDeselectAllButton;
    private MultiSelectManager mManager;
    /**
     * True while the dropdown is open; it is toggled only by tapping the header.
     */
    private boolean mIsExpanded;
    private boolean mIsLabelVisible;

    public MultiSelectItemsSelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiSelectItemsSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectItemsSelectedView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mOptionText = (MultiSelectActionView) findViewById(R.id.multiselect_option_selected_text);
        mCountText = (TextView) findViewById(R.id.multiselect_selected_count);
        mDropdownView = findViewById(R.id.multiselect_option_selected_dropdown);

        findViewById(R.id.multiselect_option_selected).setOnClickListener(this);
        mSelectAllButton = findViewById(R.id.multiselect_option_select_all);
        mDeselectAllButton = findViewById(R.id.multiselect_option_deselect_all);
        mSelectAllButton.setOnClickListener(this);
        mDeselectAllButton.setOnClickListener(this);

        // The dropdown always starts collapsed, with the label visible, after inflation.
        mDropdownView.setVisibility(View.GONE);
        mIsExpanded = false;
        mIsLabelVisible = true;
    }

    public void setMultiSelectManager(MultiSelectManager manager) {
        mManager = manager;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.multiselect_option_selected:
            toggleDropdownMenu();
            break;
        case R.id.multiselect_option_select_all:
            // The manager's listeners, not this view, refresh the count after a select or deselect
            // all.
            selectAllItems();
            break;
        case R.id.multiselect_option_deselect_all:
            deselectAllItems();
            break;
        default:
            break;
        }
    }

    private void toggleDropdownMenu() {
        mIsExpanded = !mIsExpanded;
        if (mIsExpanded) {
            mDropdownView.setVisibility(View.VISIBLE);
        } else {
            mDropdownView.setVisibility(View.GONE);
        }
        refreshCompoundDrawables();
    }

    /**
     * Until a manager is set, only the drawables are updated and the count and buttons keep their
     * previous state.
     */
    public void refreshView(boolean isLabelVisible) {
        mIsLabelVisible = isLabelVisible;
        refreshCompoundDrawables();
        if (mManager != null) {
            int numSelected = mManager.getSelectedItems().size();
            mCountText.setText(String.valueOf(numSelected));
            // Deselect all is shown only when at least one item is selected, and select all is
            // hidden once every item is selected.
            mDeselectAllButton.setVisibility(numSelected > 0 ? VISIBLE : GONE);
            mSelectAllButton.setVisibility(mManager.areAllItemsSelected() ? GONE : VISIBLE);
        }
    }

    private void refreshCompoundDrawables() {
        int leftDrawable;
        int rightDrawable;
        // When the label is visible, the left icon is fixed and a right arrow shows the expanded
        // state. When it is hidden, the left icon itself shows the expanded state and 0 means no
        // right icon.
        if (mIsLabelVisible) {
            leftDrawable = R.drawable.select_number_expanded_no_arrow;
            if (mIsExpanded) {
                rightDrawable = R.drawable.select_arrow_expanded;
            } else {
                rightDrawable = R.drawable.select_arrow;
            }
        } else {
            if (mIsExpanded) {
                leftDrawable = R.drawable.select_number_expanded;
            } else {
                leftDrawable = R.drawable.select_number;
            }
            rightDrawable = 0;
        }
        mOptionText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
    }

    private void selectAllItems() {
        if (mManager != null) {
            mManager.selectAllItems();
        }
    }

    private void deselectAllItems() {
        if (mManager != null) {
            mManager.deselectAllItems();
        }
    }

}
