/*
 * Runs on an IntentService worker thread, handling one intent at a time and choosing its work from
 * the SYNC_ACTION extra. A finished library sync updates reader-sync prefs, the magazine tapestry
 * and the library items; other actions resync shelves or shelf contents, apply book-list additions
 * and removals, update last-read dates, add the initial tiles, purge user items on logout, or move
 * a tapestry to a new shelf id. Any exception in a handler is caught and logged with the action
 * and extras so one bad intent does not stop later ones.
 */
package com.garridex.launcher.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.library.BookDataCache;
import com.garridex.launcher.library.LibrarySyncer;
import com.garridex.launcher.library.ShelfSyncer;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.BookListType;
import com.garridex.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class SmartTapestrySyncService extends IntentService {

    public static final String SYNC_ACTION = "SYNC_ACTION";
    /**
     * Used both as the worker thread name passed to IntentService and as the log tag.
     */
    private static final String TAG = "LibrarySyncService";

    public SmartTapestrySyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        final String syncAction = extras.getString(SYNC_ACTION);
        try {
            if ("com.kobobooks.android.LibrarySyncFinishedAction".equals(syncAction)) {
                // The in-progress flag is set here and never cleared in this class, so a second
                // finished-sync action is skipped until something else resets it.
                if (!LibrarySyncer.isPreviousReaderSyncInProgress()) {
                    LibrarySyncer.setPreviousReaderSyncInProgress(true);
                    // Records that a reader sync has happened; the logout branch sets it back to
                    // never.
                    LauncherPrefs.setReaderSyncNeverOccured(getApplicationContext(), false);

                    int numTotalItems = extras.getInt("LIBRARY_SYNC_TOTAL_ITEMS");
                    ArrayList<String> newIds = getSerializedStringList(
                            extras, "LIBRARY_SYNC_NEW_VOLUME_IDS");
                    ArrayList<String> deletedIds = getSerializedStringList(
                            extras, "LIBRARY_SYNC_DELETED_VOLUME_IDS");

                    // A missing magazine extra reads as false, which leaves the magazine tapestry
                    // untouched outside the demo case.
                    activateMagazineTapestry(intent.getBooleanExtra("LIBRARY_SYNC_MAGAZINE_USER", false));

                    LibrarySyncer.syncLibraryItems(this, numTotalItems, newIds, deletedIds);
                }
            } else if ("com.kobobooks.android.ShelfSyncFinishedAction".equals(syncAction)) {
                ShelfSyncer.syncShelves(this);
            } else if ("com.kobobooks.android.ShelfContentSyncFinished".equals(syncAction)) {
                String shelfId = extras.getString("SHELF_ID_EXTRA");
                ShelfSyncer.syncShelfContent(this, shelfId);
            } else if ("com.kobobooks.android.BookAddedToList".equals(syncAction) ||
                    "com.kobobooks.android.BookRemovedFromList".equals(syncAction)) {
                ArrayList<String> bookListTypeNames =
                        getSerializedStringList(extras, "BOOK_LIST_TYPE_NAMES_PARAM");
                String contentId = extras.getString("ContentID");
                // Both list actions share one path; only the action string decides between add and
                // remove.
                boolean isAdd = syncAction.equals("com.kobobooks.android.BookAddedToList");
                boolean fromSync = extras.getBoolean("FROM_LIBRARY_SYNC");
                handleBookListItemsChanged(isAdd, bookListTypeNames, contentId, fromSync);
            } else if("com.kobobooks.android.DateLastReadChanged".equals(syncAction)) {
                String contentId = extras.getString("ContentID");
                // A missing date stamp reads as 0.
                long lastDateRead = extras.getLong("DATE_STAMP_INTENT_PARAM");
                handleBookListItemLastDateReadChanged(this, contentId, lastDateRead);
                
            } else if("com.kobobooks.android.AddInitialTiles".equals(syncAction)) {
                PocketHelper.addFTETile(this);
            } else if("com.kobobooks.android.ACTION_READER_LOGOUT".equals(syncAction)) {
                // Removes the user's items from the launcher database and marks the reader sync as
                // never having happened, so the next finished library sync sets it again.
                LauncherModel.deleteKoboUserItemsFromDatabase(this);
                LauncherPrefs.setReaderSyncNeverOccured(getApplicationContext(), true);
            } else if ("com.kobobooks.android.ShelfIdChangedAction".equals(syncAction)) {
                String oldShelfId = extras.getString("OLD_SHELF_ID_EXTRA");
                String newShelfId = extras.getString("SHELF_ID_EXTRA");
                handleShelfIdChanged(oldShelfId, newShelfId);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Problem syncing library. action: " + syncAction + " extras: " + extras, e);
        }
    }

    /**
     * In demo mode with a Japanese default locale the magazine tapestry status is always updated,
     * regardless of hasMagazines; otherwise it is updated only when the user has magazines, with
     * the two values swapped. When neither holds, the status is left as it is.
     */
    private void activateMagazineTapestry(boolean hasMagazines) {
        if (Utils.isInDemoMode(getContentResolver()) && Locale.JAPAN.equals(Locale.getDefault())) {
                LauncherModel.updateTapestryStatus(this, LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID,
                           2048, 
                           0);
        }
        else if (hasMagazines) {
            LauncherModel.updateTapestryStatus(this, LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID,
                           0, 
                           2048);
        }
    }

    /**
     * Converts names to BookListType, skipping names valueOf rejects and types LibrarySyncer
     * cannot sync, then hands the remaining list on, even when it is empty. A removal also deletes
     * the book from every non-smart tapestry and drops it from the BookDataCache so later reads do
     * not see stale data.
     */
    private void handleBookListItemsChanged(
            boolean isAdd, ArrayList<String> bookListTypeNames, String contentId, boolean fromSync) {
        ArrayList<BookListType> listTypes = new ArrayList<BookListType>();
        for (String name : bookListTypeNames) {
            BookListType listType;
            try {
                listType = BookListType.valueOf(name);
            }
            catch (Exception e) {
                Log.w(TAG, "Couldn't get BookListType for name: " + name + ". Was the type removed?", e);
                continue;
            }

            if (LibrarySyncer.canSyncBookList(listType, getApplicationContext())) {
                listTypes.add(listType);
            } else {
                Log.w(TAG, "Can't sync changes to book list " + listType + ". Skipping.");
            }
        }
        if (isAdd) {
            LibrarySyncer.syncItemAddedToBookList(this, listTypes, contentId, fromSync);
        }
        else {
            LibrarySyncer.syncItemRemovedFromBookList(this, listTypes, contentId, fromSync);
            LauncherModel.deleteBookFromAllNonSmartTapestries(getApplicationContext(), contentId);
            
            BookDataCache.getInstance().removeBook(contentId);
        }
    }
    
    /**
     * The cached BookData is updated in place only when present; the database is always updated.
     */
    private void handleBookListItemLastDateReadChanged(Context context, String contentId, long lastDateRead) {
        BookData bookData = BookDataCache.getInstance().getBook(contentId);
        if(bookData != null) {
            bookData.setDateLastRead(lastDateRead);
        }
        LauncherModel.updateDateLastReadForBookId(context, contentId, lastDateRead);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> getSerializedStringList(Bundle extras, String key) {
        ArrayList<String> list = null;
        try {
            list = (ArrayList<String>)extras.getSerializable(key);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't get list from extras with key: " + key, e);
        }
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * Only the first tapestry found with the old shelf id is moved to the new id; an empty result
     * means nothing to update.
     */
    private void handleShelfIdChanged(String oldShelfId, String newShelfId) {
        ArrayList<TapestryInfo> dbTapestryList = LauncherModel
                .getTapestryWithShelfId(this, oldShelfId);
        if(dbTapestryList.size() == 0) {
            return; // no match
        }

        TapestryInfo dbTapestry = dbTapestryList.get(0);

        LauncherModel.updateTapestryShelfId(this, dbTapestry, newShelfId);
    }
}
