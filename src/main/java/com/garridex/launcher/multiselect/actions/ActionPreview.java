/*
 * Requests a preview of the selected book by broadcasting an intent carrying its volume ID.
 */
package com.garridex.launcher.multiselect.actions;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action for opening a preview of a single book.
 */
public class ActionPreview extends SingleItemAction {


    @Override
    protected boolean isEnabledForItem(MultiSelectable info) {
        // Enabled only for a book that is not a stack, whose bookData exists and is not already in
        // the library.
        if (isBookButNotStack(info)) {
            BookInfo bookInfo = (BookInfo) info;
            return (bookInfo.bookData != null && !bookInfo.bookData.isInLibrary());
        } else {
            return false;
        }

    }

    @Override
    protected void executeAction(Launcher launcher, MultiSelectManager multiSelectManager) {
        BookInfo bookInfo = (BookInfo) multiSelectManager.getFirstItemInfo();
        // Sent as a broadcast rather than started as an activity.
        launcher.sendBroadcast(IntentContract.createPreviewBookIntent(bookInfo.volumeID));
    }
}
