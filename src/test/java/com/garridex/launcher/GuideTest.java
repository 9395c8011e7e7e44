/*
 * Robolectric tests that run the launcher's home activity and check its guides, its idle-time home
 * hint, how demo mode brings that hint back, and the analytics events of home actions. Each test
 * starts the launcher through LauncherTestSupport and lets queued work run with the idle helpers.
 * It then drives views found by a depth-first walk of the view tree. Robolectric records the
 * activities a view starts without launching them, so the tests read those intents from the
 * activity shadows and build the next activity from them by hand. Analytics are checked through
 * ShadowLog lines under the tag Analytics.
 */
package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.viewFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.launcher2.AppsCustomizePagedView;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.android.launcher2.ShortcutInfo;
import com.android.launcher2.Wall;
import com.garridex.launcher.fte.InteractiveBooksJIT;
import com.garridex.launcher.fte.InteractiveMagazineJIT;
import com.garridex.launcher.fte.InteractivePinningJIT;
import com.garridex.launcher.fte.InteractivePocketJIT;
import com.garridex.launcher.fte.InteractiveWantToReadJIT;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;
import com.garridex.launcher.pocket.api.PocketAPIService;
import com.garridex.launcher.view.InteractivePinningJITView;
import com.garridex.pocketstub.PocketStubServer;
import com.garridex.readerlibrary.dialog.BaseDialog;
import com.garridex.readerlibrary.external.IntentContract.HomePage;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.flow.views.AbstractTileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;


