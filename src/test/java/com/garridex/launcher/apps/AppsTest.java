/*
 * Tests how the all-apps list and app bar shortcuts follow the package manager. Activities are
 * installed into Robolectric's package manager with a launcher intent filter, the launcher is
 * started, and changes are announced with package added or removed broadcasts. The test then polls
 * until the adapter or the app bar shows the change and checks the launcher database rows. App bar
 * shortcuts are stored by an earlier launcher instance before the one under test starts. One test
 * also stores a shortcut for a tapestry that is not open, to show that updates reach stored rows
 * too.
 */
package com.garridex.launcher.apps;

import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.launcher2.ApplicationInfo;
import com.android.launcher2.AppsCustomizePagedView;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.tapestry.view.AppBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppsTest {

    /**
     * Uses the package name plus .MainActivity as the class, so com.example.notes becomes
     * com.example.notes.MainActivity.
     */
    private static ComponentName install(String pkg, String label) {
        return install(new ComponentName(pkg, pkg + ".MainActivity"), label);
    }

    private static ComponentName install(ComponentName component, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the activity unless it is present, and sets the label the launcher shows; the
        // relabel test changes it through a reinstall.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // A MAIN and LAUNCHER filter makes the activity show up to launcher queries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Any activity of the package in the adapter counts, so this stays true while at least one is
     * listed.
     */
    private static boolean listed(AppsCustomizePagedView apps, String pkg) {
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((ApplicationInfo) apps.getAdapter().getItem(i)).componentName.getPackageName().equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void installedAppShowsInAllAppsAndTapStartsIt() throws Exception {
        // Installed before start, so the launcher can find it without a package broadcast.
        ComponentName notes = install("com.example.notes", "Notes");
        Launcher launcher = startHome().get();
        final AppsCustomizePagedView apps = launcher.getAppsCustomizePagedView();
        idleUntil(100, 30, () -> listed(apps, "com.example.notes"));

        launcher.findViewById(R.id.all_apps_button).performClick();
        idleUntil(100, 30, () -> launcher.getAppsCustomizeTabHost().getVisibility() == View.VISIBLE);
        int position = 0;
        while (!((ApplicationInfo) apps.getAdapter().getItem(position)).componentName.equals(notes)) {
            position++;
        }
        // Clicks by adapter position with no view, so the item need not be laid out on screen.
        apps.performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
        // The launch intent keeps the LAUNCHER category.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void packageBroadcastsUpdateTheAllAppsList() throws Exception {
        Launcher launcher = startHome().get();
        final AppsCustomizePagedView apps = launcher.getAppsCustomizePagedView();
        // Waits until dragging is enabled, taken here as the sign that the launcher has loaded,
        // before any broadcast is sent.
        idleUntil(100, 30, () -> launcher.isDraggingEnabled());

        install("com.example.maps", "Maps");
        // The broadcast names the package only in its data URI; the activity itself is in the
        // package manager.
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        idleUntil(100, 30, () -> listed(apps, "com.example.maps"));

        // The package is taken out of the package manager before the broadcast that announces its
        // removal.
        shadowOf(launcher.getPackageManager()).removePackage("com.example.maps");
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
        idleUntil(100, 30, () -> !listed(apps, "com.example.maps"));
    }

    @Test
    public void appBarShortcutLaunchesAndGoesWithItsPackage() throws Exception {
        ComponentName notes = install("com.example.notes", "Notes");
        // The shortcut row is stored by an earlier launcher, so the launcher started next loads it
        // from the database.
        ShortcutInfo shortcut = addToDashboardAppBar(notes, "Notes");

        Launcher launcher = startHome().get();
        final AppBarView appBar = launcher.getWall().getDashboardAppBarView();
        // Waits for a visible shortcut view in the app bar.
        idleUntil(100, 30, () -> shortcutView(appBar) != null);
        shortcutView(appBar).performClick();
        assertEquals(notes, shadowOf(launcher).getNextStartedActivity().getComponent());
        // Drawn as a drag view, as DragHelper does, the bar walks its cached column order.
        appBar.setTextVisible(true);

        shadowOf(launcher.getPackageManager()).removePackage("com.example.notes");
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        // Removal takes the shortcut off the bar; the query below checks, by guid, that its
        // database row went too.
        idleUntil(100, 30, () -> shortcutView(appBar) == null);
        try (Cursor rows = launcher.getContentResolver().query(Favorites.CONTENT_URI, null,
                Favorites.GUID + "=?", new String[] {shortcut.guid}, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void packageUpdateRelabelsAppBarShortcutAndDropsGoneActivities() throws Exception {
        ComponentName abacus = install("com.bars.abacus", "Abacus");
        // A second activity of the same package, which the update later drops.
        ComponentName board = install(new ComponentName("com.bars.abacus", "com.bars.abacus.Board"), "Board");
        addToDashboardAppBar(abacus, "Abacus");
        Launcher launcher = startHome().get();
        final AppBarView appBar = launcher.getWall().getDashboardAppBarView();
        final AppsCustomizePagedView apps = launcher.getAppsCustomizePagedView();
        // Waits for both the bar shortcut and the all-apps entries before the update.
        idleUntil(100, 30, () -> shortcutView(appBar) != null && listed(apps, "com.bars.abacus"));
        // A stored shortcut in the app bar of a tapestry that is not open.
        ShortcutInfo elsewhere = new ShortcutInfo();
        elsewhere.title = "Abacus";
        elsewhere.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(abacus);
        elsewhere.parent_guid = "board-games";
        // Stored into container board-games-app-bar under parent board-games, so no view shows it
        // and only its database row can show the relabel.
        LauncherModel.addItemToDatabase(launcher, elsewhere, "board-games-app-bar", false);

        // The update relabels the app, and trades its Board activity for Classic.
        ShadowPackageManager pm = shadowOf(launcher.getPackageManager());
        // Both old activities are removed and abacus is installed again under a new label;
        // together with Classic, this is what the package holds after the update.
        pm.removeActivity(abacus);
        pm.removeActivity(board);
        install(abacus, "Abacus Pro");
        ComponentName classic = install(new ComponentName("com.bars.abacus", "com.bars.abacus.Classic"), "Abacus Classic");
        // EXTRA_REPLACING marks the added broadcast as an update of an installed package.
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.bars.abacus"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Waits until the visible shortcut's text is the new label.
        idleUntil(100, 30, () -> "Abacus Pro".contentEquals(((TextView) shortcutView(appBar)).getText()));
        // Collects this package's components in adapter order.
        ArrayList<ComponentName> listed = new ArrayList<ComponentName>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            ComponentName component = ((ApplicationInfo) apps.getAdapter().getItem(i)).componentName;
            if (component.getPackageName().equals("com.bars.abacus")) {
                listed.add(component);
            }
        }
        // Board is gone, Classic is new and the main activity stays; the expected order puts
        // Abacus Classic before Abacus Pro, which is also their alphabetical order by label.
        assertEquals(Arrays.asList(classic, abacus), listed);
        try (Cursor rows = launcher.getContentResolver().query(Favorites.CONTENT_URI, new String[] {Favorites.TITLE},
                Favorites.GUID + "=?", new String[] {elsewhere.guid}, null)) {
            rows.moveToFirst();
            // The stored shortcut of the tapestry that is not open took the new title.
            assertEquals("Abacus Pro", rows.getString(0));
        }
    }

    /** A shortcut to the component put into the dashboard's app bar by a launcher started before. */
    private static ShortcutInfo addToDashboardAppBar(ComponentName component, String title) throws Exception {
        // A separate launcher instance, waited on until dragging is enabled, supplies the
        // dashboard app bar guid and stores the row.
        Launcher first = startHome().get();
        idleUntil(100, 30, () -> first.isDraggingEnabled());
        ShortcutInfo shortcut = new ShortcutInfo();
        shortcut.title = title;
        shortcut.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
        shortcut.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        // The container is the guid of the dashboard's app bar, and the parent is the root
        // tapestry.
        LauncherModel.addItemToDatabase(first, shortcut, first.getWall().getDashboardAppBarView().getInfo().guid, false);
        return shortcut;
    }

    /**
     * Depth-first: returns the first visible child tagged with a ShortcutInfo, skipping hidden
     * ones, or null when none is found, which the removal waits rely on.
     */
    private static View shortcutView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof ShortcutInfo && child.getVisibility() == View.VISIBLE) {
                return child;
            }
            View found = child instanceof ViewGroup ? shortcutView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
