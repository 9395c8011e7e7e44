/*
 * Drives the shortcut install and uninstall broadcasts end to end on a landscape home screen. Each
 * request is sent as a broadcast, and the service its receiver starts is run by hand. The test
 * then checks both the views placed in the wall's cell grid and the items that LauncherModel
 * stores. The second install waits for the first shortcut to appear, so the two land in cells
 * (0,0) and (1,0) in that order.
 */
package com.garridex.launcher.installshortcut;

import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.viewAt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.launcher2.CellLayout;
import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class InstallShortcutTest {

    /**
     * The shortcut intent targets pkg/pkg.Main, so "com.example.mail" gives
     * com.example.mail/com.example.mail.Main; an uninstall built from the same name and package
     * therefore describes the shortcut the install added.
     */
    private static Intent request(String action, String name, String pkg) {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, pkg + ".Main"));
        return new Intent(action).putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    }

    /** Sends the request as another app's broadcast and runs the service that the receiver starts. */
    private static void broadcast(Launcher launcher, Intent request, Class<? extends android.app.Service> service) {
        launcher.sendBroadcast(request);
        // Idling delivers the broadcast so the receiver runs and starts its service; before this,
        // getNextStartedService would have nothing to return.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(launcher.getApplication()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built with that intent and its
        // start command is run here with start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void installPutsShortcutInFirstFreeCellAndUninstallRemovesIt() throws Exception {
        final Launcher launcher = startHome().get();
        idleUntil(100, 30, () -> launcher.isDraggingEnabled());
        final CellLayout grid = launcher.getWall().getStandroidView().getCellLayout();

        broadcast(launcher, request("com.android.launcher.action.INSTALL_SHORTCUT", "Mail", "com.example.mail"), InstallShortcutService.class);
        // Waiting here keeps (0,0) taken when Chat arrives, which is why Chat's first free cell is
        // (1,0).
        idleUntil(100, 30, () -> viewAt(grid, 0, 0) != null);
        broadcast(launcher, request("com.android.launcher.action.INSTALL_SHORTCUT", "Chat", "com.example.chat"), InstallShortcutService.class);
        idleUntil(100, 30, () -> viewAt(grid, 1, 0) != null);
        assertEquals("Chat", ((ShortcutInfo) viewAt(grid, 1, 0).getTag()).title);
        ArrayList<ItemInfo> stored = LauncherModel.getAllStandroidItems(launcher);
        assertEquals(2, stored.size());

        broadcast(launcher, request("com.android.launcher.action.UNINSTALL_SHORTCUT", "Mail", "com.example.mail"), UninstallShortcutService.class);
        idleUntil(100, 30, () -> viewAt(grid, 0, 0) == null);
        stored = LauncherModel.getAllStandroidItems(launcher);
        assertEquals(1, stored.size());
        assertEquals("Chat", stored.get(0).title);
        // Chat stays in column 1 after Mail leaves (0,0), so removing one shortcut does not move
        // the other.
        assertEquals(1, stored.get(0).cellX);
    }
}
