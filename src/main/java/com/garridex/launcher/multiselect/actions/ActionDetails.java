/*
 * Opens the additional-information screen for the selected book, enabled only for a book that is
 * not a stack.
 */
package com.garridex.launcher.multiselect.actions;

import android.util.Log;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action for displaying details about a single book.
 */
public class ActionDetails extends SingleItemAction {


    @Override
    protected boolean isEnabledForItem(MultiSelectable info) {
        return isBookButNotStack(info);
    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        // Expects the first item to be a BookInfo, which is the only kind isEnabledForItem
        // accepts.
        BookInfo bookInfo = (BookInfo) multiSelectManager.getFirstItemInfo();
        try {
            launcher.startActivity(IntentContract.createLaunchAdditionalInformationIntent(bookInfo.volumeID));
        } catch (Exception e) {
            // A failure to start the activity is logged as a warning and otherwise ignored, so no
            // exception leaves this method.
            Log.w(getLogTag(), "Failed to launch activity for showing additional details: " + e.getMessage());
        }
    }
}
