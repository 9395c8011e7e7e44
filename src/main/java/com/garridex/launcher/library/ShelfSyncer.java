/*
 * Reconciles launcher tapestries with the reader's shelves and pushes tapestry moves back to those
 * shelves. syncShelves reads the remote shelves and the non-smart tapestries, builds id and name
 * maps, then runs three passes in a fixed order: unbind tapestries whose shelf vanished, rename
 * bound tapestries to their shelf's name, and bind or create a tapestry for each shelf. It
 * broadcasts a dirty intent if a pass reports a change. syncShelfContent refreshes the books of
 * the tapestries bound to one shelf. The add and move methods do their resolver work in a
 * StatelessAsyncTask and create a shelf when the destination has none, storing the last path
 * segment of the returned Uri as its id.
 */
package com.garridex.launcher.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.readerlibrary.content.ShelfData;
import com.garridex.readerlibrary.external.ShelfDataContentResolver;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ShelfSyncer {

    public static void syncShelves(final Context context) {

        ShelfDataContentResolver shelfResolver = new ShelfDataContentResolver(context);
        final ArrayList<ShelfData> shelfDataList = shelfResolver.getShelfData();
        ArrayList<TapestryInfo> unprocessedTapestriesList = LauncherModel.getAllNonSmartTapestries(context);
        ArrayList<TapestryInfo> tapestriesList = new ArrayList<TapestryInfo>();
        // Only tapestries whose shelfId still exists remotely are entered here, so the later
        // passes never see stale bindings.
        HashMap<String, TapestryInfo> shelfIdToTapestryMap = new HashMap<String, TapestryInfo>();
        // Keyed by title; if two tapestries share a title, the later one in the list wins.
        HashMap<String, TapestryInfo> existingNameToTapestryMap = new HashMap<String, TapestryInfo>();
        HashSet<String> remoteShelfIds = new HashSet<String>();

        // Gather server shelf IDs
        Iterator<ShelfData> iterator = shelfDataList.iterator();
        while (iterator.hasNext()) {
            ShelfData shelf = iterator.next();
            remoteShelfIds.add(shelf.getId());
        }

        // Create mappings.
        Iterator<TapestryInfo> tapestryIterator = unprocessedTapestriesList.iterator();
        while (tapestryIterator.hasNext()) {
            // Prefer the item held in active memory, if there is one, over the loaded copy.
            TapestryInfo mappedTapestry = tapestryIterator.next();
            // The live instance is used when there is one, so the shelfId and title changes below
            // land on that object as well as in storage.
            TapestryInfo tapestry = (TapestryInfo) LauncherModel.getItemInfoIfActive(mappedTapestry.guid);
            if (tapestry == null) {
                tapestry = mappedTapestry;
            }
            tapestriesList.add(tapestry);
            existingNameToTapestryMap.put(tapestry.title, tapestry);
            if (tapestry.shelfId != null && remoteShelfIds.contains(tapestry.shelfId)) {
                shelfIdToTapestryMap.put(tapestry.shelfId, tapestry);
            }
        }

        // The order matters: renaming works only on bindings that survived pruning, and the last
        // pass relies on renaming having removed old titles from the name map. Example: remote
        // shelf A named Fav and a tapestry titled Fav bound to missing shelf B; the first pass
        // clears B and the tapestry's books, renaming finds no binding, and the last pass binds
        // Fav to A instead of creating a second tapestry.
        boolean isDirty = false;
        isDirty |= handleRemoveInvalidShelves(context, tapestriesList, remoteShelfIds);
        isDirty |= handleRenaming(context, shelfDataList, shelfIdToTapestryMap, existingNameToTapestryMap);
        isDirty |= handleUpdateOrCreate(context, shelfDataList, shelfIdToTapestryMap, existingNameToTapestryMap);

        if (isDirty) {
            context.sendBroadcast(new Intent("com.garridex.launcher.ShelfSyncTapestriesDirty"));
        }
    }

    public static void syncShelfContent(final Context context, String shelfId) {
        ShelfDataContentResolver shelfContent = new ShelfDataContentResolver(context);
        // Book ids currently on the shelf; every tapestry bound to this shelf id is refreshed
        // against the same set.
        HashSet<String> bookDataList = shelfContent.getShelfBookList(shelfId);
        ArrayList<TapestryInfo> tapestriesList = LauncherModel.getTapestryWithShelfId(context, shelfId);
        boolean hasDiff = false;
        for (int i = 0; i < tapestriesList.size(); i++) {
            // Each tapestry's book list is brought in line with the shelf set and then stripped of
            // duplicate books; hasDiff accumulates over all of them.
            hasDiff |= LibrarySyncer.refreshLauncherBookListItems(context, bookDataList, tapestriesList.get(i).guid);
            LauncherModel.deleteDuplicateBooksFromTapestry(context, tapestriesList.get(i).guid);
        }
        // Tapestry metadata is refreshed once, and only if at least one refresh returned true.
        if (hasDiff) {
            LauncherApplication app = (LauncherApplication) context.getApplicationContext();
            // TODO: Should this run on a separate thread?
            app.getModel().refreshTapestryMetadata();
        }
    }

    public static void addOrMoveToNewOrExistingShelf(final Context context, final TapestryInfo sourceTapestry,
            final TapestryInfo destinationTapestry, final String contentId) {
        new StatelessAsyncTask() {
            protected void doTask() {
                if (destinationTapestry.shelfId != null) {
                    new ShelfDataContentResolver(context).moveContentToShelf(sourceTapestry.shelfId, destinationTapestry.shelfId, contentId);
                } else {
                    // A destination without a shelf gets a new one only if it is not a smart
                    // tapestry; for a smart destination nothing is done.
                    if (!LauncherSettings.Favorites.isSmartTapestry(destinationTapestry.guid)) {
                        Uri uri = new ShelfDataContentResolver(context).moveContentToNewShelf(sourceTapestry.shelfId, destinationTapestry.title, contentId);
                        // The new shelf's id is set on the object and persisted, so later moves to
                        // this tapestry take the moveContentToShelf branch.
                        String shelfId = uri.getLastPathSegment();
                        destinationTapestry.shelfId = shelfId;
                        LauncherModel.updateTapestryShelfId(context, destinationTapestry, shelfId);
                    }
                }
            }
        }.submit();
    }

    public static void addItemsToNewOrExistingShelf(final Context context, final String oldTapestryGuid,
            final String newTapestryGuid, final HashSet<String> volumeIds) {
        // Only the new tapestry guid is required.
        if (newTapestryGuid == null) {
            Log.w(TAG, "Attempted to move shelf content to tapestry with null guid.");
            return;
        }
        // The guid check runs before the task is submitted. Inside it, oldTapestry may be null,
        // and every use of it is guarded.
        new StatelessAsyncTask() {
            protected void doTask() {
                // Each tapestry comes from active memory first, with a stored copy as fallback, so
                // the shelfId set below reaches the live object when there is one.
                TapestryInfo oldTapestry = (TapestryInfo) LauncherModel.getItemInfoIfActive(oldTapestryGuid);
                if (oldTapestry == null) {
                    oldTapestry = LauncherModel.getTapestryWithGuid(context, oldTapestryGuid);
                }
                TapestryInfo newTapestry = (TapestryInfo) LauncherModel.getItemInfoIfActive(newTapestryGuid);
                if (newTapestry == null) {
                    newTapestry = LauncherModel.getTapestryWithGuid(context, newTapestryGuid);
                }
                // With no shelf yet, a new shelf is created already holding volumeIds; the old
                // shelf is left unchanged on this path.
                if (newTapestry.shelfId == null) {
                    Uri uri = new ShelfDataContentResolver(context).addShelf(newTapestry.title, volumeIds);
                    String shelfId = uri.getLastPathSegment();
                    newTapestry.shelfId = shelfId;
                    LauncherModel.updateTapestryShelfId(context, newTapestry, shelfId);
                } else if (oldTapestry != null && newTapestry.shelfId.equals(oldTapestry.shelfId)) {
                    Log.w(TAG, "Attempting to move items to same shelf -- skipping.");
                } else {
                    // The ids go in the third argument for the old shelf and in the second for the
                    // new one, taking them off one shelf and putting them on the other.
                    if (oldTapestry != null && oldTapestry.shelfId != null) {
                        new ShelfDataContentResolver(context).updateShelfContent(oldTapestry.shelfId, null, volumeIds);
                    }
                    new ShelfDataContentResolver(context).updateShelfContent(newTapestry.shelfId, volumeIds, null);
                }
            }

        }.submit();
    }

    public static void removeContentsFromOldShelfAndMoveToNewOne(final Context context, final TapestryInfo sourceTapestry,
            final TapestryInfo destinationTapestry, final String... contentId) {
        new StatelessAsyncTask() {
            protected void doTask() {
                // Null entries in the varargs are dropped, and duplicate ids collapse in the set.
                HashSet<String> contentIds = new HashSet<String>();
                for (int i = 0; i < contentId.length; i++) {
                    if (contentId[i] != null) {
                        contentIds.add(contentId[i]);
                    }
                }
                // The source shelf gets an empty set and the content ids as the third argument;
                // then a new shelf named after the destination is created with the same ids.
                new ShelfDataContentResolver(context).updateShelfContent(sourceTapestry.shelfId, new HashSet<String>(),
                        contentIds);
                Uri uri = new ShelfDataContentResolver(context).addShelf(destinationTapestry.title, contentIds);
                String shelfId = uri.getLastPathSegment();
                destinationTapestry.shelfId = shelfId;
                LauncherModel.updateTapestryShelfId(context, destinationTapestry, shelfId);
            }
        }.submit();
    }

    private static boolean handleRemoveInvalidShelves(Context context, ArrayList<TapestryInfo> tapestriesList,
            HashSet<String> remoteShelfIds) {
        boolean shelfRemoved = false;
        for (TapestryInfo tapestry : tapestriesList) {
            // A bound tapestry whose shelf id is absent remotely is unbound in memory and in
            // storage, and all its books are deleted.
            if (tapestry.shelfId != null && !remoteShelfIds.contains(tapestry.shelfId)) {
                // If it's a synced shelf, then it no longer exists, so lets remove all contents.
                tapestry.shelfId = null;
                LauncherModel.updateTapestryShelfId(context, tapestry, null);
                LauncherModel.deleteAllBooksFromTapestryBySync(context, tapestry.guid);
                shelfRemoved = true;
            }
        }
        return shelfRemoved;
    }

    /**
     * Only tapestries already bound to an existing shelf are renamed. The old title leaves the
     * name map so the update pass will not match it; the new title is not added, so a later shelf
     * with that name will not find this tapestry by name.
     */
    private static boolean handleRenaming(Context context, ArrayList<ShelfData> shelfDataList,
            HashMap<String, TapestryInfo> shelfIdToTapestryMap, HashMap<String, TapestryInfo> existingNameToTapestryMap) {
        boolean shelfRenamed = false;
        for (ShelfData shelf : shelfDataList) {
            if (shelfIdToTapestryMap.containsKey(shelf.getId())) {
                final TapestryInfo tapestry = shelfIdToTapestryMap.get(shelf.getId());
                if (!tapestry.title.equals(shelf.getName())) {
                    // Rename whatever is mapped to shelfIdToTapestryMap
                    existingNameToTapestryMap.remove(tapestry.title);
                    tapestry.title = shelf.getName();
                    LauncherModel.updateTapestryShelfInfo(context, tapestry, tapestry.shelfId, tapestry.title);
                    shelfRenamed = true;
                }
            }
        }
        return shelfRenamed;
    }

    /**
     * For each shelf, first rebinds a same-titled tapestry that is unbound or bound to another
     * shelf, then creates a new tapestry if no tapestry holds the shelf id. Only rebinding sets
     * the return value; creating a tapestry alone does not.
     */
    private static boolean handleUpdateOrCreate(Context context, ArrayList<ShelfData> shelfDataList,
            HashMap<String, TapestryInfo> shelfIdToTapestryMap, HashMap<String, TapestryInfo> existingNameToTapestryMap) {
        boolean shelfUpdated = false;
        for (ShelfData shelf : shelfDataList) {
            final String name = shelf.getName();
            if (existingNameToTapestryMap.containsKey(name) && !shelf.getId().equals(existingNameToTapestryMap.get(name).shelfId)) {
                // Map the tapestry with this name to the shelf's ID
                final TapestryInfo tapestry = existingNameToTapestryMap.get(name);
                // Dropping the old id, which may be null, keeps the id map from pointing two
                // shelves at one tapestry.
                shelfIdToTapestryMap.remove(tapestry.shelfId);
                tapestry.shelfId = shelf.getId();
                shelfIdToTapestryMap.put(tapestry.shelfId, tapestry);
                LauncherModel.updateTapestryShelfId(context, tapestry, tapestry.shelfId);
                shelfUpdated = true;
            }
            if (!shelfIdToTapestryMap.containsKey(shelf.getId())) {
                LauncherModel.addNewShelfTapestryInfo(context, shelf.getName(), shelf.getId(), true);
            }
        }
        return shelfUpdated;
    }

    // Add to shelf functionality
    private static final String TAG = ShelfSyncer.class.getSimpleName();
    /**
     * Accepts only non-null items whose class is exactly BookInfo, so subclasses are rejected, and
     * whose status has bit 0x1000 clear.
     */
    public static boolean canItemBeAddedToShelf(ItemInfo info) {
        return info != null && info.getClass() == BookInfo.class &&
                (info.status & 0x1000) == 0;
    }
}
