/*
 * Exercises how the launcher mirrors the reader's library. It seeds the lists through a
 * sync-finished signal, then follows updates and deletions in the reader's content provider. It
 * also reacts to the reader's open, progress, close and download broadcasts, and asks the reader
 * to sync. Book state is read back from BookDataCache, list contents through contentIdsIn for each
 * tapestry guid, and item counts from the spine's TapestryInfo. One test calls
 * SmartTapestrySyncService directly, to model a removal that arrives outside a library sync.
 */
package com.garridex.launcher.library;

import static com.garridex.launcher.LauncherTestSupport.contentIdsIn;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.launcherOnBooks;
import static com.garridex.launcher.LauncherTestSupport.readerSyncFinished;
import static com.garridex.launcher.LauncherTestSupport.spine;
import static com.garridex.launcher.LauncherTestSupport.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.sync.SmartTapestrySyncService;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.util.DownloadStatusReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LibrarySyncTest {
    /**
     * Content IDs of seed books, used both as path segments of ReaderContract.CONTENT URIs and as
     * BookDataCache keys.
     */
    private static final String PRIDE = "b1a0c001-0000-4000-8000-000000000001";
    private static final String MOBY = "b1a0c001-0000-4000-8000-000000000002";
    /** Science Monthly: 41 is read, so the reader makes it the current issue; 42 is new. */
    private static final String ISSUE_41 = "m1a0c001-0000-4000-8000-000000000041";
    private static final String ISSUE_42 = "m1a0c001-0000-4000-8000-000000000042";

    /** Items in books, previews, finished, magazines (current issues) and stacks. */
    static List<Integer> listSizes() {
        // The sizes follow the guid order of the array, so after the seed sync the expected [4, 1,
        // 1, 1, 1] means four books and one item in each of the other lists.
        List<Integer> sizes = new ArrayList<Integer>();
        for (String guid : new String[]{Favorites.BOOKS_TAPESTRY_GUID, Favorites.PREVIEWS_TAPESTRY_GUID,
                Favorites.FINISHED_TAPESTRY_GUID, Favorites.MAGAZINES_TAPESTRY_GUID,
                "00000000-0000-0000-0000-000000000011"}) {
            sizes.add(contentIdsIn(guid).size());
        }
        return sizes;
    }

    @Test
    public void librarySyncAddsUpdatesAndRemovesBookItems() throws Exception {
        Launcher launcher = startLauncher();
        readerSyncFinished();
        // The test waits for both the model lists and the books spine's childItemCount before it
        // changes the reader's data.
        idleUntil(() -> listSizes().equals(Arrays.asList(4, 1, 1, 1, 1)));
        idleUntil(() -> ((TapestryInfo) spine(launcher, Favorites.BOOKS_TAPESTRY_GUID).getTag()).childItemCount == 4);

        ContentResolver resolver = launcher.getContentResolver();
        ContentValues change = new ContentValues();
        change.put("title", "Moby Dick; or, The Whale");
        change.put("bookmark_progress", 0.5);
        // Changes the reader's provider directly: Moby-Dick gets a new title and half progress,
        // and Pride and Prejudice is deleted; the next sync-finished signal makes the launcher
        // pick these up.
        resolver.update(ReaderContract.CONTENT.buildUpon().appendPath(MOBY).build(), change, null, null);
        resolver.delete(ReaderContract.CONTENT.buildUpon().appendPath(PRIDE).build(), null, null);
        readerSyncFinished();
        // The deletion takes the books list from 4 to 3, while the other lists keep their one
        // item.
        idleUntil(() -> listSizes().equals(Arrays.asList(3, 1, 1, 1, 1)));
        assertTrue(!contentIdsIn(Favorites.BOOKS_TAPESTRY_GUID).contains(PRIDE));
        assertEquals("Moby Dick; or, The Whale", BookDataCache.getInstance().getBook(MOBY).getTitle());
        // Progress is read back as a float, so it is compared within 0.001.
        assertEquals(0.5f, BookDataCache.getInstance().getBook(MOBY).getBookmarkProgress(), 0.001f);
    }

    /** Open, close, progress and download broadcasts of the reader change the books' state. */
    @Test
    public void readerBroadcastsChangeBookState() throws Exception {
        Launcher launcher = launcherOnBooks();
        BookData moby = BookDataCache.getInstance().getBook(MOBY);
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookOpened").putExtra("ContentID", MOBY));
        // The later broadcasts are sent only once the open has taken effect, so the close acts on
        // an open book.
        idleUntil(moby::canBeClosed);
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookProgressChanged").putExtra("ContentID", MOBY)
                .putExtra("BOOK_PROGRESS_INTENT_PARAM", 0.75));
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookClosed").putExtra("ContentID", MOBY)
                .putExtra("BOOK_FINISHED_INTENT_PARAM", true));
        launcher.sendBroadcast(new Intent(DownloadStatusReceiver.ACTION_DOWNLOAD_STATUS_CHANGED)
                .putExtra("ContentID", MOBY).putExtra(DownloadStatusReceiver.EXTRA_DOWNLOAD_STATUS, "COMPLETE")
                .putExtra(DownloadStatusReceiver.EXTRA_DOWNLOAD_PROGRESS, 100));
        // One idle delivers the remaining broadcasts in the order sent: progress 0.75, a close
        // with the finished flag, then a COMPLETE download at 100.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.75f, moby.getBookmarkProgress(), 0.001f);
        assertTrue(!moby.isOpen());
        assertEquals(DownloadStatus.COMPLETE, moby.getDownloadStatus());
        // A completed download leaves the book openable.
        assertTrue(moby.isOpenable());
    }

    /** A status broadcast without a status, or with one the launcher does not know, is ignored. */
    @Test
    public void malformedDownloadStatusBroadcastsAreIgnored() throws Exception {
        Launcher launcher = launcherOnBooks();
        BookData moby = BookDataCache.getInstance().getBook(MOBY);
        // The first broadcast has no status extra at all; the second names a status the launcher
        // does not know.
        launcher.sendBroadcast(new Intent(DownloadStatusReceiver.ACTION_DOWNLOAD_STATUS_CHANGED)
                .putExtra("ContentID", MOBY));
        launcher.sendBroadcast(new Intent(DownloadStatusReceiver.ACTION_DOWNLOAD_STATUS_CHANGED)
                .putExtra("ContentID", MOBY).putExtra(DownloadStatusReceiver.EXTRA_DOWNLOAD_STATUS, "BOGUS"));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither broadcast moved the book off NOT_DOWNLOADED.
        assertEquals(DownloadStatus.NOT_DOWNLOADED, moby.getDownloadStatus());
    }

    /** The reader removing an older issue outside a sync leaves the current issue listed once. */
    @Test
    public void removingAnOlderIssueKeepsTheCurrentIssueOnce() throws Exception {
        Launcher launcher = startLauncher();
        readerSyncFinished();
        // After the seed sync, the magazines list holds only issue 41, the current one.
        idleUntil(() -> contentIdsIn(Favorites.MAGAZINES_TAPESTRY_GUID).equals(Arrays.asList(ISSUE_41)));

        // Issue 42 is deleted from the provider first, so when the service handles the removal the
        // reader's data no longer has it.
        launcher.getContentResolver().delete(ReaderContract.CONTENT.buildUpon().appendPath(ISSUE_42).build(), null, null);
        // handleIntent runs the intent synchronously; FROM_LIBRARY_SYNC false marks a removal
        // outside a library sync, and the list names limit it to MAGAZINES.
        Robolectric.buildIntentService(SmartTapestrySyncService.class, new Intent()
                .putExtra(SmartTapestrySyncService.SYNC_ACTION, "com.kobobooks.android.BookRemovedFromList")
                .putExtra("ContentID", ISSUE_42).putExtra("FROM_LIBRARY_SYNC", false)
                .putExtra("BOOK_LIST_TYPE_NAMES_PARAM", new ArrayList<String>(Arrays.asList("MAGAZINES"))))
                .create().handleIntent();
        // Equality with a one-element list proves that issue 41 is neither dropped nor duplicated.
        assertEquals(Arrays.asList(ISSUE_41), contentIdsIn(Favorites.MAGAZINES_TAPESTRY_GUID));
    }

    /** The hourly alarm, a connection coming up and the sync button ask the reader to sync. */
    @Test
    public void readerLibrarySyncIsRequested() throws Exception {
        Launcher launcher = launcherOnBooks();
        ShadowAlarmManager alarms = shadowOf(launcher.getSystemService(AlarmManager.class));
        // The next scheduled alarm must repeat every hour and carry the sync intent in its
        // PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertSyncIntent(shadowOf(alarm.operation).getSavedIntent());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the recorded starts means the next started service can only come from the
        // connectivity broadcast.
        app.clearStartedServices();
        launcher.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSyncIntent(app.getNextStartedService());

        View sync = launcher.getWall().getTapestryActionBar().findViewById(R.id.library_sync_button);
        assertTrue(sync.isShown());
        // No idle follows the click, so the sync service must be started within the click itself.
        sync.performClick();
        assertSyncIntent(app.getNextStartedService());
    }

    /**
     * A sync request is recognised by its action, READER_PACKAGE plus ".action.SYNC_LIBRARY", and
     * by being addressed to the reader's package.
     */
    private static void assertSyncIntent(Intent intent) {
        assertEquals(ReaderContract.READER_PACKAGE + ".action.SYNC_LIBRARY", intent.getAction());
        assertEquals(ReaderContract.READER_PACKAGE, intent.getPackage());
    }
}
