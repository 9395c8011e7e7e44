package com.garridex.launcher.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.sync.SmartTapestrySyncService;
import com.garridex.launcher.tapestry.view.TapestrySpineView;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.util.DownloadStatusReceiver;
import com.garridex.readerstub.ReaderContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LibrarySyncTest {
    private static final String PRIDE = "b1a0c001-0000-4000-8000-000000000001";
    private static final String MOBY = "b1a0c001-0000-4000-8000-000000000002";

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The reader stand-in with the seed, and the Launcher started as HOME on it. */
    public static Launcher startLauncher() throws Exception {
        Robolectric.setupContentProvider(ReaderContentProvider.class, ReaderContentProvider.AUTHORITY);
        ReaderContentProvider.loadSeed(RuntimeEnvironment.getApplication().getContentResolver(),
                new File("stubs/reader-seed.json"));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, home).setup();
        Launcher launcher = controller.get();
        idleUntil(launcher::isDraggingEnabled);
        // The model keeps the tapestry shown last in this process (an earlier test's): HOME goes to the root.
        controller.newIntent(home);
        idleUntil(() -> spine(launcher, Favorites.BOOKS_TAPESTRY_GUID) != null);
        return launcher;
    }

    /** The reader tells the launcher that its library sync finished, as the reader does. */
    public static void readerSyncFinished() {
        Intent intent = new Intent().putExtra(SmartTapestrySyncService.SYNC_ACTION,
                "com.kobobooks.android.LibrarySyncFinishedAction");
        Robolectric.buildService(SmartTapestrySyncService.class, intent).create().startCommand(0, 1);
    }

    /** Started, synced, and the Books tapestry opened from its spine. */
    public static Launcher launcherOnBooks() throws Exception {
        Launcher launcher = startLauncher();
        readerSyncFinished();
        idleUntil(() -> ((TapestryInfo) spine(launcher, Favorites.BOOKS_TAPESTRY_GUID).getTag()).childItemCount == 4);
        spine(launcher, Favorites.BOOKS_TAPESTRY_GUID).performClick();
        idleUntil(() -> Favorites.BOOKS_TAPESTRY_GUID.equals(launcher.getCurrentTapestryGuid())
                && launcher.getWall().getClusterLayout().getAdapter() != null
                && launcher.getWall().getClusterLayout().getAdapter().getBookList().size() == 4);
        return launcher;
    }

    public static View spine(Launcher launcher, String guid) {
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            View v = spines.getChildAt(i);
            if (v instanceof TapestrySpineView && guid.equals(((TapestryInfo) v.getTag()).guid)) {
                return v;
            }
        }
        return null;
    }

    static List<String> contentIdsIn(String parentGuid) {
        List<String> ids = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Favorites.CONTENT_URI_NO_NOTIFICATION, new String[]{Favorites.GENERIC1},
                Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + " IN (5002,5003,5024)",
                new String[]{parentGuid}, Favorites.GENERIC1);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    /** Items in books, previews, finished, magazines (current issues) and stacks. */
    static List<Integer> listSizes() {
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
        idleUntil(() -> listSizes().equals(Arrays.asList(4, 1, 1, 1, 1)));
        idleUntil(() -> ((TapestryInfo) spine(launcher, Favorites.BOOKS_TAPESTRY_GUID).getTag()).childItemCount == 4);

        ContentResolver resolver = launcher.getContentResolver();
        ContentValues change = new ContentValues();
        change.put("title", "Moby Dick; or, The Whale");
        change.put("bookmark_progress", 0.5);
        resolver.update(ReaderContract.CONTENT.buildUpon().appendPath(MOBY).build(), change, null, null);
        resolver.delete(ReaderContract.CONTENT.buildUpon().appendPath(PRIDE).build(), null, null);
        readerSyncFinished();
        idleUntil(() -> listSizes().equals(Arrays.asList(3, 1, 1, 1, 1)));
        assertTrue(!contentIdsIn(Favorites.BOOKS_TAPESTRY_GUID).contains(PRIDE));
        assertEquals("Moby Dick; or, The Whale", BookDataCache.getInstance().getBook(MOBY).getTitle());
        assertEquals(0.5f, BookDataCache.getInstance().getBook(MOBY).getBookmarkProgress(), 0.001f);
    }

    /** Open, close, progress and download broadcasts of the reader change the books' state. */
    @Test
    public void readerBroadcastsChangeBookState() throws Exception {
        Launcher launcher = launcherOnBooks();
        BookData moby = BookDataCache.getInstance().getBook(MOBY);
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookOpened").putExtra("ContentID", MOBY));
        idleUntil(moby::canBeClosed);
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookProgressChanged").putExtra("ContentID", MOBY)
                .putExtra("BOOK_PROGRESS_INTENT_PARAM", 0.75));
        launcher.sendBroadcast(new Intent("com.kobobooks.android.BookClosed").putExtra("ContentID", MOBY)
                .putExtra("BOOK_FINISHED_INTENT_PARAM", true));
        launcher.sendBroadcast(new Intent(DownloadStatusReceiver.ACTION_DOWNLOAD_STATUS_CHANGED)
                .putExtra("ContentID", MOBY).putExtra(DownloadStatusReceiver.EXTRA_DOWNLOAD_STATUS, "COMPLETE")
                .putExtra(DownloadStatusReceiver.EXTRA_DOWNLOAD_PROGRESS, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.75f, moby.getBookmarkProgress(), 0.001f);
        assertTrue(!moby.isOpen());
        assertEquals(DownloadStatus.COMPLETE, moby.getDownloadStatus());
        assertTrue(moby.isOpenable());
    }

    /** The hourly alarm, a connection coming up and the sync button ask the reader to sync. */
    @Test
    public void readerLibrarySyncIsRequested() throws Exception {
        Launcher launcher = launcherOnBooks();
        ShadowAlarmManager alarms = shadowOf(launcher.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        assertSyncIntent(shadowOf(alarm.operation).getSavedIntent());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        launcher.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSyncIntent(app.getNextStartedService());

        View sync = launcher.getWall().getTapestryActionBar().findViewById(R.id.library_sync_button);
        assertTrue(sync.isShown());
        sync.performClick();
        assertSyncIntent(app.getNextStartedService());
    }

    private static void assertSyncIntent(Intent intent) {
        assertEquals(ReaderContract.READER_PACKAGE + ".action.SYNC_LIBRARY", intent.getAction());
        assertEquals(ReaderContract.READER_PACKAGE, intent.getPackage());
    }
}
