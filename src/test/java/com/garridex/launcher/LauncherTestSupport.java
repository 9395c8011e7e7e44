package com.garridex.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher2.CellLayout;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.sync.SmartTapestrySyncService;
import com.garridex.launcher.tapestry.view.TapestrySpineView;
import com.garridex.readerstub.ReaderContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the Robolectric tests share: starting the Launcher, waiting on the loopers, touches. */
public final class LauncherTestSupport {
    private static final String LIBRARY_SYNC_FINISHED = "com.kobobooks.android.LibrarySyncFinishedAction";

    private LauncherTestSupport() {
    }

    // ---- starting

    /** The intent Android starts the home screen with. */
    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** The Launcher started from the HOME intent, as Android starts it; nothing waited for. */
    public static ActivityController<Launcher> startHome() {
        return Robolectric.buildActivity(Launcher.class, homeIntent()).setup();
    }

    /** The reader stand-in, loaded with stubs/reader-seed.json. */
    public static void setUpReader() throws Exception {
        Robolectric.setupContentProvider(ReaderContentProvider.class, ReaderContentProvider.AUTHORITY);
        ReaderContentProvider.loadSeed(RuntimeEnvironment.getApplication().getContentResolver(),
                new File("stubs/reader-seed.json"));
    }

    /** A finger works the tablet: its window is in touch mode. */
    public static void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** The reader stand-in with the seed, and the Launcher started as HOME on it. */
    public static Launcher startLauncher() throws Exception {
        setUpReader();
        ActivityController<Launcher> controller = startHome();
        Launcher launcher = controller.get();
        idleUntil(launcher::isDraggingEnabled);
        // The model keeps the tapestry shown last in this process (an earlier test's): HOME goes to the root.
        controller.newIntent(homeIntent());
        idleUntil(() -> spine(launcher, Favorites.BOOKS_TAPESTRY_GUID) != null);
        return launcher;
    }

    /** The reader tells the launcher that its library sync finished, as the reader does. */
    public static void readerSyncFinished() {
        Intent intent = new Intent().putExtra(SmartTapestrySyncService.SYNC_ACTION, LIBRARY_SYNC_FINISHED);
        Robolectric.buildService(SmartTapestrySyncService.class, intent).create().startCommand(0, 1);
    }

    /** The sync service handles the reader's library sync finished, on the calling thread. */
    public static void handleReaderSyncFinished() {
        Robolectric.buildIntentService(SmartTapestrySyncService.class, new Intent().putExtra(
                SmartTapestrySyncService.SYNC_ACTION, LIBRARY_SYNC_FINISHED)).create().handleIntent();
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

    // ---- waiting

    /** Rounds of: sleep sleepMs for the background threads, then run the main looper 100 ms on. */
    public static void idle(int rounds, long sleepMs) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(sleepMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** idleUntil(200, 30, condition). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(200, 30, condition);
    }

    /** Up to tries rounds of idle(1, sleepMs) until the condition holds; fails if it never does. */
    public static void idleUntil(int tries, long sleepMs, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            idle(1, sleepMs);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** As idleUntil, but each round runs only what is due on the main looper, its clock not moved on. */
    public static void runUntil(int tries, long sleepMs, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(sleepMs);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Moves the main looper's clock ms on in steps of 50 ms, 5 ms of real time each. */
    public static void idleMillis(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    // ---- views and touches

    /** The shown view whose tag is the item with this guid (any item view when guid is null). */
    public static View viewFor(View v, String guid) {
        if (v.getTag() instanceof ItemInfo && v.isShown()
                && (guid == null || guid.equals(((ItemInfo) v.getTag()).guid))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewFor(((ViewGroup) v).getChildAt(i), guid);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view in the cell (x, y) of the grid, or null. */
    public static View viewAt(CellLayout grid, int x, int y) {
        for (int i = 0; i < grid.getShortcutsAndWidgets().getChildCount(); i++) {
            View child = grid.getShortcutsAndWidgets().getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            if (lp.cellX == x && lp.cellY == y) {
                return child;
            }
        }
        return null;
    }

    /** The spine of the tapestry with this guid on the wall, or null. */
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

    /** A one-finger touch event at (x, y) of the launcher's drag layer. */
    public static void touch(Launcher launcher, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        launcher.getDragLayer().dispatchTouchEvent(e);
        e.recycle();
    }

    // ---- data

    /** The reader content ids of the book items in the tapestry, in id order. */
    public static List<String> contentIdsIn(String parentGuid) {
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

    /** The first broadcast sent with this action. */
    public static Intent broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** How many broadcasts were sent with this action. */
    public static long broadcastCount(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }
}
