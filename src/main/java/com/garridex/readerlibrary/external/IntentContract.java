/*
 * The intents that ask the reader app to do things: read, preview, buy, rate, show details of or
 * finish a title, remove titles, pause or start downloads, open its settings, import, its store
 * pages and library, and run its library sync service. Each is an explicit intent for the reader's
 * package with a plain action and extras. HomePage names the launcher's home pages in page order.
 */
package com.garridex.readerlibrary.external;

import android.content.Intent;

import java.util.ArrayList;

public class IntentContract {
    public static final String EXTRA_CONTENT_ID = "ContentID";

    /** The home pages in the order the home scroller shows them. */
    public enum HomePage {
        STANDROID,
        DASHBOARD,
        TAPESTRIES
    }

    private static Intent readerIntent(String action) {
        return new Intent(ReaderContract.READER_PACKAGE + ".action." + action)
                .setPackage(ReaderContract.READER_PACKAGE);
    }

    private static Intent contentIntent(String action, String contentId) {
        return readerIntent(action).putExtra(EXTRA_CONTENT_ID, contentId);
    }

    public static Intent createLaunchReadIntent(String contentId) {
        return contentIntent("READ", contentId);
    }

    public static Intent createLaunchStackIntent(String stackId) {
        return contentIntent("OPEN_STACK", stackId);
    }

    /** Sent as a broadcast: the reader fetches a preview of the title. */
    public static Intent createPreviewBookIntent(String contentId) {
        return contentIntent("PREVIEW", contentId);
    }

    public static Intent createLaunchQuickBuyIntent(String contentId, String title) {
        return contentIntent("QUICK_BUY", contentId).putExtra("TITLE", title);
    }

    public static Intent createLaunchRateAndReviewIntent(String contentId) {
        return contentIntent("RATE_AND_REVIEW", contentId);
    }

    public static Intent createLaunchAdditionalInformationIntent(String contentId) {
        return contentIntent("DETAILS", contentId);
    }

    public static Intent createMarkAsClosedIntent(String contentId) {
        return contentIntent("MARK_AS_CLOSED", contentId);
    }

    /**
     * @param deviceOnlyIds titles to remove from the device only (they stay in the library)
     * @param libraryIds    titles to remove from the library and the device
     */
    public static Intent createLaunchRemoveMultipleBooksIntent(ArrayList<String> deviceOnlyIds,
                                                               ArrayList<String> libraryIds) {
        return readerIntent("REMOVE_BOOKS")
                .putStringArrayListExtra("REMOVE_FROM_DEVICE_IDS", deviceOnlyIds)
                .putStringArrayListExtra("REMOVE_FROM_LIBRARY_IDS", libraryIds);
    }

    public static Intent createDownloadAllIntent() {
        return readerIntent("DOWNLOAD_ALL");
    }

    public static Intent createPauseAllIntent() {
        return readerIntent("PAUSE_ALL");
    }

    public static Intent createKoboSettingsIntent() {
        return readerIntent("SETTINGS");
    }

    public static Intent createLaunchImportContentIntent() {
        return readerIntent("IMPORT_CONTENT");
    }

    public static Intent createLaunchWebstoreIntent() {
        return readerIntent("STORE");
    }

    public static Intent createLaunchWebstoreBooksIntent() {
        return readerIntent("STORE").putExtra("STORE_PAGE", "books");
    }

    public static Intent createLaunchWebstoreMagazinesIntent() {
        return readerIntent("STORE").putExtra("STORE_PAGE", "magazines");
    }

    public static Intent createSearchResultsIntent(String query) {
        return readerIntent("STORE_SEARCH").putExtra("QUERY", query);
    }

    public static Intent openBookCollectionIntent() {
        return readerIntent("LIBRARY");
    }

    /** For startService: the reader syncs its library with the server and reports back. */
    public static Intent createStartLibrarySyncServiceIntent(boolean ignorePreviousSyncTime,
                                                             boolean allowNotifications) {
        return readerIntent("SYNC_LIBRARY")
                .putExtra("IGNORE_PREVIOUS_SYNC_TIME", ignorePreviousSyncTime)
                .putExtra("ALLOW_NOTIFICATIONS", allowNotifications);
    }

    /**
     * Syncs only when the last sync is older than syncTimeoutInMillis.
     */
    public static Intent createStartLibrarySyncServiceIntent(long syncTimeoutInMillis,
                                                             boolean allowNotifications) {
        return readerIntent("SYNC_LIBRARY")
                .putExtra("SYNC_TIMEOUT", syncTimeoutInMillis)
                .putExtra("ALLOW_NOTIFICATIONS", allowNotifications);
    }
}
