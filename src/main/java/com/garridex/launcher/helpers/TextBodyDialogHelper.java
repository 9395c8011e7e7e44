/*
 * Builds confirmation dialogs through DialogHelper, filling the title, body and button labels from
 * string resources. The caller's callbacks are passed through unchanged and run when the matching
 * button is pressed. Most methods return a two-button text dialog. The book-removal methods choose
 * between a two-button and a three-button dialog depending on which removals apply, and they keep
 * the callback order aligned with the label order.
 */
package com.garridex.launcher.helpers;

import android.app.Dialog;
import android.content.Context;

import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.readerlibrary.dialog.DialogHelper;
import com.garridex.readerlibrary.dialog.DialogHelper.PostDialogRunner;

public class TextBodyDialogHelper {

    /**
     * Import-content confirmation: the ok callback runs on Start and the cancel callback runs on
     * Cancel.
     */
    public static Dialog createSideloadBooksDialog(final Context context,
                                                   PostDialogRunner ok,
                                                   PostDialogRunner cancel) {
        return DialogHelper.createTextBodyDialog(context,
                                                 ok,
                                                 cancel,
                                                 context.getString(R.string.import_content),
                                                 context.getString(R.string.import_content_body),
                                                 context.getString(R.string.start),
                                                 context.getString(R.string.cancel));
    }

    /**
     * Mark-as-read confirmation, worded with the mark-as-closed strings and OK/Cancel labels.
     */
    public static Dialog createMarkAsReadDialog(final Context context,
                                            PostDialogRunner ok,
                                            PostDialogRunner cancel) {
        return DialogHelper.createTextBodyDialog(context,
                                                 ok,
                                                 cancel,
                                                 context.getString(R.string.arl__mark_as_closed_title),
                                                 context.getString(R.string.arl__mark_as_closed_desc),
                                                 context.getString(R.string.arl__ok),
                                                 context.getString(R.string.arl__cancel));
    }

    /**
     * The two-button path applies when the book is neither a downloaded library book nor openable,
     * or when it is sideloaded. Inside it, an openable book that is not a not-downloaded library
     * book gets remove-from-device wording, but the button still runs removeFromLibrary. Anything
     * else gets remove-from-library wording. Example: a sideloaded, openable book lands in the
     * first inner branch. A downloaded, openable, non-sideloaded library book skips both and gets
     * the three-button dialog.
     */
    public static Dialog createRemoveBookDialog(final Context context,
                                                final BookInfo bookInfo,
                                                PostDialogRunner removeFromLibrary,
                                                PostDialogRunner removeFromDevice,
                                                PostDialogRunner cancel) {
        if ((!bookInfo.bookData.isLibraryBookDownloaded() && !bookInfo.bookData.isOpenable())
                || bookInfo.bookData.isSideloaded()) {
            if (!bookInfo.bookData.isLibraryBookNotDownloaded() && bookInfo.bookData.isOpenable()) {
                return DialogHelper.createTextBodyDialog(context,
                                                         removeFromLibrary,
                                                         cancel,
                                                         context.getString(R.string.arl__remove_book_from_device_title),
                                                         context.getString(R.string.arl__remove_book_from_device_desc),
                                                         context.getString(R.string.arl__remove),
                                                         context.getString(R.string.arl__cancel));
            }
            else {
                return DialogHelper.createTextBodyDialog(context,
                                                         removeFromLibrary,
                                                         cancel,
                                                         context.getString(R.string.arl__remove_book_from_library_title),
                                                         context.getString(R.string.arl__remove_book_from_library_desc),
                                                         context.getString(R.string.arl__remove),
                                                         context.getString(R.string.arl__cancel));
            }
        }
        else {
            // Runners and labels share one order: the device runner pairs with the device label
            // and the library runner with the library label, followed by cancel.
            return DialogHelper.createThreeButtonDialog(context,
                                                        removeFromDevice,
                                                        removeFromLibrary,
                                                        cancel,
                                                        context.getString(R.string.arl__remove_book_choice_title),
                                                        context.getString(R.string.arl__remove_book_choice_desc),
                                                        context.getString(R.string.arl__remove_book_from_device),
                                                        context.getString(R.string.arl__remove_book_from_library),
                                                        context.getString(R.string.arl__cancel));
        }
    }

    /**
     * Confirms removal of a collection, using the tapestry delete strings for its title, body and
     * buttons.
     */
    public static Dialog createRemoveCollectionDialog(final Context context,
                                                      final PostDialogRunner removeCollection,
                                                      final PostDialogRunner cancel) {
        return DialogHelper.createTextBodyDialog(context,
                                          removeCollection,
                                          cancel,
                                          context.getString(R.string.remove_item_tapestry_target_label),
                                          context.getString(R.string.tapestry_delete_confirm),
                                          context.getString(R.string.tapestry_delete_accept),
                                          context.getString(R.string.tapestry_delete_cancel));
    }

    /**
     * Confirms deletion of the items picked in multiselect mode.
     */
    public static Dialog createMultiselectDeleteDialog(final Context context,
                                                       final PostDialogRunner ok,
                                                       final PostDialogRunner cancel) {
        return DialogHelper.createTextBodyDialog(context,
                                          ok,
                                          cancel,
                                          context.getString(R.string.multiselect_dialog_delete_title),
                                          context.getString(R.string.multiselect_dialog_delete_message),
                                          context.getString(R.string.multiselect_dialog_delete_accept),
                                          context.getString(R.string.multiselect_dialog_delete_cancel));

    }

    /**
     * The three-button dialog is used only when both removals are allowed. When only library
     * removal is allowed, the library dialog is shown. Every other case, including neither flag
     * being set, falls through to the remove-from-device dialog.
     */
    public static Dialog createRemoveMultipleBooksDialog(Context context,
                                                         boolean allowLibraryRemove,
                                                         boolean allowDeviceRemove,
                                                         PostDialogRunner removeFromLibrary,
                                                         PostDialogRunner removeFromDevice,
                                                         PostDialogRunner cancel) {
        if (allowDeviceRemove && allowLibraryRemove) {
            return DialogHelper.createThreeButtonDialog(context,
                                                        removeFromDevice,
                                                        removeFromLibrary,
                                                        cancel,
                                                        context.getString(R.string.arl__remove_book_choice_title),
                                                        context.getString(R.string.arl__remove_book_choice_desc),
                                                        context.getString(R.string.arl__remove_book_from_device),
                                                        context.getString(R.string.arl__remove_book_from_library),
                                                        context.getString(R.string.arl__cancel));
        }
        else if (allowLibraryRemove) {
            return DialogHelper.createTextBodyDialog(context,
                                                     removeFromLibrary,
                                                     cancel,
                                                     context.getString(R.string.arl__remove_book_from_library_title),
                                                     context.getString(R.string.arl__remove_book_from_library_desc),
                                                     context.getString(R.string.arl__remove),
                                                     context.getString(R.string.arl__cancel));
        }
        else {
            return DialogHelper.createTextBodyDialog(context,
                                                     removeFromDevice,
                                                     cancel,
                                                     context.getString(R.string.arl__remove_book_from_device_title),
                                                     context.getString(R.string.arl__remove_book_from_device_desc),
                                                     context.getString(R.string.arl__remove),
                                                     context.getString(R.string.arl__cancel));
        }
    }
}
