package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.homeIntent;
import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.setUpReader;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.android.launcher2.ModelBinder;
import com.android.launcher2.Wall;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.StackInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.sync.SmartTapestrySyncService;
import com.garridex.launcher.tapestry.view.BreadcrumbView;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.external.IntentContract.HomePage;
import com.garridex.readerlibrary.external.ReaderContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = LauncherTest.OffsetRecordingWallpaperManager.class)
public class LauncherTest {
    private ActivityController<Launcher> mController;
    private Launcher mLauncher;

    @Test
    public void startsFromHomeAndShowsRootTapestries() throws Exception {
        // The manifest must resolve the HOME intent to Launcher, the same intent startHome uses.
        ResolveInfo home = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(homeIntent(), 0);
        assertEquals(Launcher.class.getName(), home.activityInfo.name);
        start();
        Wall wall = mLauncher.getWall();

        // The default workspace's root tapestries that show while the reader's lists are empty.
        assertEquals(Arrays.asList(dbTitle(Favorites.BOOKS_TAPESTRY_GUID), dbTitle(Favorites.POCKET_TAPESTRY_GUID)),
                spineTitles());
        assertTrue(wall.getDashboardAppBarView().isShown());
        // The dashboard app bar is bound to the single row in the dashboard container.
        assertEquals(dbGuid(Favorites.CONTAINER + "=?", Favorites.CONTAINER_DASHBOARD),
                wall.getDashboardAppBarView().getInfo().guid);
        assertEquals(HomePage.DASHBOARD, wall.getCurrentHomeScreenPage());
        // The root has no breadcrumb and no action bar.
        assertEquals(View.GONE, wall.getBreadcrumbLayout().getVisibility());
        assertEquals(View.GONE, wall.getTapestryActionBar().getVisibility());

        syncLibrary();
        // The reader's book lists fill the built-in tapestries, the Books one with its books.
        assertEquals(Arrays.asList("Books", "Magazines", "Stacks", "Want to read", "Already read", "Pocket"),
                spineTitles());
        HashSet<String> books = readerBooks();
        // Compared as sets, so the order and duplicates of either list do not matter.
        assertEquals(books, new HashSet<String>(dbList(BookInfo.COLUMN_CONTENT_ID,
                Favorites.PARENT_GUID + "=?", Favorites.BOOKS_TAPESTRY_GUID)));
        // The Books spine's secondary prefix shows how many books the reader lists.
        assertEquals(String.valueOf(books.size()), ((TextView) spine(Favorites.BOOKS_TAPESTRY_GUID)
                .findViewById(R.id.secondary_prefix_text)).getText().toString());
    }

