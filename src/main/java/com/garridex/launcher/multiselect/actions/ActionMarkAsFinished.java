/*
 * Marks the selected book as finished after the user confirms in a dialog. It is enabled only for
 * a book that is not a stack and whose bookData reports it can be closed. executeAction builds the
 * confirmation dialog, registers it with DialogManager and shows it. The confirm runner sends the
 * mark-as-closed intent, and both runners remove and dismiss the dialog through DialogManager.
 */
package com.garridex.launcher.multiselect.actions;

import android.app.Dialog;
import android.util.Log;

import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.helpers.TextBodyDialogHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.readerlibrary.dialog.DialogHelper;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.flow.model.MultiSelectable;

/**
 * Action to mark a book as finished.
 */
public class ActionMarkAsFinished extends SingleItemAction {
    @Override
    protected boolean isEnabledForItem(MultiSelectable info) {
        if (isBookButNotStack(info)) {
            BookInfo bookInfo = (BookInfo) info;
            // Null bookData disables the action instead of failing.
            return (bookInfo.bookData != null && bookInfo.bookData.canBeClosed());
        } else {
            return false;
        }
    }

    @Override
    protected void executeAction(final Launcher launcher, MultiSelectManager multiSelectManager) {
        // Final so the confirm runner can read the volume ID later, after executeAction has
        // returned.
        final BookInfo bookInfo = (BookInfo) multiSelectManager.getFirstItemInfo();
        Dialog dialog = TextBodyDialogHelper.createMarkAsReadDialog(launcher, new DialogHelper.PostDialogRunner() {
            @Override
            public void run() {
                try {
                    launcher.startActivity(IntentContract.createMarkAsClosedIntent(bookInfo.volumeID));
                } catch (Exception e) {
                    Log.w(ActionMarkAsFinished.this.getLogTag(), "Failed to launch activity for marking content as complete: " + e.getMessage());
                } finally {
                    // In finally, so the dialog is removed and dismissed even when starting the
                    // activity fails.
                    DialogManager.removeDialogAndDismiss(getDialog());
                }
            }
        }, new DialogHelper.PostDialogRunner() {
            @Override
            public void run() {
                DialogManager.removeDialogAndDismiss(getDialog());
            }
        });

        // Registered before being shown so DialogManager tracks it for the later
        // removeDialogAndDismiss.
        DialogManager.addDialog(dialog);
        dialog.show();
    }
}
