/*
 * Robolectric tests, run on a landscape tablet screen, that check the launcher provider's default
 * workspace and ImportExportService. One test exports tapestries to a zip .tap file, empties the
 * database, imports the file back and expects the same rows. Another checks how the service
 * handles a null restart intent. rows() turns provider contents into a string so that database
 * states can be compared with assertEquals. runService polls the count of FINISHED_ACTION
 * broadcasts. That count builds up over a test, so the import waits for the second broadcast, not
 * the first.
 */
package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.broadcastCount;
import static com.garridex.launcher.LauncherTestSupport.runUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherProvider;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.helpers.LauncherImportExportHelper;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.item.WebsiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ImportExportServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartImportsDefaultWorkspace() throws Exception {
        startHome();
        // The default workspace is filled in the background after the start, so this polls until
        // the Pocket tapestry row exists; runUntil runs only main-looper work that is already due.
        runUntil(200, 30, () -> !rows(Favorites.GUID + "=?", Favorites.POCKET_TAPESTRY_GUID).isEmpty());
        assertEquals("Home|160|0;", rows(Favorites.GUID + "=?", Favorites.ROOT_TAPESTRY_GUID));
        assertEquals("Books|480|128;Magazines|3552|256;Stacks|1504|384;Want to read|1504|512;"
                        + "Already read|1504|640;Pocket|480|768;",
                rows(Favorites.PARENT_GUID + "=? AND " + Favorites.ITEM_TYPE + "=5001", Favorites.ROOT_TAPESTRY_GUID));
        // The dashboard row has a null title, which StringBuilder appends as the text "null",
        // giving "null|0|-1;".
        assertEquals("null|0|-1;", rows(Favorites.CONTAINER + "=?", Favorites.CONTAINER_DASHBOARD));
    }

    @Test
    public void exportThenImportOnFreshDatabaseBringsTapestriesBack() throws Exception {
        // The default rows are loaded synchronously first, so the root tapestry exists as a parent
        // for Trips.
        LauncherModel.getLauncherProvider(mApp).loadDefaultFavoritesIfNecessary();
        TapestryInfo trips = new TapestryInfo();
        trips.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        trips.title = "Trips";
        trips.colorIndex = 3;
        trips.setHeightIndex(2);
        LauncherModel.addPinnedItem(mApp, trips, false);
        WebsiteInfo page = new WebsiteInfo();
        page.parent_guid = trips.guid;
        page.title = "Tide tables";
        page.siteName = "example.org";
        page.intentUri = "http://example.org/tides#Intent;action=android.intent.action.VIEW;end";
        page.spanX = 300;
        page.setMostRecentlyUsed();
        LauncherModel.addPinnedItem(mApp, page, false);
        // Every column of every row is captured here, so the import can be checked against this
        // exact string.
        String before = rows(null);

        File tap = new File(LauncherImportExportHelper.getTapFileLocation(), "backup.tap");
        runService(new Intent(ImportExportService.EXPORT_ACTION)
                .putExtra(ImportExportService.TAP_FILE_PATH, tap.getPath()), 1);
        // The .tap file is read as a zip holding one entry named after the tapestry guid plus
        // ".json"; the "\A" delimiter makes Scanner return the whole entry as a single token.
        try (ZipFile zip = new ZipFile(tap)) {
            String json = new Scanner(new InputStreamReader(zip.getInputStream(
                    zip.getEntry(trips.guid + ".json")))).useDelimiter("\\A").next();
            assertTrue(json, json.contains("\"Trips\"") && json.contains("Tide tables"));
        }

        // Re-registering the provider after deleting the file makes it work on a new, empty
        // database, which the empty string confirms.
        mApp.deleteDatabase("launcher.db");
        Robolectric.setupContentProvider(LauncherProvider.class, Favorites.AUTHORITY);
        assertEquals("", rows(null));
        // The import intent carries no path extra, and it waits for the second finished broadcast
        // because the export's broadcast is still counted.
        runService(new Intent(ImportExportService.IMPORT_ACTION), 2);
        assertEquals(before, rows(null));
    }

    @Test
    public void stickyRestartWithoutIntentStopsTheService() {
        // Android restarts a sticky service with a null intent; the controller would pass a default one.
        ImportExportService service = Robolectric.buildService(ImportExportService.class).create().get();
        // The service must still return START_STICKY while stopping itself when the intent is
        // null.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Starts the service as Android does and waits for its n-th finished broadcast. */
    private void runService(Intent intent, int finished) throws Exception {
        Robolectric.buildService(ImportExportService.class, intent).create().startCommand(0, 1);
        // The count must equal finished exactly, so an extra early broadcast leaves this unmet and
        // the test fails.
        runUntil(200, 30, () -> broadcastCount(ImportExportService.FINISHED_ACTION) == finished);
    }

    /** The rows, ordered by guid, as title|status|topOrder for the tests above or whole for null. */
    private String rows(String selection, String... args) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null, selection,
                args, Favorites.TOP_ORDER + "," + Favorites.GUID)) {
            while (c.moveToNext()) {
                // A null selection switches to the full dump of column=value pairs, one line per
                // row.
                if (selection != null) {
                    out.append(c.getString(c.getColumnIndex(Favorites.TITLE))).append('|')
                            .append(c.getInt(c.getColumnIndex(Favorites.STATUS))).append('|')
                            .append(c.getInt(c.getColumnIndex(Favorites.TOP_ORDER))).append(';');
                } else {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                    }
                    out.append('\n');
                }
            }
        }
        return out.toString();
    }
}
