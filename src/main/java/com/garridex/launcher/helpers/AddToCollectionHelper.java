/*
 * Runs the dialog flow for adding selected launcher items to a tapestry.
 * showTapestrySelectionDialog builds a picker, and its Done button drops books already in the
 * chosen destination. performCloneOrMove then relocates the remaining items and reports each
 * result to the caller's OnAddToCollection handler. The picker's header swaps it for a
 * create-tapestry dialog, and cancelling that dialog reopens the picker with the same arguments,
 * so the two dialogs alternate rather than stack. Every dialog is registered with DialogManager
 * before it is shown and closed through it.
 */
package com.garridex.launcher.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pinning.dialog.CreateTapestryDialog;
import com.garridex.launcher.pinning.dialog.PinningDialogView;
import com.garridex.launcher.pinning.dialog.TapestryCreateListener;
import com.garridex.launcher.pinning.dialog.TapestryRow;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.List;

public class AddToCollectionHelper {

    /**
     * Opens the destination picker for itemInfos. The same list object is captured by the Done
     * handler, which removes already-present books from it before moving, so the caller's list is
     * changed in place.
     */
    public static void showTapestrySelectionDialog(final Context context,
            final List<ItemInfo> itemInfos, final boolean disableCurrentTapestry,
            final OnAddToCollection handler) {

        final Dialog dialog = new Dialog(context);
        boolean showRootTapestry = true;
        // Guids of selected tapestries go to the picker as subtrees to leave
        // out; contentIds gathers volume IDs of the selected books for the picker's callback.
        ArrayList<String> tapestryTreeIdsToExclude = new ArrayList<String>();
        final ArrayList<String> contentIds = new ArrayList<String>();
        // Tapestries being moved are excluded as destinations; the root is only offered when only tapestries are moved
        for (ItemInfo itemInfo : itemInfos) {
            if (itemInfo.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
                tapestryTreeIdsToExclude.add(itemInfo.guid);
                continue;
            }
            showRootTapestry = false;
            // Only items accepted by the Favorites content-type check are cast to BookInfo; any
            // other item that is not a tapestry still turns the root option off but adds no
            // volume ID.
            if (LauncherSettings.Favorites.isKoboContentType(itemInfo)) {
                contentIds.add(((BookInfo) itemInfo).volumeID);
            }
        }
        // The Runnable hands the gathered volume IDs to
        // LauncherModel.appendToTapestryGuidsWithContentId; PinningDialogView decides when to run
        // it.
        final PinningDialogView contentView = new PinningDialogView(context,
                LauncherModel.getCurrentTapestryGuid(), showRootTapestry, disableCurrentTapestry,
                tapestryTreeIdsToExclude, new Runnable() {
                    public void run() {
                        LauncherModel.appendToTapestryGuidsWithContentId(context,
                                contentIds.toArray(new String[contentIds.size()]));
                    }
                });

        contentView.setOnDoneClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Collects each selected book that the destination already holds, matched by
                // volume ID.
                TapestryRow tapestryRow = contentView.getSelectedItem();
                String destinationId = tapestryRow.getId();
                ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
                for (ItemInfo item : itemInfos) {
                    if (LauncherSettings.Favorites.isKoboContentType(item)) {
                        BookInfo bookInfo = (BookInfo)item;
                        if (LauncherModel.isBookInTapestry(destinationId, bookInfo.volumeID)) {
                            bookInfos.add(bookInfo);
                        }
                    }
                }

                // If every selected item is already in the destination, nothing is added: a toast
                // appears and the picker stays open. For example, 3 items with 3 matches shows the
                // toast. Items that are not books never match, so one of them makes the sizes
                // differ.
                if (itemInfos.size() == bookInfos.size()) {
                    showToast(context, R.string.toast_item_already_exists);
                } else {
                    // Matched books are removed so they are not placed into a tapestry that
                    // already has them.
                    itemInfos.removeAll(bookInfos);

                    // No TapestryInfo is passed because the destination already exists; the row's
                    // level is only used as the new level in tapestry-move analytics.
                    performCloneOrMove(context, itemInfos, handler, null, destinationId, tapestryRow.getTapestryLevel());
                    DialogManager.removeDialogAndDismiss(dialog);
                }
            }
        });
        contentView.setOnCancelClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogManager.removeDialogAndDismiss(dialog);
            }
        });
        contentView.setOnHeaderClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The dismiss listener is cleared first, so switching to the create dialog does
                // not fire handleOnDismiss on the handler.
                dialog.setOnDismissListener(null);
                DialogManager.removeDialogAndDismiss(dialog);
                showCreateTapestryDialog(context, contentView.getDataSet(), itemInfos,
                        disableCurrentTapestry, handler);
            }
        });
        // Done and Cancel both close through DialogManager, so either one reaches the handler's
        // handleOnDismiss through this listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                handler.handleOnDismiss();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        DialogManager.addDialog(dialog);
        dialog.show();
    }

    /**
     * Shows the create-tapestry dialog built from the picker's current rows. Creating a tapestry
     * moves the items into it, while either cancel path returns to the picker with the original
     * arguments.
     */
    private static void showCreateTapestryDialog(final Context context, ArrayList<TapestryRow> tapestryList,
            final List<ItemInfo> itemInfos, final boolean disableCurrentTapestry, final OnAddToCollection handler) {
        final Dialog dialog = new Dialog(context);
        CreateTapestryDialog ctd = new CreateTapestryDialog(context, tapestryList,
                new TapestryCreateListener() {
                    public void onTapestryCreate(TapestryInfo tapestryInfo, int depthLevel) {
                        // Unlike the picker path, the new TapestryInfo is passed along together
                        // with its guid and depth.
                        performCloneOrMove(context, itemInfos, handler, tapestryInfo, tapestryInfo.guid, depthLevel);
                        DialogManager.removeDialogAndDismiss(dialog);
                        // Called explicitly because the picker's dismiss listener was cleared
                        // before this dialog opened, and this dialog sets none of its own.
                        handler.handleOnDismiss();
                    }

                    public void onCancel() {
                        DialogManager.removeDialogAndDismiss(dialog);
                        showTapestrySelectionDialog(context, itemInfos, disableCurrentTapestry,
                                handler);
                    }
                });
        // Catches cancels raised by the dialog itself, such as the back key, which do not go
        // through the view's onCancel, and reopens the picker the same way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                showTapestrySelectionDialog(context, itemInfos, disableCurrentTapestry, handler);
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ctd);
        DialogManager.addDialog(dialog);
        dialog.show();
    }

    public static void showToast(Context context, int stringResourceId) {
        Toast toast = Toast.makeText(context, stringResourceId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Items whose parent_guid already equals the destination are skipped. For each other item,
     * cloneIfNeeded returns either the original or a copy; that object gets the new parent_guid
     * and is stored through cloneOrMove. An identity check against the original then tells the
     * handler whether a move or a clone happened.
     */
    private static void performCloneOrMove(final Context context,
            final List<ItemInfo> originals, final OnAddToCollection handler,
            final TapestryInfo destTapestryInfo,
            final String destTapestryGuid, int newTapestryLevel) {
        for (ItemInfo original : originals) {
            if (!original.parent_guid.equals(destTapestryGuid)) {
                ItemInfo clone = LauncherModel.cloneIfNeeded(original, false);
                clone.parent_guid = destTapestryGuid;
                LauncherModel.cloneOrMove(context, destTapestryInfo, clone);
                if (clone == original) {
                    handler.handleMovedItemInfo(destTapestryGuid, original);
                } else {
                    handler.handleClonedItemInfo(destTapestryGuid, original, clone);
                }

                // Tapestries report a tapestry move with the current and new depth. The
                // final flag is true whenever the list holds more than one item, skipped ones
                // included.
                if (original.itemType == LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY) {
                    AnalyticsHelper.onTapestryMove(context,
                            clone.guid,
                            clone.title,
                            LauncherModel.getCurrentLevelsDeep(),
                            newTapestryLevel,
                            originals.size() > 1);
                } else {
                    AnalyticsHelper.onPinItemMove(context, clone.itemType, originals.size() > 1);
                }
            }
        }
    }

    /**
     * Callbacks through which the caller updates its own state: one per cloned or moved item, and
     * one when the flow closes.
     */
    public static interface OnAddToCollection {
        public void handleClonedItemInfo(String tapestryGuid, ItemInfo original, ItemInfo clone);
        public void handleMovedItemInfo(String tapestryGuid, ItemInfo item);
        public void handleOnDismiss();
    }
}
