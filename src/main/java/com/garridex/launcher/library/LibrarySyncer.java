/*
 * Mirrors the reader's book lists into the launcher database under a fixed guid for each list,
 * keeping one launcher item per content id. A full sync (syncLibraryItems, then syncBookList)
 * pages each list out of the reader through BookDataContentResolver and fills the shared
 * BookDataCache. It then diffs the ids against the launcher rows with
 * refreshLauncherBookListItems, deleting extras before adding missing items. Magazines differ:
 * only each publication's current issue goes into the list itself, while every issue goes into a
 * per-publication subtapestry. The sync callbacks apply the same rules to one added or removed
 * content id, and loadMissingBookData fills in BookData for items already shown.
 */
package com.garridex.launcher.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherApplication;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherProvider;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.BookListSortType;
import com.garridex.readerlibrary.content.BookListType;
import com.garridex.readerlibrary.content.MagazineData;
import com.garridex.readerlibrary.content.StackData;
import com.garridex.readerlibrary.external.BookDataContentResolver;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class LibrarySyncer {
    /**
     * Page length for every reader list query; syncBookList also treats any page shorter than this
     * as the last one.
     */
    private static final int PAGE_SIZE = 50;
    private static final boolean DEBUG_TIME = true;
    private static final String TAG = "LibrarySyncer";

    /**
     * Held weakly so that registering a listener does not keep it reachable. Only one listener is
     * kept, and each call to setMissingBookDataListener replaces the previous one.
     */
    private static WeakReference<IMissingBookDataListener> sMissingBookDataListener;

    public static void setMissingBookDataListener(IMissingBookDataListener listener) {
        sMissingBookDataListener = new WeakReference<IMissingBookDataListener>(listener);
    }

    /**
     * Extra columns requested from the reader in every lookup made through the helper methods
     * below.
     */
    private static final String[] DEFAULT_BOOK_PROJECTIONS = {
            "download_status",
            "download_progress",
            "is_openable"
    };

    /**
     * Only read and written through the two synchronized accessors at the end of the class;
     * nothing else here consults it.
     */
    private static volatile boolean sLibrarySyncInProgress = false;

    /**
     * The five accepted types are exactly the five that getGuidForBookList maps to a guid, so a
     * type passing this check never reaches that method's RuntimeException.
     */
    public static boolean canSyncBookList(BookListType listType, Context context) {
        boolean canSync;

        switch (listType) {
            case BOOKS:
            case PREVIEWS:
            case FINISHED:
            case MAGAZINES:
            case STACKS:
                canSync = true;
                break;

            default:
                canSync = false;
        }
        return canSync;
    }

    /**
     * Syncs the lists in a fixed order. An exception in any of them skips the remaining lists and
     * the setReaderSyncFinished call, but the timing log and the metadata refresh still run.
     * newIds and deletedIds must not be null, since their sizes are logged.
     */
    public static void syncLibraryItems(Context context, int numTotalItems,
                                        ArrayList<String> newIds, ArrayList<String> deletedIds) {
        long startTime = System.currentTimeMillis();

        try {
            syncBookList(context, BookListType.BOOKS);
            syncBookList(context, BookListType.PREVIEWS);
            syncBookList(context, BookListType.FINISHED);
            syncBookList(context, BookListType.MAGAZINES);
            syncBookList(context, BookListType.STACKS);
            LauncherModel.setReaderSyncFinished();
        } catch (Exception e) {
            Log.e(TAG, "Problem syncing book items from reader", e);
        }

        long time = System.currentTimeMillis() - startTime;

        Log.i(TAG, "syncLibraryItems took " + time + "ms for numTotalItems: "
                + numTotalItems + " newIds: " + newIds.size()
                + " deletedIds: " + deletedIds.size());

        // Runs after the catch, so tapestry metadata is refreshed even when the sync failed
        // partway.
        LauncherApplication app = (LauncherApplication) context.getApplicationContext();
        app.getModel().refreshTapestryMetadata();
    }

    /**
     * @return true if there are any changes that
     *         resulted from syncing with the external reader db. otherwise false.
     */
    // volumeIdList represents the current set of items in a list.
    public static boolean refreshLauncherBookListItems(Context context, HashSet<String> volumeIdList, String listGuid) {
        // Keys are launcher item guids and values are volume ids, so one volume can appear under
        // several guids when the list holds duplicates.
        HashMap<String, String> itemIdToVolumeId = getLauncherBookListItems(context, listGuid);

        Set<String> guidList = itemIdToVolumeId.keySet();

        // Only one launcher item is kept per volume ID; duplicates are deleted
        HashSet<String> missingVolumeIds = new HashSet<String>(volumeIdList);
        HashSet<String> extraGuids = new HashSet<String>();

        HashSet<String> uniqueVolumeIds = new HashSet<String>();
        // Worked example: volumeIdList {A, B, C} and launcher rows g1→A, g2→A, g3→D. Whichever of
        // g1 and g2 the HashSet iteration reaches first is kept and the other goes to extraGuids.
        // g3 goes there too, since D is not in the list. missingVolumeIds ends as {B, C}, and the
        // method returns true.
        for (String guid : guidList) {
            String volumeId = itemIdToVolumeId.get(guid);
            if (volumeIdList.contains(volumeId)) {
                // We have the current list item
                if (!uniqueVolumeIds.contains(volumeId)) {
                    uniqueVolumeIds.add(volumeId);
                    missingVolumeIds.remove(volumeId);
                } else {
                    extraGuids.add(guid);
                }
            } else {
                extraGuids.add(guid);
            }
        }

        deleteLauncherModelItems(context, extraGuids);

        // this will add books for which none of their duplicates appear in the
        // list of items in db.
        // hence, this must be done after we have deleted extra guids.
        addLauncherModelItems(context, listGuid, missingVolumeIds);

        // Either set being non-empty means launcher rows were deleted or added. An empty
        // volumeIdList against an empty launcher list returns false.
        return !missingVolumeIds.isEmpty() || !extraGuids.isEmpty();
    }

    // Each map references a magazine publication. publicationIdToContentIdMap is a mapping from a
    // magazine's publication id to a set of the content ids. The content ids are used to retrieve
    // individual issues from the reader db.
    private static boolean refreshLauncherMagazineSubtapestries(Context context, HashMap<String, HashSet<String>> publicationIdToContentIdMap) {
        // Each publication's issues are diffed against its own subtapestry through
        // refreshLauncherBookListItems, so diff becomes true as soon as any subtapestry changed.
        boolean diff = false;

        Set<String> publicationIds = publicationIdToContentIdMap.keySet();
        // Mapping from magazine's publication id to the id of the launcher's subtapestry for
        // that publication
        HashMap<String, String> publicationIdToGuid = LauncherModel.getMagazinePublicationIdToTapestryGuid(context);

        // Guids of magazine tapestries found in launcher db. Any guids still remaining in this
        // set when we are done are no longer needed and get deleted.
        HashSet<String> launcherExtraGuids = new HashSet<String>(publicationIdToGuid.values());

        for (String publicationId : publicationIds) {
            HashSet<String> magazineIds = publicationIdToContentIdMap.get(publicationId);
            // An empty set would leave no issue to take the publication name from, so it is only
            // logged. syncMagazineList never puts an empty set in the map.
            if (!magazineIds.isEmpty()){
                String tapestryGuid = publicationIdToGuid.get(publicationId);

                // Determine if we need to create the Tapestry for the current publicationId
                if (tapestryGuid == null) {
                    // Create a launcher tapestry for the current publicationId.
                    // This assumes that all magazines from the same publication
                    // will have the same publication name
                    String magazineId = magazineIds.iterator().next();
                    // The issue is read from BookDataCache, which syncBookList filled while paging
                    // the magazines list, so the name and sideloaded flag come from that data.
                    MagazineData magazine = (MagazineData)BookDataCache.getInstance().getBook(magazineId);
                    tapestryGuid = addMagPublicationTapestry(context, publicationId, magazine.getPublicationName(), magazine.isSideloaded());
                } else {
                    // Since we still need this guid, we remove this guid from launcherExtraGuids.
                    launcherExtraGuids.remove(tapestryGuid);
                }
                // A just-created tapestry has no rows yet, so every issue of the publication
                // counts as missing and is added to it.
                diff |= refreshLauncherBookListItems(context, magazineIds, tapestryGuid);
            } else {
                Log.w(TAG, publicationId + " shouldn't be in the publication id to "
                        + "content id map.");
            }
        }
        // After the loop the set holds only tapestries whose publication no longer appears among
        // the listed magazines, and these are deleted. Newly created tapestries were never in the
        // set.
        LauncherModel.deleteItemsFromDatabase(context, launcherExtraGuids, true);
        return diff;
    }

    // @param contentIdList The content ids of the items in the magazines list.
    // The listGuid coupled with the item id uniquely determines if an item is in list.
    private static boolean syncMagazineList(Context context, HashSet<String> contentIdList, String listGuid) {
        // Maps each magazine's publication id to a list of the MagazineData's ids
        HashMap<String, HashSet<String>> publicationMap = new HashMap<String, HashSet<String>>();
        // For each publication, the issue chosen so far by isMoreCurrentIssue. currentIssueIds
        // mirrors its values as ids so the set can be passed straight to
        // refreshLauncherBookListItems.
        HashMap<String, MagazineData> publicationCurrentIssueMap = new HashMap<String, MagazineData>();
        HashSet<String> currentIssueIds = new HashSet<String>();

        // For all the magazines we have content ids for, find their BookData objects
        // and store their current issues in currentIssueIds and all issues in publicationMap
        for (String contentId: contentIdList) {
            BookData bookData = BookDataCache.getInstance().getBook(contentId);
            // Ids whose cached data is missing or is not a MagazineData go into neither map, so
            // they end up in neither the list nor a subtapestry.
            if ((bookData != null) && (bookData instanceof MagazineData)) {
                MagazineData magData = (MagazineData) bookData;
                String pubId = magData.getPublicationID();
                // Add this magazine issue's content id to the set of magazine
                // content ids for this publication
                HashSet<String> issues = publicationMap.get(pubId);
                if (issues == null) {
                    issues = new HashSet<String>();
                    publicationMap.put(pubId, issues);
                }
                issues.add(magData.getId());

                MagazineData currentIssue = publicationCurrentIssueMap.get(pubId);
                // Determine if this magazine issue is newer than the current issue in the map
                if (isMoreCurrentIssue(magData, currentIssue)) {
                    // Remove the old current issue id from currentIssueIds
                    if (currentIssue != null) {
                        // Removing the replaced id keeps currentIssueIds at one id per
                        // publication. For example, two read issues with last-read times 50 then
                        // 80 leave only the second.
                        currentIssueIds.remove(currentIssue.getId());
                    }
                    // Set the current issue for this magazine's publication to be this issue
                    publicationCurrentIssueMap.put(pubId, magData);
                    currentIssueIds.add(magData.getId());
                }
            } else {
                Log.w(TAG, "Don't have MagazineData for content " + contentId
                        + " so can't include in sync");
            }
        }

        boolean hasDiffs = refreshLauncherBookListItems(context, currentIssueIds, listGuid);
        // The single | evaluates the subtapestry refresh even when the list already changed; ||
        // would skip it.
        return hasDiffs | refreshLauncherMagazineSubtapestries(context, publicationMap);
    }

    // Assumes that suspect has the same publication ID as current
    private static boolean isMoreCurrentIssue(MagazineData suspect, MagazineData current) {
        // Decision table: if current is null the result is true. If both are unread, the later
        // publication date wins and a tie gives false. An unread suspect against a read current
        // gives false, and a read suspect against an unread current gives true. If both are read,
        // the result is true only when the suspect's date last read is strictly later, so 50
        // against 80 gives false.
        boolean isCurrent = true;

        // If current is null, we have not yet made a decision, just take the first possibility
        if (current != null) {
            // If suspect has never been read, we then care about publication date for comparison
            if (suspect.isNew()) {
                // If current is also not read
                if (current.isNew()) {
                    // Then we compare by publication date
                    isCurrent = (suspect.getPublicationDate() > current.getPublicationDate());
                } else {
                    // Current has been read, so the unread suspect is not more current
                    isCurrent = false;
                }
            } else {
                // Current has been read at least as recently as suspect
                if (!current.isNew() && (suspect.getDateLastRead() <= current.getDateLastRead())) {
                    isCurrent = false;
                }
            }
        }
        return isCurrent;
    }

    /**
     * @return true if there are any changes that
     *         resulted from syncing with the external reader db. otherwise false.
     */
    private static boolean syncBookList(Context context, BookListType listType) {
        // This guard also protects getGuidForBookList below, which throws for any other type.
        if (canSyncBookList(listType, context)) {
            long startTime = System.currentTimeMillis();
            String listGuid = getGuidForBookList(listType);
            HashSet<String> bookdataList = new HashSet<String>();
            BookDataContentResolver bookResolver = new BookDataContentResolver(context);
            // Pages are numbered from 1. For example, 120 items arrive as pages of 50, 50 and 20,
            // while exactly 100 items need a third, empty page before the loop stops.
            int page = 1;
            while (true) {
                List<BookData> bookListPage = getReaderBookList(bookResolver, listType, page);
                for (int i = 0; i < bookListPage.size(); ++i) {
                    BookData bookdata = bookListPage.get(i);
                    bookdataList.add(bookdata.getId());
                    // Every fetched item goes into BookDataCache before the diff, and
                    // addLauncherModelItems and syncMagazineList then read it from there instead
                    // of querying the reader again.
                    BookDataCache.getInstance().addOrUpdateBook(bookdata);
                }
                if (bookListPage.size() < PAGE_SIZE) {
                    break;
                }

                ++page;
            } // all items for the booklist gotten

            boolean hasDiffs;
            // the MAGs list is handled specially since we place MAGs into 
            // their own subtapestry
            if (listType == BookListType.MAGAZINES){
                // Here the list receives only current issues, while all issues go into the
                // publication subtapestries.
                hasDiffs = syncMagazineList(context, bookdataList, listGuid);
            }else{
                hasDiffs = refreshLauncherBookListItems(context, bookdataList, listGuid);
            }

            long time = System.currentTimeMillis() - startTime;

            if (DEBUG_TIME) {
                Log.i(TAG, "syncBookList took " + time + " ms for " + listType);

            }

            return hasDiffs;
        }

        return false;
    }

    private static List<BookData> getReaderBookList(BookDataContentResolver bookResolver, BookListType listType, int page) {
        return bookResolver.getBookList(listType, page, PAGE_SIZE, BookListSortType.BY_RECENTLY_READ, DEFAULT_BOOK_PROJECTIONS);
    }

    private static BookData getReaderBookData(BookDataContentResolver bookResolver, String volumeId) {
        return bookResolver.getBookData(volumeId, DEFAULT_BOOK_PROJECTIONS);
    }

    private static List<BookData> getLocalBookDataBatch(BookDataContentResolver bookResolver, HashSet<String> volumeIds) {
        return bookResolver.getLocalBookDataBatch(volumeIds, DEFAULT_BOOK_PROJECTIONS);
    }

    /**
     * Returns null both when the reader has no current issue and when what it returns is not a
     * MagazineData.
     */
    private static MagazineData getMagazineCurrentIssue(BookDataContentResolver bookResolver, String publicationId) {
        BookData bookData = bookResolver.getMagazineCurrentIssue(publicationId, DEFAULT_BOOK_PROJECTIONS);

        if (bookData != null && bookData instanceof MagazineData) {
            bookData = (MagazineData) bookData;
        } else {
            bookData = null;
        }
        return (MagazineData) bookData;
    }

    // maps the launcher guid of an item to the volume id
    private static HashMap<String, String> getLauncherBookListItems(Context context, String listGuid) {
        HashMap<String, String> itemIdToVolumeId = new HashMap<String, String>();
        ContentResolver resolver = context.getContentResolver();

        // generic1 is read as the volume id of each row, matching the map's values.
        String[] projection = new String[]{"guid", "generic1"};
        String selection;
        String[] selectionArgs;
        // Both selections skip rows whose status has bit 4096 set. That is the 0x1000 value
        // populateBookInfo and loadMissingBookData use to flag items not in the library, so
        // flagged items never count as present and are not deleted as extras.
        if (LauncherSettings.Favorites.isBookListTapestry(listGuid)) {
            // if booklist, the selection criteria has more params since below
            // we ask explicitly for several item types in that subtapestry
            selection = "parent_guid = ? AND " +
                    "itemType IN (?,?,?) AND " +
                    "(status & ?) = 0";

            selectionArgs = new String[]{listGuid,
                    String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_BOOK),
                    String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_MAGAZINE),
                    String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_STACK),
                    String.valueOf(4096)
                };

        } else {
            // If the tapestry is not a booklist, only the books in it are selected.
            selection = "parent_guid = ? AND " +
                    "itemType IN (?) AND " +
                    "(status & ?) = 0";

            selectionArgs = new String[]{listGuid,
                    String.valueOf(LauncherSettings.Favorites.ITEM_TYPE_BOOK),
                    String.valueOf(4096)
            };
        }

        Cursor cursor = null;


        // The finally closes the cursor even when reading a row throws.
        try {
            cursor = resolver.query(LauncherSettings.Favorites.CONTENT_URI_NO_NOTIFICATION,
                    projection, selection, selectionArgs, null);

            int guidColIndex = cursor.getColumnIndex("guid");
            int volumeIdColIndex = cursor.getColumnIndex("generic1");

            while (cursor.moveToNext()) {
                String guid = cursor.getString(guidColIndex);
                String volumeId = cursor.getString(volumeIdColIndex);
                itemIdToVolumeId.put(guid, volumeId);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return itemIdToVolumeId;
    }

    private static void addLauncherModelItems(Context context, String parentGuid, HashSet<String> missingVolumeIds) {
        ItemInfo info;
        Resources resources = context.getResources();

        BookDataContentResolver bookResolver = new BookDataContentResolver(context);
        // For each volume the cache is tried first, then the reader, and a reader hit is cached
        // for later callers.
        for (String volumeId : missingVolumeIds) {
            BookData bookData = BookDataCache.getInstance().getBook(volumeId);
            if (bookData == null) {
                bookData = getReaderBookData(bookResolver, volumeId);
                if (bookData != null) {
                    BookDataCache.getInstance().addOrUpdateBook(bookData);
                }
            }

            if (bookData != null) {
                // Items not in the library are skipped, so the not-in-library flag in
                // populateBookInfo is never set on items added by this method.
                if (bookData.isInLibrary()) {
                    // The subtype checks come before the general case so magazines and stacks get
                    // their own info class and extra fields.
                    if (bookData instanceof MagazineData) {
                        info = createMagazineInfoFromBookData(resources, (MagazineData) bookData, parentGuid);
                    } else if (bookData instanceof StackData) {
                        info = createStackInfoFromBookData(resources, (StackData) bookData, parentGuid);
                    } else {
                        info = createBookInfoFromBookData(resources, bookData, parentGuid);
                    }

                    LauncherModel.addPinnedItem(context, info, true);
                } else {
                    // Items that are not in the library are not added
                    Log.w(TAG, "attempted to add an item from sync that is NOT in the library - skipping.");
                }
            } else {
                Log.w(TAG, "Don't have BookData for volume " + volumeId + " so can't add launcher model item.");
            }
        }
    }

    private static void deleteLauncherModelItems(Context context, HashSet<String> extraGuids) {
        LauncherModel.deleteItemsFromDatabase(context, extraGuids, true);
    }

    public static BookInfo createBookInfoFromBookData(Resources resources, BookData bookData, String parentGuid) {
        BookInfo bookInfo = new BookInfo();
        populateBookInfo(bookInfo, resources, bookData, parentGuid);

        // Only plain books get a sortable author, built with StringUtil.invertName from the author
        // string.
        bookInfo.sortableAuthor = StringUtil.invertName(bookData.getAuthor());

        return bookInfo;
    }

    public static MagazineInfo createMagazineInfoFromBookData(Resources resources, MagazineData magData, String parentGuid) {
        MagazineInfo magInfo = new MagazineInfo();
        populateBookInfo(magInfo, resources, magData, parentGuid);

        magInfo.publicationId = magData.getPublicationID();
        magInfo.publicationDate = magData.getPublicationDate();
        magInfo.publicationName = magData.getPublicationName();

        return magInfo;
    }

    private static StackInfo createStackInfoFromBookData(Resources resources, StackData stackData, String parentGuid) {
        StackInfo stackInfo = new StackInfo();
        populateBookInfo(stackInfo, resources, stackData, parentGuid);

        // This overwrites the read intent that populateBookInfo set, so it must run after that
        // call.
        stackInfo.intentUri = IntentContract.createLaunchStackIntent(stackData.getId()).toUri(Intent.URI_INTENT_SCHEME);
        stackInfo.description = stackData.getDescription();

        return stackInfo;
    }

    private static void populateBookInfo(BookInfo bookInfo, Resources resources, BookData bookData, String parentGuid) {
        bookInfo.parent_guid = parentGuid;
        bookInfo.container = LauncherSettings.Favorites.CONTAINER_CLUSTER;

        bookInfo.intentUri = IntentContract.createLaunchReadIntent(bookData.getId()).toUri(Intent.URI_INTENT_SCHEME);
        // Every call generates a fresh guid, so each created info becomes a new launcher row even
        // when the volume already has one.
        bookInfo.guid = LauncherProvider.generateNewGuid();
        bookInfo.volumeID = bookData.getId();
        bookInfo.bookData = bookData;

        bookInfo.title = bookData.getTitle();
        bookInfo.dateLastRead = bookData.getDateLastRead();
        bookInfo.dateAdded = System.currentTimeMillis();

        // Convert the date from GMT to local time zone
        GregorianCalendar dlrCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        dlrCal.setTimeInMillis(bookInfo.dateLastRead);
        dlrCal.setTimeZone(TimeZone.getDefault());
        bookInfo.mruCounter = dlrCal.getTimeInMillis();

        bookInfo.setMinValues(resources);
        bookInfo.spanX = bookInfo.getDefaultWidth(resources);
        bookInfo.spanY = bookInfo.getDefaultHeight(resources);

        // flag items that are not in the library
        if (!bookData.isInLibrary()) {
            // The same 0x1000 bit that getLauncherBookListItems excludes and that
            // loadMissingBookData sets and clears.
            bookInfo.status |= 0x1000;
        }
    }

    /**
     * This mapping and getBookListForGuid must stay in step, since each is the inverse of the
     * other. Both throw a RuntimeException for anything outside the five lists.
     */
    private static String getGuidForBookList(BookListType listType) {
        String guid = null;
        switch (listType) {
            case BOOKS:
                guid = LauncherSettings.Favorites.BOOKS_TAPESTRY_GUID;
                break;
            case PREVIEWS:
                guid = LauncherSettings.Favorites.PREVIEWS_TAPESTRY_GUID;
                break;
            case FINISHED:
                guid = LauncherSettings.Favorites.FINISHED_TAPESTRY_GUID;
                break;
            case MAGAZINES:
                guid = LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID;
                break;
            case STACKS:
                guid = LauncherSettings.Favorites.STACKS_TAPESTRY_GUID;
                break;
            default:
                throw new RuntimeException("Cannot determine guid from BookListType " + listType);
        }

        return guid;
    }

    private static BookListType getBookListForGuid(String guid) {
        BookListType type = null;
        if (LauncherSettings.Favorites.BOOKS_TAPESTRY_GUID.equals(guid)) {
            type = BookListType.BOOKS;
        } else if (LauncherSettings.Favorites.PREVIEWS_TAPESTRY_GUID.equals(guid)) {
            type = BookListType.PREVIEWS;
        } else if (LauncherSettings.Favorites.FINISHED_TAPESTRY_GUID.equals(guid)) {
            type = BookListType.FINISHED;
        } else if (LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID.equals(guid)) {
            type = BookListType.MAGAZINES;
        } else if (LauncherSettings.Favorites.STACKS_TAPESTRY_GUID.equals(guid)) {
            type = BookListType.STACKS;
        } else {
            throw new RuntimeException("Cannot determine BookListType from guid " + guid);
        }

        return type;
    }

    /**
     * Receives the tapestry guid that was passed to loadMissingBookData, so the listener can
     * compare it with the tapestry it now shows.
     */
    public static interface IMissingBookDataListener {
        public void finishedLoadingMissingBookData(String tapestryGuidAtTimeOfCall);
    }

    /**
     * An empty list starts no task. Otherwise createResult fills in bookData for every BookInfo
     * and keeps its not-in-library flag in line with that data. onPostExecute takes the list of
     * BookData fetched in that run, notifies the cache for each entry, then calls the registered
     * listener.
     */
    public static void loadMissingBookData(final Context context, final ArrayList<BookInfo> missingBookData, final String tapestryGuidAtTimeOfCall) {
        if (!missingBookData.isEmpty()) {
            new AsyncResultTask<ArrayList<BookData>>() {
                @Override
                protected ArrayList<BookData> createResult() {
                    long time = System.currentTimeMillis();

                    ArrayList<BookData> bookDataList = new ArrayList<BookData>();
                    // Only ids absent from the cache are sent to the batch lookup of the local
                    // table.
                    HashSet<String> missingDataNotInCache = new HashSet<String>();
                    for (BookInfo info : missingBookData) {
                        if (BookDataCache.getInstance().getBook(info.volumeID) == null) {
                            missingDataNotInCache.add(info.volumeID);
                        }
                    }

                    BookDataContentResolver bookResolver = new BookDataContentResolver(context);
                    // First, look for books in local table.
                    List<BookData> localBookDataFetched = getLocalBookDataBatch(bookResolver, missingDataNotInCache);
                    for (BookData bookData : localBookDataFetched) {
                        BookDataCache.getInstance().addOrUpdateBook(bookData);
                        bookDataList.add(bookData);
                    }

                    // Books found by the batch are now cached and are not added again here, so
                    // bookDataList holds each fetched book once. Ids the batch missed are queried
                    // one by one from the reader.
                    for (BookInfo info : missingBookData) {
                        BookData bookData = BookDataCache.getInstance().getBook(info.volumeID);
                        if (bookData == null) {
                            // not in the cache, so ask the reader db
                            bookData = getReaderBookData(bookResolver, info.volumeID);
                            if (bookData != null) {
                                BookDataCache.getInstance().addOrUpdateBook(bookData);
                                bookDataList.add(bookData);
                            } else {
                                Log.w(TAG, "Could not get book data for id " + info.volumeID);
                            }
                        }
                        // May be null when neither the cache nor the reader has data for the id.
                        info.bookData = bookData;

                        // Worked example: a clear 0x1000 bit with data saying not in library sets
                        // the bit and saves the row. A set bit with null data or in-library data
                        // clears the bit and saves. Other combinations write nothing, so null data
                        // can clear the flag but never set it.
                        boolean isCurrentlySyncable = (info.status & 0x1000) == 0;
                        // if book data indicates NOT in library
                        // then flag the item as not in library
                        if (isCurrentlySyncable && (bookData != null) && !bookData.isInLibrary()) {
                            info.status |= 0x1000;
                            LauncherModel.updateItemInDatabase(context, info, ItemInfo.FIELDS_ALL);
                        } else {
                            // otherwise allow the item
                            if (!isCurrentlySyncable && ((bookData == null) || bookData.isInLibrary())) {
                                info.status = info.status & ~0x1000;
                                LauncherModel.updateItemInDatabase(context, info, ItemInfo.FIELDS_ALL);
                            }
                        }
                    }
                    time = System.currentTimeMillis() - time;

                    if (DEBUG_TIME) {
                        Log.i(TAG, "loadMissingBookData took " + time + " ms for "
                                + missingBookData.size() + " items");
                    }
                    return bookDataList;
                }

                @Override
                protected void onPostExecute(ArrayList<BookData> result) {
                    // Only data fetched in this run is announced; books that were already cached
                    // produce no notification.
                    for (BookData bookData : result) {
                        BookDataCache.getInstance().notifyBookChanged(bookData);
                    }

                    // The referent may have been cleared by now, in which case no listener is
                    // called.
                    if (sMissingBookDataListener != null && sMissingBookDataListener.get() != null) {
                        sMissingBookDataListener.get().finishedLoadingMissingBookData(tapestryGuidAtTimeOfCall);
                    }
                }
            }.submit();
        }
    }

    //
    // book sync callbacks
    //

    /**
     * ONLY valid for BOOKS, PREVIEWS, FINISHED, STACKS, and MAGAZINES.
     */
    public static void syncItemAddedToBookList(Context context, ArrayList<BookListType> listTypes,
                                               String contentId, boolean fromSync) {
        for (BookListType listType : listTypes) {
            String parentGuid = getGuidForBookList(listType);
            // Each list type gets its own set, since addLauncherModelItems may be called with it
            // for that list.
            HashSet<String> missingVolumeIds = new HashSet<String>();
            missingVolumeIds.add(contentId);

            HashMap<String, String> items = LauncherModel.getContentItemGuidsForContentId(
                    context, contentId, parentGuid);
            // An item is only added to a list that holds no item for this content id yet.
            boolean addItem = items.isEmpty();

            if (listType == BookListType.MAGAZINES) {
                // The compound & evaluates the magazine call even when addItem is already false,
                // so the issue is still placed in its publication subtapestry when the list
                // already holds it.
                addItem &= syncItemAddedToMagazineList(context, contentId, fromSync, parentGuid, missingVolumeIds);
            }

            if (addItem) {
                addLauncherModelItems(context, parentGuid, missingVolumeIds);
            }
        }

        // With fromSync true this refresh is left out; syncLibraryItems ends with the same refresh
        // after all lists.
        if (!fromSync) {
            LauncherApplication app = (LauncherApplication) context.getApplicationContext();
            app.getModel().refreshTapestryMetadata();
        }
    }

    private static boolean syncItemAddedToMagazineList(Context context, String contentId,
            boolean fromSync, String parentGuid, HashSet<String> missingVolumeIds) {
        // Returns whether the issue should also go into the magazines booklist. Whenever the
        // reader has MagazineData for it, it is added to its publication subtapestry.
        boolean addItem = true;
        BookDataContentResolver bookResolver = new BookDataContentResolver(context);
        BookData bookData = getReaderBookData(bookResolver, contentId);

        if (bookData != null && bookData instanceof MagazineData) {
            MagazineData magData = (MagazineData)bookData;
            // cache the MagazineData fetched from the reader db
            BookDataCache.getInstance().addOrUpdateBook(magData);

            // Get the publication tapestry....
            String tapGuid = LauncherModel.getTapestryForPublicationId(
                    context, magData.getPublicationID());
            // If it doesn't exist, create it
            if (tapGuid == null) {
                tapGuid = addMagPublicationTapestry(context, magData.getPublicationID(),
                        magData.getPublicationName(), magData.isSideloaded());
            }

            addLauncherModelItems(context, tapGuid, missingVolumeIds);

            if (fromSync) {
                // item came from reader db sync and
                // if we're MAG, then we don't want to
                // launcher sync
                addItem = false;
            } else {
                // remove the previous "current issue" from the booklist
                MagazineData currentIssue = getMagazineCurrentIssue(
                        new BookDataContentResolver(context), magData.getPublicationID());
                // Only when the reader reports this content as the publication's current issue are
                // that publication's existing booklist items deleted and true returned, so the
                // caller adds the new issue in their place. Any other issue stays only in the
                // subtapestry.
                if (currentIssue != null && currentIssue.getId().equals(contentId)) {
                    HashMap<String, String> currentPublicationItems = LauncherModel.
                        getContentItemGuidsForPublicationId(context, magData.getPublicationID(), parentGuid);
                    LauncherModel.deleteItemsFromDatabase(context,
                            currentPublicationItems.keySet(), true);
                } else {
                    addItem = false;
                }
            }
        } else {
            Log.w(TAG, "Couldn't get MagazineData for contentId: " +
                contentId + ". Can't add to magazine lists.");
            addItem = false;
        }
        return addItem;
    }

    private static String addMagPublicationTapestry(Context context,
            String publicationId, String publicationName, boolean isSideloaded) {
        // The tapestry is created under the magazines list guid, and the returned guid becomes the
        // parent for that publication's issues.
        TapestryInfo tapestry = LauncherModel.addNewMagazineTapestryInfo(context,
                LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID, publicationName,
                publicationId, isSideloaded, false);
        return tapestry.guid;
    }

    /**
     * ONLY valid for BOOKS, PREVIEWS, FINISHED, STACKS, and MAGAZINES.
     */
    public static void syncItemRemovedFromBookList(Context context,
            ArrayList<BookListType> listTypes, String contentId, boolean fromSync) {
        // Guids are collected first and deleted in a single call at the end.
        ArrayList<String> itemsToDelete = new ArrayList<String>();

        if (listTypes.contains(BookListType.MAGAZINES)) {
            // delete item from MAG tapestry
            // and from any mag publication tapestries, when necessary
            HashMap<String, String> items = LauncherModel.getContentItemGuidsForContentId(context, contentId, null);
            LauncherModel.loadMagazinePublicationGuidsIfNeeded(context);
            for (Map.Entry<String, String> entry : items.entrySet()) {
                String itemGuid = entry.getKey();
                String parentGuid = entry.getValue();

                // if the parent is a pub tapestry, then delete it regardless of what type the item is
                if (LauncherModel.isMagazinePublicationTapestry(parentGuid)) {
                    itemsToDelete.add(itemGuid);
                    // are we removing the item from the MAGs booklist?
                } else if (LauncherSettings.Favorites.isBookListTapestry(parentGuid) &&
                           listTypes.contains(getBookListForGuid(parentGuid))) {
                    itemsToDelete.add(itemGuid);
                }
            }

            // see if we need to replace the item with a new "current issue"
            if (!fromSync) {
                // Runs before the deletion below, but itemsToDelete is already complete and the
                // replacement gets a new guid, so the replacement is never deleted.
                replaceRemovedMagazineCurrentIssue(context, contentId);
            }
        } else {
            for (BookListType listType : listTypes) {
                String parentGuid = getGuidForBookList(listType);

                HashMap<String, String> items = LauncherModel.getContentItemGuidsForContentId(context, contentId, parentGuid);
                itemsToDelete.addAll(items.keySet());
            }
        }

        // When no matching items were found, nothing is deleted and no refresh happens.
        if (!itemsToDelete.isEmpty()) {
            LauncherModel.deleteItemsFromDatabase(context, itemsToDelete, true);

            if (!fromSync) {
                LauncherApplication app = (LauncherApplication) context.getApplicationContext();
                app.getModel().refreshTapestryMetadata();
            }
        }
    }

    private static void replaceRemovedMagazineCurrentIssue(Context context, String prevCurrentIssueContentId) {
        String publicationId = getPublicationIdForMagazine(context, prevCurrentIssueContentId);
        // Without a publication id nothing replaces the removed issue.
        if (TextUtils.isEmpty(publicationId)) {
            Log.w(TAG, "Couldn't get a publication id for content: " +
                prevCurrentIssueContentId + ". Can't update magazine current issue");
        } else {
            MagazineData currentIssue = getMagazineCurrentIssue(
                new BookDataContentResolver(context), publicationId);
            if (currentIssue != null) {
                BookDataCache.getInstance().addOrUpdateBook(currentIssue);

                HashSet<String> missingVolumeIds = new HashSet<String>();
                missingVolumeIds.add(currentIssue.getId());
                // The new current issue goes straight into the magazines booklist;
                // addLauncherModelItems still skips it when it is not in the library, and it is
                // not added again when the booklist already holds it.
                if (LauncherModel.getContentItemGuidsForContentId(context, currentIssue.getId(),
                        LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID).isEmpty()) {
                    addLauncherModelItems(context, LauncherSettings.Favorites.MAGAZINES_TAPESTRY_GUID, missingVolumeIds);
                }
            } else {
                Log.w(TAG, "No current issue for publication: " +
                    publicationId + ". Should we delete the tapestry?");
            }
        }
    }

    private static String getPublicationIdForMagazine(Context context, String contentId) {
        String publicationId;
        // The cache is tried first, and only on a miss or a non-magazine entry is the launcher
        // database asked.
        BookData bookData = BookDataCache.getInstance().getBook(contentId);
        if (bookData != null && bookData instanceof MagazineData) {
            publicationId = ((MagazineData) bookData).getPublicationID();
        } else {
            publicationId = LauncherModel.getPublicationIdForContentId(context, contentId);
        }
        return publicationId;
    }
    
    /** 
     * Whether a previous reader sync is still in progress.
     */
    public static synchronized boolean isPreviousReaderSyncInProgress() {
        return sLibrarySyncInProgress;
    }
    
    public static synchronized void setPreviousReaderSyncInProgress(boolean value) {
        sLibrarySyncInProgress = value;
    }

}
