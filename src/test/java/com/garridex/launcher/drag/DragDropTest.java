/*
 * Exercises drag and drop in the launcher with simulated touch events. Items come from the
 * all-apps view, or from the clusters, spines and create-tapestry view of an opened tapestry. Each
 * test then checks the launcher database for the new container, parent or order. Tapestries and
 * websites are pinned into the model before the launcher starts; the launcher is started in touch
 * mode with the frame clock paused, and a tapestry is opened by a tap on its spine. drag presses,
 * waits for the drag to begin, moves in five steps onto a target found only then, holds and lifts.
 */
package com.garridex.launcher.drag;

import static com.garridex.launcher.LauncherTestSupport.idleMillis;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.touch;
import static com.garridex.launcher.LauncherTestSupport.touchMode;
import static com.garridex.launcher.LauncherTestSupport.viewFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.DragLayer;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.tapestry.view.AppBarView;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.readerlibrary.external.IntentContract.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DragDropTest {
    /**
     * The launchable activity that the all-apps drags use; notesColumnInDb finds its rows by this
     * package.
     */
    private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Launcher mLauncher;

    /**
     * Pins a tapestry under the given parent guid; the tests then use its guid.
     */
    private TapestryInfo tapestry(String parent, String title) {
        // The first run's workspace is there before the user makes tapestries.
        LauncherModel.getLauncherProvider(mContext).loadDefaultFavoritesIfNecessary();
        TapestryInfo t = new TapestryInfo();
        t.parent_guid = parent;
        t.title = title;
        LauncherModel.addPinnedItem(mContext, t);
        return t;
    }

    private WebsiteInfo site(String parent, String title) {
        WebsiteInfo w = new WebsiteInfo();
        w.parent_guid = parent;
        // The title serves as both the display name and the site name, and it makes each site's
        // URL distinct.
        w.title = w.siteName = title;
        w.intentUri = "https://example.com/" + title;
        // The spans are the item's defaults for these resources.
        w.spanX = w.getDefaultWidth(mContext.getResources());
        w.spanY = w.getDefaultHeight(mContext.getResources());
        LauncherModel.addPinnedItem(mContext, w);
        return w;
    }

    private void startLauncher() throws Exception {
        touchMode();
        // Frames come only as the clock moves on, so animations take their time and do not race
        // the clock past the hover timers.
        ShadowChoreographer.setPaused(true);
        final Launcher launcher = startHome().get();
        mLauncher = launcher;
        // Dragging being enabled and viewFor finding a view in the spine container are taken as
        // the signs that the wall has loaded.
        idleUntil(100, 20, () -> launcher.isDraggingEnabled() && viewFor(launcher.getWall().getSubtapestryContainer(), null) != null);
    }

    /** Opens a tapestry from its spine, as a tap on it does. */
    private void open(TapestryInfo tapestry) throws Exception {
        // Calls the launcher's click handler with the spine's view, rather than sending a touch.
        mLauncher.onClick(viewFor(mLauncher.getWall(), tapestry.guid));
        // The tapestry counts as open once the launcher reports it as current and the cluster has
        // a view.
        idleUntil(100, 20, () -> tapestry.guid.equals(mLauncher.getCurrentTapestryGuid())
                && viewFor(mLauncher.getWall().getClusterLayout(), null) != null);
        // A further second of clock time lets the opening settle, since frames come only as the
        // clock moves.
        idleMillis(1000);
    }

    /**
     * A point at the vertical middle of the part of the view that is on screen, the fraction
     * across it from its left, in drag layer coordinates.
     */
    private int[] pointOn(View v, float across) {
        Rect r = new Rect();
        DragLayer dragLayer = mLauncher.getDragLayer();
        // Fills r with the view's bounds in drag layer coordinates.
        dragLayer.getDescendantRectRelativeToSelf(v, r);
        // Clips to the drag layer, so a view partly off screen gives a point on its visible part.
        // A view from -100 to 300 in a 1280-wide layer becomes 0 to 300, and across 0.5 then gives
        // x 150. With no overlap at all, intersect leaves the rect unchanged.
        r.intersect(0, 0, dragLayer.getWidth(), dragLayer.getHeight());
        return new int[] {r.left + Math.round(r.width() * across), r.centerY()};
    }

    /**
     * Long-presses the view, moves the finger in steps onto the target (looked up once the drag has
     * begun, as the layouts change then) at the fraction across it, rests there for holdMs and
     * lifts it. An item of a cluster is dropped on over its right part: over its left part the
     * cluster makes room for the dragged item before it.
     */
    private void drag(View from, Callable<View> to, float across, long holdMs) throws Exception {
        int[] a = pointOn(from, 0.5f);
        // Presses at the middle of the source view.
        touch(mLauncher, MotionEvent.ACTION_DOWN, a[0], a[1]);
        // Polls in 50 ms steps, for up to a second, until the long press starts a drag.
        for (int t = 0; t < 1000 && !mLauncher.getDragController().isDragging(); t += 50) {
            idleMillis(50);
        }
        assertTrue("drag started", mLauncher.getDragController().isDragging());
        // The target is looked up only after the drag has begun.
        int[] b = pointOn(to.call(), across);
        for (int i = 1; i <= 5; i++) {
            // Five equal steps from a to b, with the multiply before the integer division. With a
            // at x 100 and b at x 600, the finger passes 200, 300, 400 and 500 and lands exactly
            // on 600.
            touch(mLauncher, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 5, a[1] + (b[1] - a[1]) * i / 5);
            idleMillis(50);
        }
        // The hold gives time-based hover behaviour over the target its chance; the tests that
        // make tapestries hold for 400 ms.
        idleMillis(holdMs);
        // A move at the final point after the hold, then the lift there, so the drop happens where
        // the finger rested.
        touch(mLauncher, MotionEvent.ACTION_MOVE, b[0], b[1]);
        touch(mLauncher, MotionEvent.ACTION_UP, b[0], b[1]);
    }

    /** The column of the first launcher database row that the selection picks. */
    private String valueInDb(String column, String selection, String arg) {
        // Queries the launcher's favorites provider for one column, with no sort order, so the
        // first row is whichever the provider returns first.
        try (Cursor c = mContext.getContentResolver().query(Favorites.CONTENT_URI,
                new String[] {column}, selection, new String[] {arg}, null)) {
            // Null when nothing matches, which lets the waits poll until a row appears.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String parentInDb(String guid) {
        return valueInDb(Favorites.PARENT_GUID, Favorites.GUID + "=?", guid);
    }

    private void installNotesApp() {
        ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
        // Same MAIN and LAUNCHER setup as in AppsTest, but no label is set.
        pm.addActivityIfNotPresent(NOTES);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(NOTES, filter);
    }

    /** Opens the all-apps view with its button and returns the notes app's icon there. */
    private View notesIconInAllApps() throws Exception {
        mLauncher.findViewById(R.id.all_apps_button).performClick();
        // Gives the all-apps view half a second to open.
        idleMillis(500);
        ViewGroup apps = mLauncher.getAppsCustomizePagedView();
        // Only direct children are searched, so this returns null if the icon is not one of them.
        for (int i = 0; i < apps.getChildCount(); i++) {
            Object tag = apps.getChildAt(i).getTag();
            if (tag instanceof ApplicationInfo && NOTES.equals(((ApplicationInfo) tag).componentName)) {
                return apps.getChildAt(i);
            }
        }
        return null;
    }

    private String notesColumnInDb(String column) {
        // Matches rows whose stored intent text has a component in the notes package, as in
        // component=com.example.notes/.Main.
        return valueInDb(column, Favorites.INTENT + " LIKE ?", "%component=com.example.notes/%");
    }

    /** Types the name into the naming dialog shown last and presses OK. */
    private static void nameNewTapestry(String title) throws Exception {
        // The dialog wires its buttons once it is shown.
        idleUntil(100, 20, () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).hasOnClickListeners());
        // The dialog shown last is taken to be the naming dialog.
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.two_button_body_edit_text)).setText(title);
        naming.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void dropFromAllAppsOnAppBarAddsTheShortcut() throws Exception {
        installNotesApp();
        startLauncher();
        AppBarView appBar = mLauncher.getWall().getDashboardAppBarView();
        drag(notesIconInAllApps(), () -> appBar, 0.5f, 0);
        // Dropped on the app bar, the shortcut's container becomes the bar's guid.
        idleUntil(100, 20, () -> appBar.getInfo().guid.equals(notesColumnInDb(Favorites.CONTAINER)));
    }

    @Test
    public void dropFromAllAppsOnStandroidPutsItInACell() throws Exception {
        installNotesApp();
        startLauncher();
        // Brings that home page in, so its view is a drop target on screen.
        mLauncher.getWall().gotoHomePage(false, HomePage.STANDROID);
        idleMillis(300);
        drag(notesIconInAllApps(), () -> mLauncher.getWall().getStandroidView(), 0.3f, 0);
        idleUntil(100, 20, () -> Favorites.CONTAINER_STANDROID.equals(notesColumnInDb(Favorites.CONTAINER)));
        // A cell was assigned: cellX is zero or more.
        assertTrue(Integer.parseInt(notesColumnInDb(Favorites.CELLX)) >= 0);
    }

    @Test
    public void dropFurtherOnInTheClusterSavesTheNewOrder() throws Exception {
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        WebsiteInfo alpha = site(trip.guid, "Alpha");
        site(trip.guid, "Beta");
        WebsiteInfo gamma = site(trip.guid, "Gamma");
        startLauncher();
        open(trip);
        ClusterLayout cluster = mLauncher.getWall().getClusterLayout();
        // Precondition: Alpha comes before Gamma, so moving it after Gamma shows in the stored
        // order.
        assertTrue(alpha.topOrder < gamma.topOrder);

        // 0.8 across Gamma is its right part, so Alpha is dropped after it rather than the cluster
        // making room before it.
        drag(viewFor(cluster, alpha.guid), () -> viewFor(cluster, gamma.guid), 0.8f, 0);
        // Waits until the stored order puts Alpha after Gamma.
        idleUntil(100, 20, () -> Integer.parseInt(valueInDb(Favorites.TOP_ORDER, Favorites.GUID + "=?", alpha.guid))
                > Integer.parseInt(valueInDb(Favorites.TOP_ORDER, Favorites.GUID + "=?", gamma.guid)));
    }

    @Test
    public void dropOnAnotherItemCreatesTapestryHoldingBoth() throws Exception {
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        WebsiteInfo alpha = site(trip.guid, "Alpha");
        WebsiteInfo beta = site(trip.guid, "Beta");
        startLauncher();
        open(trip);

        ClusterLayout cluster = mLauncher.getWall().getClusterLayout();
        // Dropped onto Beta after a 400 ms hold; a naming dialog for the new tapestry follows.
        drag(viewFor(cluster, alpha.guid), () -> viewFor(cluster, beta.guid), 0.8f, 400);
        nameNewTapestry("Pair");
        idleUntil(100, 20, () -> valueInDb(Favorites.GUID, Favorites.TITLE + "=?", "Pair") != null);
        String pair = valueInDb(Favorites.GUID, Favorites.TITLE + "=?", "Pair");
        // The new tapestry sits in Trip, where both items were.
        assertEquals(trip.guid, parentInDb(pair));
        // Both items now belong to Pair.
        idleUntil(100, 20, () -> pair.equals(parentInDb(alpha.guid)) && pair.equals(parentInDb(beta.guid)));
    }

    @Test
    public void dropFromAllAppsAfterTheLastTileSavesTheAppThere() throws Exception {
        installNotesApp();
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        WebsiteInfo alpha = site(trip.guid, "Alpha");
        startLauncher();
        open(trip);
        // The orientation before the drag, compared again once the drop has settled.
        int orientation = mLauncher.getRequestedOrientation();

        // The finger comes into the cluster from its left, then goes past the tile.
        drag(notesIconInAllApps(), () -> mLauncher.getWall().getClusterLayout(), 0.9f, 0);
        idleUntil(100, 20, () -> notesColumnInDb(Favorites.CONTAINER) != null);
        // The notes row's container is itself a row, with Trip as its parent and an order after
        // Alpha's.
        String appBar = notesColumnInDb(Favorites.CONTAINER);
        assertEquals(trip.guid, parentInDb(appBar));
        assertTrue(Integer.parseInt(valueInDb(Favorites.TOP_ORDER, Favorites.GUID + "=?", appBar)) > alpha.topOrder);
        // Once the drop has settled, long presses on the wall and turning the screen work again.
        idleMillis(1000);
        assertTrue("wall long-clickable", mLauncher.getWall().getScrollContentContainer().isLongClickable());
        assertEquals("orientation unlocked", orientation, mLauncher.getRequestedOrientation());
    }

    @Test
    public void dropOnCreateTapestryViewCreatesTapestryHoldingIt() throws Exception {
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        WebsiteInfo alpha = site(trip.guid, "Alpha");
        startLauncher();
        open(trip);

        drag(viewFor(mLauncher.getWall().getClusterLayout(), alpha.guid),
                () -> mLauncher.getWall().getCreateTapestry(), 0.5f, 400);
        nameNewTapestry("Solo");
        idleUntil(100, 20, () -> valueInDb(Favorites.GUID, Favorites.TITLE + "=?", "Solo") != null);
        String solo = valueInDb(Favorites.GUID, Favorites.TITLE + "=?", "Solo");
        // Solo is made inside Trip, and Alpha then moves into it.
        assertEquals(trip.guid, parentInDb(solo));
        idleUntil(100, 20, () -> solo.equals(parentInDb(alpha.guid)));
    }

    @Test
    public void dropSpineBeforeAnotherSavesTheSpineOrder() throws Exception {
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        startLauncher();
        // Shows the page of spines so that both spines can be reached.
        mLauncher.getWall().gotoHomePage(false, HomePage.TAPESTRIES);
        idleMillis(500);
        ViewGroup spines = mLauncher.getWall().getSubtapestryContainer();

        // 0.3 across the Books spine is its left part, so Trip goes before it.
        drag(viewFor(spines, trip.guid), () -> viewFor(spines, Favorites.BOOKS_TAPESTRY_GUID), 0.3f, 0);
        // Waits until Trip's stored order is below that of Books.
        idleUntil(100, 20, () -> Integer.parseInt(valueInDb(Favorites.TOP_ORDER, Favorites.GUID + "=?", trip.guid))
                < Integer.parseInt(valueInDb(Favorites.TOP_ORDER, Favorites.GUID + "=?", Favorites.BOOKS_TAPESTRY_GUID)));
    }

    @Test
    public void dropOnSpineMovesItemIntoThatTapestry() throws Exception {
        TapestryInfo trip = tapestry(Favorites.ROOT_TAPESTRY_GUID, "Trip");
        TapestryInfo ideas = tapestry(trip.guid, "Ideas");
        // Trip holds Ideas, Alpha and Beta: three children.
        WebsiteInfo alpha = site(trip.guid, "Alpha");
        site(trip.guid, "Beta");
        startLauncher();
        open(trip);
        // Swiped along so that the spine is on screen.
        mLauncher.getWall().getScrollView().scrollBy(400, 0);
        idleMillis(200);

        drag(viewFor(mLauncher.getWall().getClusterLayout(), alpha.guid),
                () -> viewFor(mLauncher.getWall().getSubtapestryContainer(), ideas.guid), 0.5f, 400);
        // Alpha's parent becomes Ideas.
        idleUntil(100, 20, () -> ideas.guid.equals(parentInDb(alpha.guid)));
        // Ideas now counts its one new child.
        idleUntil(100, 20, () -> ((TapestryInfo) LauncherModel.getItemInfoIfActive(ideas.guid)).childItemCount == 1);
        // Trip keeps two children, Ideas and Beta, after Alpha left: three minus one.
        assertEquals(2, ((TapestryInfo) LauncherModel.getItemInfoIfActive(trip.guid)).childItemCount);
    }
}
