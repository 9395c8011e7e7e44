/*
 * Opens rating and reviews for the selected book, identified by its volume ID.
 */
package com.garridex.launcher.multiselect.actions;

import android.util.Log;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.content.ContentAccessibility;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action for rating a single book and viewing the reviews.
 */
public class ActionRate extends SingleItemAction {

    @Override
    protected boolean isEnabledForItem(MultiSelectable info) {
        if (isBookButNotStack(info)) {
            BookInfo bookInfo = (BookInfo) info;
            // All three must hold: bookData present, the book not sideloaded, and accessibility
            // other than ContentAccessibility.NONE; for example, a sideloaded book stays excluded
            // whatever its accessibility.
            return (bookInfo.bookData != null
                    && !bookInfo.bookData.isSideloaded()
                    && bookInfo.bookData.getAccessibility() != ContentAccessibility.NONE);
        } else {
            return false;
        }
    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        BookInfo bookInfo = (BookInfo) multiSelectManager.getFirstItemInfo();
        try {
            // Start failures are caught and logged under this action's log tag.
            launcher.startActivity(IntentContract.createLaunchRateAndReviewIntent(bookInfo.volumeID));
        } catch (Exception e) {
            Log.w(getLogTag(), "Failed to launch activity for rate and review: " + e.getMessage());
        }
    }
}
