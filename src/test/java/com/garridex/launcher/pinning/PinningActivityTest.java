package com.garridex.launcher.pinning;

import static com.garridex.launcher.LauncherTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pinning.dialog.TapestryRow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PinningActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void sharedLinkIsPinnedAsWebsiteWithPageTitle() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tides", exchange -> {
            byte[] page = "<html><head><title>Tide Tables &amp; Times</title></head><body>Low at 6</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tides";
            ContentValues row = pin(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Look at this: " + url + "."));
            assertEquals(Favorites.ITEM_TYPE_WEBSITE, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
            assertEquals("Tide Tables & Times", row.getAsString(Favorites.TITLE));
            assertEquals(url, Intent.parseUri(row.getAsString(Favorites.INTENT),
                    Intent.URI_INTENT_SCHEME).getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharedImageIsPinnedAsImage() throws Exception {
        File picture = new File(mApp.getCacheDir(), "beach.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        ContentValues row = pin(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        assertEquals(Favorites.ITEM_TYPE_IMAGE, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals(Uri.fromFile(picture), Intent.parseUri(row.getAsString(Favorites.INTENT),
                Intent.URI_INTENT_SCHEME).getData());
        assertNotNull(row.getAsString(Favorites.IMAGE_URI));
    }

    /**
     * Starts the share target with the shared intent, picks the user tapestry "Trips" in the picker,
     * taps Done and returns the one row pinned into it.
     */
    private ContentValues pin(Intent shared) throws Exception {
        LauncherModel.getLauncherProvider(mApp).loadDefaultFavoritesIfNecessary();
        TapestryInfo trips = new TapestryInfo();
        trips.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        trips.title = "Trips";
        LauncherModel.addPinnedItem(mApp, trips, false);

        PinningActivity activity = Robolectric.buildActivity(PinningActivity.class, shared).setup().get();
        ListView list = activity.findViewById(R.id.pinningListView);
        runUntil(200, 30, () -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Trips".equals(((TapestryRow) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        activity.findViewById(R.id.btn_done).performClick();
        String[] args = {trips.guid};
        runUntil(200, 30, () -> count(args) == 1);
        try (Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null,
                Favorites.PARENT_GUID + "=?", args, null)) {
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    private int count(String[] parent) {
        try (Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null,
                Favorites.PARENT_GUID + "=?", parent, null)) {
            return c.getCount();
        }
    }
}