/**
 * Every test runs on this landscape mdpi screen of 1280 by 800 dp, so layouts and dimensions come
 * from the matching resource variants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GuideTest {

    /**
     * The action expected of the intents that the books and want-to-read guides start to open the
     * store.
     */
    private static final String STORE = "com.garridex.reader.action.STORE";

    /**
     * One launcher session walks through five guides. openGuide presses back after reading each
     * guide's intent, so the same launcher can open the next tapestry.
     */
    @Test
    public void helpTilesOpenTheGuidesWhoseOptionsOpenTheReaderAndPocket() throws Exception {
        Launcher launcher = startLauncher().get();

        // The row tagged 1 in the books guide's table must start the store with STORE_PAGE set to
        // books.
        Activity books = openGuide(launcher, "00000000-0000-0000-0000-000000000002", InteractiveBooksJIT.class);
        clickRow(books, 1);
        Intent store = shadowOf(books).getNextStartedActivity();
        assertEquals(STORE, store.getAction());
        assertEquals("books", store.getStringExtra("STORE_PAGE"));

        Activity magazines = openGuide(launcher, "00000000-0000-0000-0000-000000000009", InteractiveMagazineJIT.class);
        clickRow(magazines, 1);
        assertEquals("magazines", shadowOf(magazines).getNextStartedActivity().getStringExtra("STORE_PAGE"));

        // This guide has no table and is driven by its single button instead: the store starts and
        // the guide finishes.
        Activity wantToRead = openGuide(launcher, "00000000-0000-0000-0000-000000000007", InteractiveWantToReadJIT.class);
        wantToRead.findViewById(R.id.interactive_jit_btn).performClick();
        assertEquals(STORE, shadowOf(wantToRead).getNextStartedActivity().getAction());
        assertTrue(wantToRead.isFinishing());

        // Any other tapestry teaches pinning: a row opens its steps, whose button opens the
        // library and closes both screens.
        Activity pinning = openGuide(launcher, "00000000-0000-0000-0000-000000000011", InteractivePinningJIT.class);
        // The browser's steps name an app that is not installed here: their button starts nothing.
        clickRow(pinning, 1);
        // Robolectric only records the intent the pinning guide started, so a second
        // InteractivePinningJIT is built from it to act as the browser's steps screen.
        Activity browser = Robolectric.buildActivity(InteractivePinningJIT.class,
                shadowOf(pinning).getNextStartedActivity()).setup().get();
        browser.findViewById(R.id.interactive_jit_btn).performClick();
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Row 0 starts its steps screen for a result, which is how the pinning guide learns to
        // close when the steps close.
        clickRow(pinning, 0);
        IntentForResult stepsIntent = shadowOf(pinning).getNextStartedActivityForResult();
        Activity steps = Robolectric.buildActivity(InteractivePinningJIT.class, stepsIntent.intent).setup().get();
        steps.findViewById(R.id.interactive_jit_btn).performClick();
        assertEquals("com.garridex.reader.action.LIBRARY", shadowOf(steps).getNextStartedActivity().getAction());
        // Robolectric passes no result between these activities on its own, so receiveResult hands
        // the steps screen's result code to the pinning guide, which must then be finishing too.
        shadowOf(pinning).receiveResult(stepsIntent.intent, shadowOf(steps).getResultCode(), null);
        assertTrue(pinning.isFinishing());

        // A local stub answers the Pocket API during this guide. The finally block stops it and
        // restores the public server URL even when an assertion fails.
        PocketStubServer pocketServer = new PocketStubServer();
        PocketAPIService.setServer(pocketServer.getUrl());
        try {
            Activity pocket = openGuide(launcher, "00000000-0000-0000-0000-000000000010", InteractivePocketJIT.class);
            // The launch row is found by the guide's own order constant. It must open the queue
            // page as the intent's data and log ArticlesCollectionLaunchPocket.
            clickRow(pocket, InteractivePocketJIT.INTERACTIVE_JIT_LAUNCH_POCKET_OPTION_ORDER);
            assertEquals("https://getpocket.com/a/queue/",
                    shadowOf(pocket).getNextStartedActivity().getDataString());
            assertTrue(logged("ArticlesCollectionLaunchPocket"));
        } finally {
            pocketServer.stop();
            PocketAPIService.setServer("https://getpocket.com");
        }
    }

    /**
     * Idle time counts from the last touch. Seven seconds, then a swipe, then seven more with no
     * hint, then five more with the hint shows that the wait is over seven and at most twelve
     * seconds after a swipe. Without the reset, the hint would already have been due.
     */
    @Test
    public void homeHintShowsAfterIdleDelayAndASwipeRestartsTheWait() throws Exception {
        Launcher launcher = startLauncher().get();
        idleFor(7);
        // A small swipe on the home pages is the user at work there.
        View scroller = launcher.getWall().getScrollView();
        // The events stay at y 400 while x moves from 600 to 540 in two steps of 30, a 60-pixel
        // drag to the left sent straight to the wall's scroll view.
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 600));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 570));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 540));
        scroller.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 540));
        idleFor(7);
        assertNull(shownHint());
        idleFor(5);
        assertEquals(launcher.getString(R.string.jit_homedash_welcome_toast_message), shownHint());
        assertTrue(logged("JITHomeDashboardMsg"));
    }

    @Test
    public void demoVideoStartShowsTheHintsAgain() throws Exception {
        // Demo mode is switched on through the same Settings.Global key that Utils reads, and the
        // video-start broadcast goes out before the launcher exists; on start, exactly one hint is
        // logged.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "device_demo_mode", 1);
        sendVideoStart();
        ActivityController<Launcher> controller = startLauncher();
        assertEquals(1, countLogged("JITHomeDashboardMsg"));

        // Back from elsewhere the same hint shows no more, until the demo video starts again.
        controller.pause();
        // A pause and resume with no new broadcast must log no second hint.
        controller.resume();
        idleFor(2);
        assertEquals(1, countLogged("JITHomeDashboardMsg"));
        controller.pause();
        // A video start between pause and resume brings the hint back, raising the count to two.
        sendVideoStart();
        controller.resume();
        idleFor(2);
        assertEquals(2, countLogged("JITHomeDashboardMsg"));
    }

    /**
     * Sets up one item for each home action, runs each action once and then checks every Analytics
     * event together. The expected names and values come from the titles and tile data set up
     * here.
     */
    @Test
    public void homeActionsSendTheirAnalyticsEvents() throws Exception {
        // The dashboard's app bar and the standroid each hold an app (this launcher); the root
        // holds a tapestry with a text.
        Context app = RuntimeEnvironment.getApplication();
        // Default favorites must be loaded first so the dashboard's app bar exists. The first guid
        // found for it under the root becomes the container of the Dash shortcut.
        LauncherModel.getLauncherProvider(app).loadDefaultFavoritesIfNecessary();
        ShortcutInfo dashApp = addShortcut(app, "Dash", LauncherModel.getGuidsForItemInfos(app, Favorites.ROOT_TAPESTRY_GUID,
                Favorites.ITEM_TYPE_APPBAR, Favorites.CONTAINER, new ArrayList<>(List.of(Favorites.CONTAINER_DASHBOARD))).get(0));
        ShortcutInfo homeApp = addShortcut(app, "Home", Favorites.CONTAINER_STANDROID);
        TapestryInfo keep = new TapestryInfo();
        keep.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        keep.title = "Keep";
        LauncherModel.addPinnedItem(app, keep);
        KoboTextInfo text = new KoboTextInfo();
        text.parent_guid = keep.guid;
        text.title = text.text = "Note";
        text.spanX = text.getDefaultWidth(app.getResources());
        text.spanY = text.getDefaultHeight(app.getResources());
        LauncherModel.addPinnedItem(app, text);
        LauncherTestSupport.touchMode();
        // Started through LauncherTestSupport directly rather than the local helper, so no extra
        // two-second idle runs before the tile is inserted.
        Launcher launcher = LauncherTestSupport.startLauncher();
        Wall wall = launcher.getWall();
        // The reader puts a tile that opens an app at the top of the activity feed.
        ContentValues tile = new ContentValues();
        // The tile type and the main_text of the JSON data become the ActivityType and
        // ActivityName checked below; the intent is stored as an intent-scheme URI.
        tile.put("tile_type", "CROWDCARE");
        tile.put("data", "{\"main_text\":\"Read on\"}");
        tile.put("intent", launcher.getPackageManager().getLaunchIntentForPackage(launcher.getPackageName())
                .toUri(Intent.URI_INTENT_SCHEME));
        app.getContentResolver().insert(ReaderContract.TILES, tile);
        // The click waits until the first tile view's model holds an intent to launch.
        idleUntil(() -> find(wall, AbstractTileView.class, null).getModel().getIntent() != null);

        find(wall, AbstractTileView.class, null).performClick();
        viewFor(wall, dashApp.guid).performClick();

        // The text's view is looked up in the cluster layout of the opened tapestry, after the
        // open transition has ended.
        LauncherTestSupport.spine(launcher, keep.guid).performClick();
        idleUntil(() -> viewFor(wall.getClusterLayout(), text.guid) != null
                && !launcher.getTapestryTransitionController().isAnimationInProcess());
        removeWithMultiSelect(launcher, viewFor(wall.getClusterLayout(), text.guid));
        // The launcher goes back to the root tapestry, with the transition waited out, before one
        // multi-select removes the dashboard app, the standroid app and the tapestry spine
        // together.
        launcher.onBackPressed();
        idleUntil(() -> launcher.onRootTapestry() && !launcher.getTapestryTransitionController().isAnimationInProcess());
        removeWithMultiSelect(launcher, viewFor(wall, dashApp.guid), viewFor(wall, homeApp.guid),
                LauncherTestSupport.spine(launcher, keep.guid));

        // A long click on the standroid page starts a chooser for a result; answering RESULT_OK
        // with no data is expected to log the wallpaper source as Other.
        wall.gotoHomePage(false, HomePage.STANDROID);
        wall.findViewById(R.id.scrollContentContainer).performLongClick();
        IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        launcher.findViewById(R.id.all_apps_button).performClick();
        AppsCustomizePagedView apps = launcher.getAppsCustomizePagedView();
        idleUntil(() -> apps.getCount() > 0);
        // The drawer's first item is clicked, and AppName=Launcher below expects that item to be
        // this launcher.
        apps.performItemClick(null, 0, 0);

        assertTrue(logged("HomeDashRecentLaunchActivity", "ActivityName=Read on"));
        assertTrue(logged("HomeDashRecentLaunchActivity", "ActivityType=CROWDCARE"));
        assertTrue(logged("HomeDashRecentLaunchActivity", "ActivityPosition=0"));
        assertTrue(logged("HomeDashAppLaunched", "AppName=Dash"));
        // The standroid app was removed and never launched, so its launch event must be absent.
        assertEquals(0, countLogged("StandroidAppLaunched"));
        assertTrue(logged("PinItemDeletion", "TypeOfContent=txt"));
        assertTrue(logged("HomeDashAppDeleted", "AppName=Dash"));
        assertTrue(logged("StandroidItemDeleted", "AppName=Home"));
        assertTrue(logged("TapestryDeletion", "TapestryName=Keep"));
        assertTrue(logged("StandroidWallpaperSet", "Source=Other"));
        assertTrue(logged("APPDrawerAppLaunched", "AppName=Launcher"));
    }

    /** A shortcut to this launcher stored in the container, at the grid's first cell. */
    private static ShortcutInfo addShortcut(Context context, String title, String container) {
        // Both cell coordinates are 0 and the parent is always the root tapestry. Only the
        // container differs between callers: a dashboard guid or CONTAINER_STANDROID.
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        shortcut.intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        shortcut.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        shortcut.cellX = shortcut.cellY = 0;
        LauncherModel.addItemToDatabase(context, shortcut, container, false);
        return shortcut;
    }

    /** A finger held on the first view begins multi-select, taps select the others; Remove, confirmed. */
    private static void removeWithMultiSelect(Launcher launcher, View first, View... others) throws Exception {
        // The touch lands 10 pixels inside the first view's top-left corner, in window
        // coordinates. Holding it down until multi-select turns on is the long press.
        int[] xy = new int[2];
        first.getLocationInWindow(xy);
        LauncherTestSupport.touch(launcher, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10);
        idleUntil(() -> launcher.getMultiSelectManager().isActive());
        LauncherTestSupport.touch(launcher, MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10);
        // The other views are tapped only after any drag started by the long press has ended.
        idleUntil(() -> !launcher.getDragController().isDragging());
        for (View other : others) {
            other.performClick();
        }
        ListView options = launcher.findViewById(R.id.multiselect_options_list);
        // The list is scanned for REMOVE instead of using a fixed position. The confirm dialog's
        // positive button then carries out the removal.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i) == ActionID.REMOVE) {
                options.performItemClick(null, i, i);
            }
        }
        ((BaseDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5, 20);
    }

    private static void sendVideoStart() throws InterruptedException {
        // setPackage limits the broadcast to the launcher's own receivers. idleFor(0) still runs
        // idle(1, 20), so the queued work gets a turn before the caller goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.garridex.demo.video.ACTION_VIDEO_START").setPackage("com.garridex.launcher"));
        idleFor(0);
    }

    private static ActivityController<Launcher> startLauncher() throws InterruptedException {
        // Each start through this helper is followed by two idle seconds before the test goes on.
        ActivityController<Launcher> controller = startHome();
        idleFor(2);
        return controller;
    }

    private static void idleFor(int seconds) throws InterruptedException {
        // Seconds become idle's first argument as seconds * 10 + 1, e.g. 7 gives 71 and 0 gives 1.
        idle(seconds * 10 + 1, 20);
    }

    /** Opens the tapestry from its spine, taps its help tile and starts the guide it asks for. */
    private static Activity openGuide(Launcher launcher, String guid, Class<? extends Activity> guide)
            throws InterruptedException {
        // Clicks each spine whose TapestryInfo tag carries the guid; the cast expects every child
        // of the container to be tagged with one.
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            if (guid.equals(((TapestryInfo) spines.getChildAt(i).getTag()).guid)) {
                spines.getChildAt(i).performClick();
            }
        }
        idleFor(3);
        // The launcher must now be in that tapestry. Its help tile is the first
        // InteractivePinningJITView in the cluster layout, and the intent that tile starts must
        // name the requested guide class.
        assertEquals(guid, launcher.getCurrentTapestryGuid());
        find(launcher.getWall().getClusterLayout(), InteractivePinningJITView.class, null).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(guide.getName(), intent.getComponent().getClassName());
        launcher.onBackPressed();
        idleFor(3);
        return Robolectric.buildActivity(guide, intent).setup().get();
    }

    private static void clickRow(Activity guide, int order) {
        // The order is autoboxed to an Integer, so only a view tagged with an equal Integer
        // matches, and the first such view found depth first is clicked.
        find(guide.findViewById(R.id.interactive_table_container), View.class, order).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type, Object tag) {
        // A pre-order, depth-first search: the view is tested before its children, and a null tag
        // accepts any view of the type. When nothing matches it returns null, so callers that
        // click the result throw a NullPointerException.
        if (type.isInstance(view) && (tag == null || tag.equals(view.getTag()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MotionEvent touch(int action, int x) {
        // Down time and event time are both the current uptime; y is fixed at 400 and meta state
        // is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 400, 0);
    }

    private static String shownHint() {
        // Null when no popup was shown or the latest one is closed; the content view is cast to
        // TextView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? ((TextView) popup.getContentView()).getText().toString() : null;
    }

    private static boolean logged(String event) {
        return countLogged(event) > 0;
    }

    /** An event of this name was logged with this text among its attributes and metrics. */
    private static boolean logged(String event, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The space after the name keeps a longer event name with the same start from
            // matching; part may appear anywhere in the message.
            if (item.msg.startsWith("event " + event + " ") && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static int countLogged(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Counts every matching line logged under Analytics so far in the test, which lets the
            // demo test see the hint logged a second time.
            if (item.msg.startsWith("event " + event + " ")) {
                count++;
            }
        }
        return count;
    }
}
