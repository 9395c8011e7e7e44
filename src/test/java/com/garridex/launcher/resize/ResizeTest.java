/*
 * Drives tile and widget resizing end to end on a landscape tablet screen. Each test seeds the
 * favorites database and starts the home activity with a paused choreographer. It then either
 * long-presses an item, picks the resize action from the multi-select bar and drags the resize
 * frame, or pinches two fingers outward over the item. Success is read back from the favorites
 * provider: the stored span must grow. The helpers share mLauncher, which startLauncher sets, so
 * every gesture helper must run after it. idleUntil advances simulated time instead of sleeping.
 */
package com.garridex.launcher.resize;

import static com.garridex.launcher.LauncherTestSupport.idleMillis;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.touch;
import static com.garridex.launcher.LauncherTestSupport.touchMode;
import static com.garridex.launcher.LauncherTestSupport.viewFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.launcher2.DragLayer;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.WidgetController;
import com.garridex.launcher.item.MovieInfo;
import com.garridex.launcher.item.PinnedItemInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.WebsiteInfo;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;
import com.garridex.readerlibrary.external.IntentContract.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ResizeTest {
    /**
     * Application context, used to seed the database before any activity exists and to read
     * columns back afterwards.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by startLauncher; rectOf, frame, touch2 and every gesture helper read it, so they fail
     * if called before a launcher is started.
     */
    private Launcher mLauncher;

    /** Up to 100 rounds of idleMillis(100) until the condition holds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so a condition that already holds costs no
        // time; at most 100 × 100 ms = 10 s of simulated time pass.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idleMillis(100);
        }
        // The last check evaluates the condition again, so a timeout fails the test instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    private Rect rectOf(View v) {
        Rect r = new Rect();
        // The rect is in drag-layer coordinates, the space touch2 dispatches into, so its center
        // can be fed straight back as a touch point.
        mLauncher.getDragLayer().getDescendantRectRelativeToSelf(v, r);
        return r;
    }

    private AbstractResizeFrame frame() {
        DragLayer dragLayer = mLauncher.getDragLayer();
        // Returns the first AbstractResizeFrame child of the drag layer, or null while none is
        // showing; tests poll this to wait for a resize to begin.
        for (int i = 0; i < dragLayer.getChildCount(); i++) {
            if (dragLayer.getChildAt(i) instanceof AbstractResizeFrame) {
                return (AbstractResizeFrame) dragLayer.getChildAt(i);
            }
        }
        return null;
    }

    private int intInDb(String guid, String column) {
        try (Cursor c = mContext.getContentResolver().query(Favorites.getContentUri(guid, false),
                new String[] {column}, null, null, null)) {
            // The row must exist: the result of moveToFirst is not checked, so an unknown guid
            // makes getInt fail instead of yielding a default.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** A touch event of two fingers, at (x - dx, y) and (x + dx, y). */
    private void touch2(int action, int x, int y, int dx) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - dx : x + dx;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; metaState and buttonState are 0, x and y
        // precision are 1, and deviceId, edgeFlags, source and flags are 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mLauncher.getDragLayer().dispatchTouchEvent(e);
        // Recycled after dispatch because obtain hands out events from a shared pool.
        e.recycle();
    }

    /** Two fingers put down 40 pixels apart on the view and spread to 160 apart, then lifted. */
    private void pinchOut(View view) throws Exception {
        Rect item = rectOf(view);
        int x = item.centerX();
        int y = item.centerY();
        // The first finger goes down alone at x - 20, the same spot as pointer 0 in the two-finger
        // event that follows.
        touch(mLauncher, MotionEvent.ACTION_DOWN, x - 20, y);
        // POINTER_DOWN with pointer index 1 shifted into the action adds the second finger at x +
        // 20, leaving the two fingers 40 pixels apart.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 20);
        idleUntil(() -> frame() != null);
        // With dx 40 and then 80, the fingers end up 80 and then 160 pixels apart.
        touch2(MotionEvent.ACTION_MOVE, x, y, 40);
        touch2(MotionEvent.ACTION_MOVE, x, y, 80);
        // Pointer index 1 lifts first; the remaining finger then goes up at its last spot, x - 80.
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 80);
        touch(mLauncher, MotionEvent.ACTION_UP, x - 80, y);
    }

    /** Drags the frame's edge from (x, y) by dx, dy, lifts, then taps elsewhere to end the resize. */
    private void dragFrame(int x, int y, int dx, int dy) throws Exception {
        touch(mLauncher, MotionEvent.ACTION_DOWN, x, y);
        // dx / 2 is integer division: a drag of 80 sends a midpoint move of 40 before the final
        // one.
        touch(mLauncher, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(mLauncher, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(mLauncher, MotionEvent.ACTION_UP, x + dx, y + dy);
        // One second of simulated time passes after the release, before the tap that ends the
        // resize.
        idleMillis(1000);
        // The tap lands near the top-right corner of the 1280-pixel-wide mdpi screen.
        touch(mLauncher, MotionEvent.ACTION_DOWN, 1200, 5);
        touch(mLauncher, MotionEvent.ACTION_UP, 1200, 5);
    }

    /** Selects the item by a long press held still, then runs an action of the multi-select bar. */
    private void selectAndRun(View itemView, ActionID action) throws Exception {
        Rect item = rectOf(itemView);
        // Only the down event is sent before waiting, so the finger stays still until the long
        // press turns multi-select on.
        touch(mLauncher, MotionEvent.ACTION_DOWN, item.centerX(), item.centerY());
        idleUntil(() -> mLauncher.getMultiSelectManager().isActive());
        touch(mLauncher, MotionEvent.ACTION_UP, item.centerX(), item.centerY());
        // Half a second of simulated time passes before the action list is read.
        idleMillis(500);
        ListView actions = mLauncher.findViewById(R.id.multiselect_options_list);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            // Items are compared by identity with the ActionID. If the list holds no such entry,
            // nothing is clicked, and the caller's later wait for the frame fails.
            if (actions.getAdapter().getItem(i) == action) {
                actions.performItemClick(null, i, i);
            }
        }
    }

    private Launcher startLauncher() throws Exception {
        // A finger on the screen puts it in touch mode; frames come only as the clock moves on.
        touchMode();
        ShadowChoreographer.setPaused(true);
        final Launcher launcher = startHome().get();
        mLauncher = launcher;
        // The gesture tests start only once the launcher reports that dragging is enabled.
        idleUntil(() -> launcher.isDraggingEnabled());
        return launcher;
    }

    /** Starts the launcher with a tapestry holding one web page and opens the tapestry. */
    private WebsiteInfo openTapestryWithPage() throws Exception {
        WebsiteInfo page = new WebsiteInfo();
        page.title = page.siteName = "Alpha";
        page.intentUri = "https://example.com/alpha";
        // The page starts at its default size from resources, so any larger stored span shows that
        // a resize happened.
        page.spanX = page.getDefaultWidth(mContext.getResources());
        page.spanY = page.getDefaultHeight(mContext.getResources());
        return openTapestryWith(page);
    }

    /** Starts the launcher with a tapestry holding this item and opens the tapestry. */
    private <T extends PinnedItemInfo> T openTapestryWith(T item) throws Exception {
        // All rows are written before startLauncher runs, so they are part of the launcher's first
        // load.
        LauncherModel.getLauncherProvider(mContext).loadDefaultFavoritesIfNecessary();
        TapestryInfo trip = new TapestryInfo();
        trip.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        trip.title = "Trip";
        LauncherModel.addPinnedItem(mContext, trip);
        // trip.guid is read after addPinnedItem, so the item's parent is whatever guid that call
        // left in trip.
        item.parent_guid = trip.guid;
        LauncherModel.addPinnedItem(mContext, item);

        final Launcher launcher = startLauncher();
        idleUntil(() -> viewFor(launcher.getWall(), trip.guid) != null);
        // Clicking the tapestry's view on the wall opens it; its items are then looked up in the
        // cluster layout, not on the wall.
        launcher.onClick(viewFor(launcher.getWall(), trip.guid));
        idleUntil(() -> viewFor(launcher.getWall().getClusterLayout(), item.guid) != null);
        idleMillis(1000);
        return item;
    }

    /**
     * Starts the launcher on the standroid page with a clock widget two cells wide at cell (2, 2)
     * that may be resized both ways.
     */
    private LauncherAppWidgetInfo startWithStandroidWidget() throws Exception {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        provider.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        provider.initialLayout = R.layout.appwidget_error;
        provider.providerInfo = new ActivityInfo();
        provider.providerInfo.packageName = provider.provider.getPackageName();
        provider.providerInfo.name = provider.provider.getClassName();
        provider.providerInfo.nonLocalizedLabel = "Clock";
        provider.providerInfo.applicationInfo = new ApplicationInfo();
        provider.providerInfo.applicationInfo.packageName = provider.provider.getPackageName();
        // Id 7 is bound to this provider in the shadow manager, so the widget row created below
        // with id 7 resolves to it.
        shadowOf(AppWidgetManager.getInstance(mContext)).addBoundWidget(7, provider);
        startLauncher();
        mLauncher.getWall().gotoHomePage(false, HomePage.STANDROID);
        idleMillis(1000);

        LauncherAppWidgetInfo widget = new LauncherAppWidgetInfo(7, provider.provider);
        widget.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        widget.status = 12;
        widget.cellX = widget.cellY = 2;
        // The stored spans come from getPixelSpan for a 2-by-1 size rather than being written as
        // cell counts.
        int[] span = WidgetController.getPixelSpan(mLauncher, 2, 1, null);
        widget.spanX = span[0];
        widget.spanY = span[1];
        LauncherModel.addItemToDatabase(mLauncher, widget, Favorites.CONTAINER_STANDROID, true);
        // The wait also requires a width above 0, since a view not yet laid out gives the gesture
        // helpers an empty rect.
        idleUntil(() -> viewFor(mLauncher.getWall().getStandroidView(), widget.guid) != null
                && viewFor(mLauncher.getWall().getStandroidView(), widget.guid).getWidth() > 0);
        return widget;
    }

    @Test
    public void resizeActionThenDraggingTheFrameCornerSavesTheTileSpan() throws Exception {
        WebsiteInfo page = openTapestryWithPage();
        // The span before resizing; the test passes only once the stored value exceeds it.
        int spanX = intInDb(page.guid, Favorites.SPANX);
        selectAndRun(viewFor(mLauncher.getWall().getClusterLayout(), page.guid), ActionID.RESIZE);
        idleUntil(() -> frame() != null);

        Rect frame = rectOf(frame());
        // Grabs 10 pixels inside the frame's bottom-right corner and drags 80 right and 80 down.
        dragFrame(frame.right - 10, frame.bottom - 10, 80, 80);
        idleUntil(() -> intInDb(page.guid, Favorites.SPANX) > spanX);
    }

    @Test
    public void pinchOutOnATileSavesTheNewSpan() throws Exception {
        WebsiteInfo page = openTapestryWithPage();
        int spanX = intInDb(page.guid, Favorites.SPANX);
        pinchOut(viewFor(mLauncher.getWall().getClusterLayout(), page.guid));
        idleUntil(() -> intInDb(page.guid, Favorites.SPANX) > spanX);
    }

    @Test
    public void pinchOutOnAVideoWhoseThumbnailWasTooSmallSavesTheNewHeight() throws Exception {
        // A thumbnail below the minimum size is not kept: the video has no image and a ratio of 0.
        MovieInfo video = new MovieInfo();
        video.title = "Waves";
        video.intentUri = "https://example.com/waves";
        video.imageAspectRatio = 0;
        // Both spans start at the default pinned-item size, so the height has a known starting
        // value to compare against.
        video.spanX = video.spanY = mContext.getResources().getDimensionPixelSize(R.dimen.pinned_item_default_size);
        openTapestryWith(video);
        int spanY = intInDb(video.guid, Favorites.SPANY);
        pinchOut(viewFor(mLauncher.getWall().getClusterLayout(), video.guid));
        idleUntil(() -> intInDb(video.guid, Favorites.SPANY) > spanY);
    }

    @Test
    public void resizeActionThenDraggingTheFrameEdgeSavesTheWidgetSpan() throws Exception {
        LauncherAppWidgetInfo widget = startWithStandroidWidget();
        int spanX = widget.spanX;
        selectAndRun(viewFor(mLauncher.getWall().getStandroidView(), widget.guid), ActionID.RESIZE);
        idleUntil(() -> frame() != null);

        Rect frame = rectOf(frame());
        // Grabs the right edge at mid-height and drags 200 pixels right with no vertical movement.
        dragFrame(frame.right - 10, frame.centerY(), 200, 0);
        idleUntil(() -> intInDb(widget.guid, Favorites.SPANX) > spanX);
    }

    @Test
    public void pinchOutOnAStandroidWidgetSavesTheNewSpan() throws Exception {
        LauncherAppWidgetInfo widget = startWithStandroidWidget();
        // The starting span is taken from the in-memory info, which was saved with these values.
        int spanX = widget.spanX;
        pinchOut(viewFor(mLauncher.getWall().getStandroidView(), widget.guid));
        idleUntil(() -> intInDb(widget.guid, Favorites.SPANX) > spanX);
        // Pinching grows it from its top-left corner.
        assertTrue(intInDb(widget.guid, Favorites.CELLX) < 2);
    }
}
