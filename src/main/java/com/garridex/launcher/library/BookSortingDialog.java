/*
 * Shows a single-choice list of the book sort orders available for the current tapestry and
 * applies the one tapped. onStart reloads the tapestry, its sort options, the stored sort type and
 * the custom-sort setting each time the dialog starts, builds the row labels, checks the current
 * order and registers the dialog with DialogManager. onItemClick takes the chosen type from
 * mOptions, stores it under the tapestry's guid, sorts and lays out the book collection again,
 * logs an analytics event, then unregisters and dismisses the dialog.
 */
package com.garridex.launcher.library;

import static com.garridex.launcher.helpers.BookSortingHelper.TapestryBookListSortType.BY_CUSTOM;
import static com.garridex.launcher.helpers.BookSortingHelper.getAnalyticsAttributeValue;
import static com.garridex.launcher.helpers.BookSortingHelper.getSortOptionsForTapestry;
import static com.garridex.launcher.helpers.BookSortingHelper.sortAndLayoutBookCollection;

import android.view.View;
import android.widget.AdapterView;

import com.android.launcher2.LauncherModel;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.BookSortingHelper.TapestryBookListSortType;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.readerlibrary.dialog.RadioButtonsDialog;

import java.util.ArrayList;

public class BookSortingDialog extends RadioButtonsDialog implements AdapterView.OnItemClickListener {
    private Launcher mLauncher;
    private TapestryInfo mCurrentTapestry;
    private TapestryBookListSortType[] mOptions;

    public BookSortingDialog(Launcher launcher) {
        super(launcher, 0, true, null);
        mLauncher = launcher;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setHeaderTitle(mLauncher.getString(R.string.sorting_dialog_title));
        mCurrentTapestry = LauncherModel.getCurrentTapestry();
        mOptions = getSortOptionsForTapestry(mCurrentTapestry);
        TapestryBookListSortType currentSortType = LauncherPrefs.getSortType(mLauncher, mCurrentTapestry.guid);
        // When custom sorting is off for this tapestry, BY_CUSTOM is left out of the rows.
        boolean customSortEnabled = LauncherPrefs.getCustomSortEnabledPref(mLauncher, mCurrentTapestry.guid);
        // Stays 0, the first row, when the stored sort type is not among the listed rows.
        int initialCheckedPosition = 0;
        ArrayList<String> sortOpts = new ArrayList<String>();
        for (TapestryBookListSortType type : mOptions) {
            if (customSortEnabled || type != BY_CUSTOM) {
                sortOpts.add(mLauncher.getString(type.getDisplayStringId()));
                if (currentSortType == type) {
                    // Rows are only appended for kept options, so the row index is the last one
                    // added; for example, with options [A, BY_CUSTOM, B], custom sorting off and B
                    // stored, the rows are A and B and B lands at row 1.
                    initialCheckedPosition = sortOpts.size() - 1;
                }
            }
        }

        String[] sortOptions = sortOpts.toArray(new String[sortOpts.size()]);
        setupRadioButtonsDialog(sortOptions, this);
        getListView().setItemChecked(initialCheckedPosition, true);
        DialogManager.addDialog(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TapestryBookListSortType sortType = mOptions[position];
        handleSortTypeChange(sortType);
        DialogManager.removeDialogAndDismiss(this);
    }

    private void handleSortTypeChange(TapestryBookListSortType sortType) {
        LauncherPrefs.setSortType(mLauncher, mCurrentTapestry.guid, sortType);
        sortAndLayoutBookCollection(mLauncher);
        AnalyticsHelper.onBooksCollectionSort(mLauncher, getAnalyticsAttributeValue(sortType));
    }
}
