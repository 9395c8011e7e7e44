/*
 * Covers the whole life of an app widget on the standroid page. dragClockOntoStandroid registers a
 * fake clock provider with the shadow package and widget managers and starts the launcher. It then
 * opens all apps, switches to its second tab and drags the provider's tile onto the standroid grid
 * with synthetic touches. The test checks that the widget got id 7, is bound to the clock and is
 * shown at cell (0, 0), and that all apps stays hidden. It then removes the widget through the
 * multi-select remove action and its confirmation dialog, and checks the grid, the database and
 * the host's view for id 7.
 */
package com.garridex.launcher.widget;

import static com.garridex.launcher.LauncherTestSupport.idleMillis;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.viewAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher2.CellLayout;
import com.android.launcher2.DragLayer;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherAppWidgetHostView;
import com.android.launcher2.LauncherAppWidgetInfo;
import com.android.launcher2.LauncherModel;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherTestSupport;
import com.garridex.launcher.R;
import com.garridex.launcher.multiselect.MultiSelectManager;
import com.garridex.launcher.multiselect.actions.MultiSelectAction;
import com.garridex.readerlibrary.external.IntentContract.HomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StandroidWidgetTest {

    /**
     * The same component is registered as a receiver, used as the provider info and compared in
     * the assertions.
     */
    private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.ClockProvider");

    /** Installs the clock widget, starts the launcher on the standroid and drags the widget there from all apps. */
    private static Launcher dragClockOntoStandroid(boolean mayBind) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(CLOCK);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = CLOCK;
        provider.providerInfo = new ActivityInfo();
        provider.providerInfo.packageName = CLOCK.getPackageName();
        provider.providerInfo.name = CLOCK.getClassName();
        provider.providerInfo.nonLocalizedLabel = "Clock";
        provider.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        provider.providerInfo.applicationInfo.packageName = CLOCK.getPackageName();
        provider.minWidth = 200;
        provider.minHeight = 100;
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(widgets).addInstalledProvider(provider);
        // mayBind is handed to the shadow manager as whether binding app widgets is allowed; the
        // test passes true.
        shadowOf(widgets).setAllowedToBindAppWidgets(mayBind);

        final Launcher launcher = startHome().get();
        idleUntil(100, 30, () -> launcher.isDraggingEnabled());
        // The next widget id the host allocates is fixed at 7, which the test later asserts on.
        shadowOf(launcher.getAppWidgetHost()).setAppWidgetIdToAllocate(7);
        launcher.getWall().gotoHomePage(false, HomePage.STANDROID);
        launcher.findViewById(R.id.all_apps_button).performClick();
        launcher.getAppsCustomizeTabHost().setCurrentTab(1);
        // Waits until the paged view has exactly one child, which is then used as the tile.
        idleUntil(100, 30, () -> launcher.getAppsCustomizePagedView().getChildCount() == 1);

        // A long press on the widget's tile starts the drag; a finger puts the window in touch mode.
        View tile = launcher.getAppsCustomizePagedView().getChildAt(0);
        ReflectionHelpers.callInstanceMethod(tile.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Presses the tile's center, given in tile-local coordinates that touch converts to
        // drag-layer ones.
        touch(launcher, MotionEvent.ACTION_DOWN, tile, tile.getWidth() / 2, tile.getHeight() / 2);
        // No move is sent yet, so the finger stays still until the long press starts the drag.
        idleUntil(100, 30, () -> launcher.getDragController().isDragging());
        CellLayout grid = launcher.getWall().getStandroidView().getCellLayout();
        // Moves to (60, 60) inside the grid; the later checks expect the widget at cell (0, 0).
        touch(launcher, MotionEvent.ACTION_MOVE, grid, 60, 60);
        // Half a second of simulated time passes over the target before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(launcher, MotionEvent.ACTION_UP, grid, 60, 60);
        return launcher;
    }

    private static void touch(Launcher launcher, int action, View target, int x, int y) {
        DragLayer layer = launcher.getDragLayer();
        int[] xy = new int[2];
        // Turns the target's position into drag-layer coordinates and adds the local offset, so
        // callers aim relative to the target.
        layer.getLocationInDragLayer(target, xy);
        LauncherTestSupport.touch(launcher, action, xy[0] + x, xy[1] + y);
    }

    /**
     * Clicks the first TextView, depth first, whose text matches and returns performClick's
     * result; returns false when none matches.
     */
    private static boolean clickText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text from getText still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void widgetDraggedFromAllAppsIsBoundShownAndRemoved() throws Exception {
        final Launcher launcher = dragClockOntoStandroid(true);
        final CellLayout grid = launcher.getWall().getStandroidView().getCellLayout();
        idleUntil(100, 30, () -> viewAt(grid, 0, 0) instanceof LauncherAppWidgetHostView);
        // The standroid is expected to hold only this widget, so the first item is the dropped
        // one.
        LauncherAppWidgetInfo widget = (LauncherAppWidgetInfo) LauncherModel.getAllStandroidItems(launcher).get(0);
        assertEquals(7, widget.appWidgetId);
        // The manager reporting the clock as provider for id 7 shows that the bind went through.
        assertEquals(CLOCK, launcher.getAppWidgetManager().getAppWidgetInfo(7).provider);
        assertEquals(7, ((LauncherAppWidgetHostView) viewAt(grid, 0, 0)).getAppWidgetId());
        // The drop lands on the wall, which stays shown: all apps does not come back over it.
        idleMillis(1000);
        assertEquals(View.GONE, launcher.getAppsCustomizeTabHost().getVisibility());

        MultiSelectManager selection = launcher.getMultiSelectManager();
        // Selection is driven through the manager directly instead of by touch.
        selection.beginMultiSelect();
        selection.selectItem((ItemInfo) viewAt(grid, 0, 0).getTag());
        // The remove action opens a confirmation dialog; removal waits for its accept button to be
        // clicked.
        MultiSelectAction.getAction(MultiSelectAction.ActionID.REMOVE).executeActionIfEnabled(launcher, selection);
        // clickText returns false when no view carries the accept label, failing the test here.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                launcher.getString(R.string.multiselect_dialog_delete_accept)));
        // The grid cell empties only after the removal has been processed, so it is polled.
        idleUntil(100, 30, () -> viewAt(grid, 0, 0) == null);
        assertTrue(LauncherModel.getAllStandroidItems(launcher).isEmpty());
        // Its app widget id is given back: the host keeps no view for it.
        assertNull(launcher.getAppWidgetHost().getWidgetView(7));
    }
}
