/*
 * Removes the selected items by one of two paths, chosen by whether the current tapestry is a
 * smart one. In an ordinary tapestry it asks for confirmation and then deletes every selected item
 * through the launcher model. In a smart collection it accepts only books and opens a dialog that
 * starts an external removal activity with the matching book IDs. isEnabled must run before
 * executeAction on this shared instance, because it sets the two flags that the smart-collection
 * dialog reads.
 */
package com.garridex.launcher.multiselect.actions;

import android.app.Dialog;
import android.content.Intent;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.helpers.TextBodyDialogHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.readerlibrary.dialog.DialogHelper.PostDialogRunner;
import com.garridex.readerlibrary.external.IntentContract;

import java.util.ArrayList;
import java.util.List;

public class ActionRemove extends MultiSelectAction {

	/** 
	 * These two are only relevant when executing the Action in a smart collection.
	 */
	private boolean mCanRemoveBooksFromLibrary;
	/**
	 * Both flags are set to true at the start of every isEnabledForSmartCollection call and can
	 * only be cleared there, so they reflect the last selection that was checked.
	 */
	private boolean mCanRemoveBooksFromDevice;

	@Override
	public boolean isEnabled(MultiSelectManager multiSelectManager) {
		List<ItemInfo> itemInfos = multiSelectManager.getSelectedItemInfos();

		// An empty selection is never enabled. Outside smart tapestries any non-empty selection is
		// enabled. Inside one, the books are checked, which also sets the flags.
		return !itemInfos.isEmpty() 
				? Favorites.isSmartTapestry(LauncherModel.getCurrentTapestryGuid()) 
					? isEnabledForSmartCollection(itemInfos)
					: true
				: false;
	}

	@Override
	protected void executeAction(final Launcher launcher, final MultiSelectManager multiSelectManager) {
		final List<ItemInfo> itemInfos = multiSelectManager.getSelectedItemInfos();

		if (Favorites.isSmartTapestry(LauncherModel.getCurrentTapestryGuid())) {
			executeForSmartCollection(launcher, multiSelectManager, itemInfos);
		}
		else {
			// The finally block unregisters and dismisses the dialog even when the delete throws.
			// The list deleted is the one fetched when the action started.
			PostDialogRunner confirmedRunner = new PostDialogRunner() {
				@Override
				public void run() {
					try {
						LauncherModel.deleteMultiTypeItems(launcher, itemInfos);
						for (ItemInfo item : itemInfos) {
							if (item instanceof TapestryInfo) {
								AnalyticsHelper.onTapestryDelete(launcher, item.guid, item.title, true);
							} else if (Favorites.CONTAINER_STANDROID.equals(item.container)) {
								AnalyticsHelper.onStandroidItemDeleted(launcher, item instanceof LauncherAppWidgetInfo
										? WidgetController.getWidgetLabel(launcher, (LauncherAppWidgetInfo) item) : item.title,
										item.itemType, true);
							} else if (launcher.getWall().getDashboardAppBarView().getInfo().guid.equals(item.container)) {
								HomeDashAnalyticsHelper.onHomeDashAppDeleted(launcher, item.title);
							} else {
								AnalyticsHelper.onPinItemDelete(launcher, item.itemType, true);
							}
						}
					}
					finally {
						DialogManager.removeDialogAndDismiss(getDialog());
					}
				}
			};

			PostDialogRunner cancelledRunner = new PostDialogRunner() {
				@Override
				public void run() {
					DialogManager.removeDialogAndDismiss(getDialog());
				}
			};

			Dialog dialog = TextBodyDialogHelper.createMultiselectDeleteDialog(launcher, confirmedRunner, cancelledRunner);
			// The dialog is registered before it is shown, so each runner's removeDialogAndDismiss
			// has an entry to remove.
			DialogManager.addDialog(dialog);
			dialog.show();
		}
	}

