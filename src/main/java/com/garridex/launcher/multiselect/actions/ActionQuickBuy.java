/*
 * Starts the quick purchase flow for the selected book, passing its volume ID and title.
 */
package com.garridex.launcher.multiselect.actions;

import android.util.Log;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action for beginning the quick purchase flow for a single book.
 */
public class ActionQuickBuy extends SingleItemAction {

    @Override
    protected boolean isEnabledForItem(MultiSelectable info) {
        if (isBookButNotStack(info)) {
            BookInfo bookInfo = (BookInfo) info;
            // Only previews qualify: a book that is not a stack, has bookData and reports
            // isPreview; null bookData disables the action.
            return (bookInfo.bookData != null && bookInfo.bookData.isPreview());
        } else {
            return false;
        }

    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        BookInfo bookInfo = (BookInfo) multiSelectManager.getFirstItemInfo();
        try {
            // A failure to start the purchase activity is caught and only logged as a warning.
            launcher.startActivity(IntentContract.createLaunchQuickBuyIntent(bookInfo.volumeID, bookInfo.title));
        } catch (Exception e) {
            Log.w(getLogTag(), "Failed to launch activity for quick buy: " + e.getMessage());
        }
    }
}
