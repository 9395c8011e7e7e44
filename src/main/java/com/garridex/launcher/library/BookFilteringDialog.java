/*
 * Shows a single-choice list of the book filters available for the current tapestry and applies
 * the one tapped. onStart reloads the tapestry and its option array each time the dialog starts,
 * checks the stored filter and registers the dialog with DialogManager. onItemClick maps the
 * tapped row back to that array, stores the choice under the tapestry's guid, filters and lays out
 * the book collection again, logs an analytics event, then unregisters and dismisses the dialog.
 */
package com.garridex.launcher.library;

import static com.garridex.launcher.helpers.BookFilteringHelper.filterAndLayoutBookCollection;
import static com.garridex.launcher.helpers.BookFilteringHelper.getAnalyticsAttributeValue;
import static com.garridex.launcher.helpers.BookFilteringHelper.getFilterOptionsForTapestry;

import android.view.View;
import android.widget.AdapterView;

import com.android.launcher2.LauncherModel;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.BookFilteringHelper.TapestryBookListFilterType;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.readerlibrary.dialog.RadioButtonsDialog;

public class BookFilteringDialog extends RadioButtonsDialog implements AdapterView.OnItemClickListener {
    private Launcher mLauncher;
    private TapestryInfo mCurrentTapestry;
    private TapestryBookListFilterType[] mOptions;

    public BookFilteringDialog(Launcher launcher) {
        super(launcher, 0, true, null);
        mLauncher = launcher;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setHeaderTitle(mLauncher.getString(R.string.filtering_dialog_title));
        mCurrentTapestry = LauncherModel.getCurrentTapestry();
        mOptions = getFilterOptionsForTapestry(mCurrentTapestry);

        TapestryBookListFilterType currentFilterType = LauncherPrefs.getFilterType(mLauncher, mCurrentTapestry.guid);
        // Stays 0, the first row, when the stored filter is not among this tapestry's options.
        int initialCheckedPosition = 0;
        // Rows match mOptions one to one, so a list position indexes mOptions directly.
        String[] filterOptions = new String[mOptions.length];
        for (int i = 0; i < filterOptions.length; i++) {
            filterOptions[i] = mLauncher.getString(mOptions[i].getDisplayStringId());
            if (currentFilterType == mOptions[i]) {
                initialCheckedPosition = i;
            }
        }
        setupRadioButtonsDialog(filterOptions, this);

        getListView().setItemChecked(initialCheckedPosition, true);
        DialogManager.addDialog(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TapestryBookListFilterType filterType = mOptions[position];
        handleFilterTypeChange(filterType);
        DialogManager.removeDialogAndDismiss(this);
    }

    private void handleFilterTypeChange(TapestryBookListFilterType filterType) {
        // Saved first, keyed by the tapestry guid; then the collection is filtered and laid out
        // again.
        LauncherPrefs.setFilterType(mLauncher, mCurrentTapestry.guid, filterType);
        filterAndLayoutBookCollection(mLauncher);
        AnalyticsHelper.onBooksCollectionFilter(mLauncher, getAnalyticsAttributeValue(filterType));
    }
}