    @Test
    public void navigatesTapestriesAndBreadcrumbs() throws Exception {
        start();
        syncLibrary();
        Wall wall = mLauncher.getWall();

        // A spine opens its tapestry: the books, the breadcrumb home and the action bar.
        spine(Favorites.BOOKS_TAPESTRY_GUID).performClick();
        idleUntil(200, 25, () -> wall.getClusterLayout().getChildCount() > 0 && wall.getClusterLayout().isShown());
        assertEquals(Favorites.BOOKS_TAPESTRY_GUID, mLauncher.getCurrentTapestryGuid());
        HashSet<String> shown = new HashSet<String>();
        // Children whose tag is not a BookInfo are skipped, so only book tiles are compared with
        // the reader's list.
        for (int i = 0; i < wall.getClusterLayout().getChildCount(); i++) {
            Object tag = wall.getClusterLayout().getChildAt(i).getTag();
            if (tag instanceof BookInfo) {
                shown.add(((BookInfo) tag).volumeID);
            }
        }
        assertEquals(readerBooks(), shown);
        assertTrue(wall.getBreadcrumbLayout().isShown());
        assertTrue(wall.getTapestryActionBar().isShown());

        // The home breadcrumb goes back to the root.
        breadcrumb(Favorites.ROOT_TAPESTRY_GUID).performClick();
        awaitTapestry(Favorites.ROOT_TAPESTRY_GUID);
        assertTrue(mLauncher.onRootTapestry());
        assertTrue(spine(Favorites.MAGAZINES_TAPESTRY_GUID).isShown());

        // Magazines, then its publication's sub-tapestry; the Magazines breadcrumb goes back.
        spine(Favorites.MAGAZINES_TAPESTRY_GUID).performClick();
        awaitTapestry(Favorites.MAGAZINES_TAPESTRY_GUID);
        // After Magazines opens, its first sub-tapestry is the publication from the reader seed.
        View publication = wall.getSubtapestryContainer().getChildAt(0);
        String publicationGuid = ((TapestryInfo) publication.getTag()).guid;
        assertEquals("Science Monthly", ((TapestryInfo) publication.getTag()).title);
        publication.performClick();
        awaitTapestry(publicationGuid);
        breadcrumb(Favorites.MAGAZINES_TAPESTRY_GUID).performClick();
        awaitTapestry(Favorites.MAGAZINES_TAPESTRY_GUID);

        // HOME from a sub-tapestry goes back to the root's dashboard.
        spine(publicationGuid).performClick();
        awaitTapestry(publicationGuid);
        // Delivering HOME as a new intent to the running activity is expected to return to the
        // root and its dashboard page.
        mController.newIntent(homeIntent());
        awaitTapestry(Favorites.ROOT_TAPESTRY_GUID);
        // Extra rounds let the page scroll settle before the page is read.
        idle(10, 25);
        assertEquals(HomePage.DASHBOARD, wall.getCurrentHomeScreenPage());
        assertTrue(spine(Favorites.BOOKS_TAPESTRY_GUID).isShown());
        assertFalse(wall.getBreadcrumbLayout().isShown());
    }

    @Test
    public void swipesBetweenHomePagesAndMovesTheWallpaper() throws Exception {
        start();
        Wall wall = mLauncher.getWall();
        int width = wall.getWidth();
        View scroller = wall.getScrollView();

        // Long press on the dashboard does nothing.
        View content = wall.findViewById(R.id.scrollContentContainer);
        // On the dashboard a long press must start no activity, which the null next started
        // activity shows.
        content.performLongClick();
        assertNull(shadowOf(mLauncher).getNextStartedActivity());

        // Resetting to -1 proves that the swipe itself set a new offset.
        OffsetRecordingWallpaperManager.sLastX = -1;
        // Dragging from a quarter to three quarters of the width moves the scroller left, to the
        // STANDROID page at scroll 0, with offset 0.5.
        swipe(scroller, width / 4, width * 3 / 4);
        assertEquals(HomePage.STANDROID, wall.getCurrentHomeScreenPage());
        assertEquals(0, wall.getScrollPosition());
        assertEquals(0.5f, OffsetRecordingWallpaperManager.sLastX, 0.001f);

        // The standroid's long press opens the wallpaper chooser.
        content.performLongClick();
        Intent chooser = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        swipe(scroller, width * 3 / 4, width / 4);
        assertEquals(HomePage.DASHBOARD, wall.getCurrentHomeScreenPage());
        int x = wall.getScrollPosition();
        assertTrue(x > 0);
        // The offset grows with the scroll position, for example x = 640 with width = 1280 gives
        // 0.5 + 0.25 = 0.75.
        assertEquals(0.5f + 0.5f * x / width, OffsetRecordingWallpaperManager.sLastX, 0.001f);

        // A second leftward drag from the dashboard reaches the tapestries page.
        swipe(scroller, width * 3 / 4, width / 4);
        assertEquals(HomePage.TAPESTRIES, wall.getCurrentHomeScreenPage());
        assertTrue(spine(Favorites.BOOKS_TAPESTRY_GUID).isShown());
    }