	/**
	 * Check if the collection to which this action applies contains only books that may be removed.
	 */
	private boolean isEnabledForSmartCollection(List<ItemInfo> itemInfos) {
		boolean isEnabledForSmartTapestry = true;

		mCanRemoveBooksFromLibrary = true;
		mCanRemoveBooksFromDevice = true;

		for (ItemInfo itemInfo : itemInfos) {
			if (itemInfo instanceof BookInfo) {
				BookInfo bookInfo = (BookInfo) itemInfo;

				// Example: one sideloaded book together with one undownloaded, unopenable library
				// book clears both flags and disables the action.
				if (bookInfo.bookData.isSideloaded()) {
					// Sideloaded books can never be removed from the library.
					mCanRemoveBooksFromLibrary = false;
				}
				// A library book that isn't downloaded and can't be opened cannot be removed from the device.
				else if (bookInfo.bookData.isLibraryBookNotDownloaded() && !bookInfo.bookData.isOpenable()) {
					mCanRemoveBooksFromDevice = false;
				}

				// That's all we needed to determine, we can reduce the loop by checking here if both flags are already false.
				if (!mCanRemoveBooksFromLibrary && !mCanRemoveBooksFromDevice) {
					isEnabledForSmartTapestry = false;
					break;
				}
			}
			else {
				// There are other items in here besides books. We don't know how to handle these.
				isEnabledForSmartTapestry = false;
				break;
			}
		}

		return isEnabledForSmartTapestry;
	}

	/**
	 * Handle removing items from a smart collection.<br>
	 * A dialog is shown offering removal from the library or from the device only.
	 */
	private void executeForSmartCollection(final Launcher launcher, final MultiSelectManager multiSelectManager, final List<ItemInfo> itemInfos) {
		final ArrayList<String> sideloadedBookIds = new ArrayList<String>();
		final ArrayList<String> bookIds = new ArrayList<String>();

		// Each item is cast to BookInfo unchecked, which relies on the enable check having
		// rejected any selection that holds a non-book.
		for (ItemInfo itemInfo : itemInfos) {
			BookInfo bookInfo = (BookInfo) itemInfo;

			bookIds.add(bookInfo.volumeID);

			if (bookInfo.bookData.isSideloaded()) {
				sideloadedBookIds.add(bookInfo.volumeID);
			}
		}

		PostDialogRunner libraryAndLocal = new PostDialogRunner() {
			@Override
			public void run() {
				// All selected IDs, sideloaded ones included, go in the second argument, and the
				// first is null.
				Intent intent = IntentContract.createLaunchRemoveMultipleBooksIntent(null, bookIds);
				launcher.startActivityForResult(intent, 1002);
				DialogManager.removeDialogAndDismiss(getDialog());
			}
		};

		PostDialogRunner localOnly = new PostDialogRunner() {
			@Override
			public void run() {
				// Example: bookIds [A, B, C] with B sideloaded gives [A, C] as the first argument
				// and [B] as the second. Working on a copy leaves bookIds unchanged for the other
				// runner.
				ArrayList<String> nonSideloadedBookIds = new ArrayList<String>(bookIds);
				nonSideloadedBookIds.removeAll(sideloadedBookIds);

				Intent intent = IntentContract.createLaunchRemoveMultipleBooksIntent(nonSideloadedBookIds, sideloadedBookIds);
				launcher.startActivityForResult(intent, 1002);
				DialogManager.removeDialogAndDismiss(getDialog());
			}
		};

		PostDialogRunner cancelledRunner = new PostDialogRunner() {
			@Override
			public void run() {
				DialogManager.removeDialogAndDismiss(getDialog());
			}
		};

		Dialog dialog = TextBodyDialogHelper.createRemoveMultipleBooksDialog(
				launcher, mCanRemoveBooksFromLibrary, mCanRemoveBooksFromDevice, libraryAndLocal, localOnly, cancelledRunner);
		DialogManager.addDialog(dialog);
		dialog.show();
	}
}