    @Test
    public void closingATapestryWhoseSpineIsGoneShowsTheWallAgain() throws Exception {
        LauncherModel.getLauncherProvider(RuntimeEnvironment.getApplication()).loadDefaultFavoritesIfNecessary();
        TapestryInfo trip = new TapestryInfo();
        trip.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        trip.title = "Trip";
        // The tapestry is added under the root before start(), so its spine is there when the wall
        // first binds.
        LauncherModel.addPinnedItem(RuntimeEnvironment.getApplication(), trip);
        start();
        Wall wall = mLauncher.getWall();
        spine(trip.guid).performClick();
        awaitTapestry(trip.guid);

        // The tapestry goes from the provider while open; the root comes back without its spine.
        resolver().delete(Favorites.getContentUri(trip.guid, false), null, null);
        // Back closes the open tapestry whose row is gone; the wall must fade back to full alpha.
        mLauncher.onBackPressed();
        awaitTapestry(Favorites.ROOT_TAPESTRY_GUID);
        assertEquals(1f, wall.getSubtapestryContainer().getAlpha(), 0f);
        assertEquals(1f, wall.getCreateTapestry().getAlpha(), 0f);
    }

    @Test
    public void heroViewsReusedByTheModelBinderShowTheirNewItem() throws Exception {
        start();
        ModelBinder binder = mLauncher.getModelBinder();
        ViewGroup parent = mLauncher.getWall().getClusterLayout();

        // A stack whose cover comes from its book's image key keeps the cover once shown as a tile.
        StackInfo stack = new StackInfo();
        stack.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        stack.title = "Stacked";
        stack.description = "A stack";
        // BookData reads the cursor's current row, so the cursor is moved to its single row before
        // the constructor runs.
        try (MatrixCursor row = new MatrixCursor(new String[] {"id", "title", "image_key"})) {
            row.addRow(new Object[] {"stack-book", "Stacked", "cover-key"});
            row.moveToFirst();
            stack.bookData = new BookData(row);
        }
        View hero = binder.getHeroViewForItem(stack, parent, null);
        // The hero view is passed back in as the view to reuse, and the tile must still show the
        // thumbnail and hide the description.
        View tile = binder.getViewForItem(stack, parent, hero, false);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.stack_description).getVisibility());

        // A spine whose hero goes from a plain text pin to a Kobo text pin reuses its hero view.
        PinnedItemInfo note = new PinnedItemInfo();
        note.parent_guid = Favorites.BOOKS_TAPESTRY_GUID;
        note.title = "Note";
        LauncherModel.updateTapestryHeroItem(note);
        KoboTextInfo quote = new KoboTextInfo();
        quote.parent_guid = Favorites.BOOKS_TAPESTRY_GUID;
        quote.title = "Quote";
        quote.text = "Call me Ishmael.";
        // Setting a second hero for the same tapestry must leave the spine's hero container
        // showing the new item as its first child.
        LauncherModel.updateTapestryHeroItem(quote);
        assertEquals(quote, ((ViewGroup) spine(Favorites.BOOKS_TAPESTRY_GUID)
                .findViewById(R.id.tapestry_hero_container)).getChildAt(0).getTag());
    }

    /** The model's current tapestry is static: a test that stops inside one goes HOME for the next. */
    @After
    public void backToRoot() throws Exception {
        // Runs only when the test started a launcher and left it off the root; a single HOME and
        // 20 idle rounds bring it back.
        if (mLauncher != null && !mLauncher.onRootTapestry()) {
            mController.newIntent(homeIntent());
            idle(20, 25);
        }
    }

    // ====== helpers ======

    /** Starts the Launcher from HOME with the reader stand-in seeded and waits for the wall. */
    private void start() throws Exception {
        setUpReader();
        mController = startHome();
        mLauncher = mController.get();
        // The wall is ready once the sub-tapestry container holds at least one spine.
        idleUntil(200, 25, () -> mLauncher.getWall().getSubtapestryContainer().getChildCount() > 0);
        idle(10, 25);
    }

    /** The reader tells the launcher its library sync finished, as it does on a device. */
    private void syncLibrary() throws Exception {
        // buildIntentService with handleIntent runs the sync on the test thread, so the rows are
        // written before the wait for the views.
        Robolectric.buildIntentService(SmartTapestrySyncService.class,
                new Intent(mLauncher, SmartTapestrySyncService.class)
                        .putExtra(SmartTapestrySyncService.SYNC_ACTION, "com.kobobooks.android.LibrarySyncFinishedAction")
                        .putExtra("LIBRARY_SYNC_MAGAZINE_USER", true)).handleIntent();
        // The Books spine gets a hero child only after the sync's rows reach the views.
        idleUntil(200, 25, () -> ((ViewGroup) spine(Favorites.BOOKS_TAPESTRY_GUID)
                .findViewById(R.id.tapestry_hero_container)).getChildCount() > 0);
        idle(10, 25);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private List<String> spineTitles() {
        List<String> titles = new ArrayList<String>();
        ViewGroup spines = mLauncher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            View spine = spines.getChildAt(i);
            if (spine.getVisibility() == View.VISIBLE) {
                titles.add(((TextView) spine.findViewById(R.id.primary_text)).getText().toString());
            }
        }
        return titles;
    }

    /**
     * A missing spine fails the test with the guid in its message.
     */
    private View spine(String guid) {
        ViewGroup spines = mLauncher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            if (guid.equals(((TapestryInfo) spines.getChildAt(i).getTag()).guid)) {
                return spines.getChildAt(i);
            }
        }
        throw new AssertionError("no spine for " + guid);
    }

    private View breadcrumb(String guid) {
        ViewGroup crumbs = mLauncher.getWall().getBreadcrumbLayout();
        for (int i = 0; i < crumbs.getChildCount(); i++) {
            View v = crumbs.getChildAt(i);
            // Only BreadcrumbView children are matched; other children of the layout are passed
            // over.
            if (v instanceof BreadcrumbView && guid.equals(((TapestryInfo) v.getTag()).guid)) {
                return v;
            }
        }
        throw new AssertionError("no breadcrumb for " + guid);
    }

    private static HashSet<String> readerBooks() {
        HashSet<String> ids = new HashSet<String>();
        Cursor c = resolver().query(Uri.withAppendedPath(ReaderContract.BOOK_LISTS, "BOOKS"),
                new String[] {"id"}, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    private static List<String> dbList(String column, String where, String arg) {
        List<String> values = new ArrayList<String>();
        // No sort order is given, so the values come in whatever order the provider returns them.
        Cursor c = resolver().query(Favorites.CONTENT_URI, new String[] {column}, where, new String[] {arg}, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    private static String dbTitle(String guid) {
        // get(0) throws when no row has this guid, which fails the test.
        return dbList(Favorites.TITLE, Favorites.GUID + "=?", guid).get(0);
    }

    private static String dbGuid(String where, String arg) {
        return dbList(Favorites.GUID, where, arg).get(0);
    }

    /** A finger drag across the wall's scroller, slow enough to settle on the nearest page. */
    private static void swipe(View view, int fromX, int toX) throws Exception {
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, toX, y, 0));
        idle(20, 25);
    }

    private void awaitTapestry(String guid) throws Exception {
        // The guid alone is not enough: the transition must also have ended before views are
        // checked.
        idleUntil(200, 25, () -> guid.equals(mLauncher.getCurrentTapestryGuid())
                && !mLauncher.getTapestryTransitionController().isTapestryTransitionInProcess());
        idle(10, 25);
    }

    /** Robolectric's wallpaper shadow, also keeping the last offset the launcher set. */
    @Implements(WallpaperManager.class)
    public static class OffsetRecordingWallpaperManager extends ShadowWallpaperManager {
        /**
         * Static, so it holds over from test to test until a test resets it.
         */
        static float sLastX = -1;

        @Implementation
        protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
            sLastX = xOffset;
        }
    }
}
