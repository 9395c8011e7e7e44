/*
 * Robolectric tests of the PinningActivity share target. Each share builds the activity with an
 * ACTION_SEND intent, picks the "Trips" tapestry in its picker and taps Done. pin() then waits
 * until Trips holds one more row and returns the newest one, so its columns can be checked. Setup
 * loads the default favorites and pins Trips under the root tapestry, and Trips' guid keys every
 * query. The cases cover a URL in shared text, whose page title is fetched from a local HTTP
 * server, a shared image stream, items described by extras with the PIN_ITEM prefix, and a repeat
 * share that is refused.
 */
package com.garridex.launcher.pinning;

import static com.garridex.launcher.LauncherTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.R;
import com.garridex.launcher.item.AlbumInfo;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.KoboTextInfo;
import com.garridex.launcher.item.SongInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.pinning.dialog.TapestryRow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PinningActivityTest {

    /**
     * Prefix of the extra keys that describe a shared item. The suffixes used here are TYPE,
     * LABEL1, LABEL2, INTENT, IMAGE and IMAGE_IS_URI.
     */
    private static final String PIN_ITEM = "com.android.youilauncher.PIN_ITEM_";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A new instance for each test. pin() and count() use its guid as the parent of every shared
     * item.
     */
    private final TapestryInfo mTrips = new TapestryInfo();

    @Before
    public void addTrips() {
        // The default favorites are loaded before Trips is pinned under the root tapestry guid.
        LauncherModel.getLauncherProvider(mApp).loadDefaultFavoritesIfNecessary();
        mTrips.parent_guid = Favorites.ROOT_TAPESTRY_GUID;
        mTrips.title = "Trips";
        LauncherModel.addPinnedItem(mApp, mTrips, false);
    }

    @Test
    public void sharedLinkIsPinnedAsWebsiteWithPageTitle() throws Exception {
        // Binds to loopback on port 0, so the system picks a free port, which is read back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tides", exchange -> {
            // The title holds an HTML entity, and the stored title must hold the decoded "&".
            byte[] page = "<html><head><title>Tide Tables &amp; Times</title></head><body>Low at 6</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The URL sits inside other text and is followed by a period. The stored data must be
            // the URL alone, without the period.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tides";
            ContentValues row = pin(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Look at this: " + url + "."));
            assertEquals(Favorites.ITEM_TYPE_WEBSITE, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
            assertEquals("Tide Tables & Times", row.getAsString(Favorites.TITLE));
            // The stored intent is in intent: URI form, and its data is the shared URL.
            assertEquals(url, Intent.parseUri(row.getAsString(Favorites.INTENT),
                    Intent.URI_INTENT_SCHEME).getDataString());
        } finally {
            // Stops the server with no delay, even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void sharedImageIsPinnedAsImage() throws Exception {
        File picture = new File(mApp.getCacheDir(), "beach.png");
        // ImageIO writes a real 400x300 PNG into the cache directory, so the shared stream points
        // to a readable file.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        ContentValues row = pin(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        assertEquals(Favorites.ITEM_TYPE_IMAGE, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals(Uri.fromFile(picture), Intent.parseUri(row.getAsString(Favorites.INTENT),
                Intent.URI_INTENT_SCHEME).getData());
        // An image URI is stored for the pinned image as well.
        assertNotNull(row.getAsString(Favorites.IMAGE_URI));
    }

    @Test
    public void sharedBookMagazineSongAndReaderPassageArePinnedOnceEach() throws Exception {
        File cover = new File(mApp.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", cover);
        // An intent in intent: URI form, which must be stored unchanged as the item's intent.
        String openBook = "kobo://book/vol-7#Intent;end";
        Intent book = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(PIN_ITEM + "TYPE", Favorites.ITEM_TYPE_BOOK).putExtra("EXTRA_VOLUME_ID", "vol-7")
                .putExtra(PIN_ITEM + "LABEL1", "The Sea").putExtra(PIN_ITEM + "LABEL2", "Ann Rowe")
                .putExtra(PIN_ITEM + "INTENT", openBook)
                .putExtra(PIN_ITEM + "IMAGE", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        ContentValues row = pin(book);
        assertEquals(Favorites.ITEM_TYPE_BOOK, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals("The Sea", row.getAsString(Favorites.TITLE));
        assertEquals("vol-7", row.getAsString(BookInfo.COLUMN_CONTENT_ID));
        // LABEL2 becomes the sortable author, with its two words swapped around a comma.
        assertEquals("Rowe, Ann", row.getAsString(BookInfo.COLUMN_SORTABLE_AUTHOR));
        assertEquals(openBook, row.getAsString(Favorites.INTENT));
        // The bitmap passed in the IMAGE extra leads to a stored image URI.
        assertNotNull(row.getAsString(Favorites.IMAGE_URI));

        // A magazine given only its type, volume id and LABEL1 is still pinned, with the volume id
        // as its content id.
        row = pin(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(PIN_ITEM + "TYPE", Favorites.ITEM_TYPE_MAGAZINE).putExtra("EXTRA_VOLUME_ID", "mag-3")
                .putExtra(PIN_ITEM + "LABEL1", "Tide Monthly"));
        assertEquals(Favorites.ITEM_TYPE_MAGAZINE, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals("mag-3", row.getAsString(BookInfo.COLUMN_CONTENT_ID));

        // For a song, LABEL2 becomes the artist and EXTRA_TEXT becomes the short URI.
        row = pin(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(PIN_ITEM + "TYPE", Favorites.ITEM_TYPE_SONG).putExtra(PIN_ITEM + "LABEL1", "Low Tide")
                .putExtra(PIN_ITEM + "LABEL2", "The Gulls").putExtra(Intent.EXTRA_TEXT, "http://m.example/s/42"));
        assertEquals(Favorites.ITEM_TYPE_SONG, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals("Low Tide", row.getAsString(Favorites.TITLE));
        assertEquals("The Gulls", row.getAsString(AlbumInfo.COLUMN_ARTIST));
        assertEquals("http://m.example/s/42", row.getAsString(SongInfo.COLUMN_SHORT_URI));

        // With no TYPE extra, shared text plus a label, an intent and an image is stored as the
        // text item type. IMAGE_IS_URI marks the IMAGE extra as a Uri instead of a bitmap.
        row = pin(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "The sea was calm.").putExtra(PIN_ITEM + "LABEL1", "The Sea")
                .putExtra(PIN_ITEM + "INTENT", openBook).putExtra(PIN_ITEM + "IMAGE_IS_URI", true)
                .putExtra(PIN_ITEM + "IMAGE", Uri.fromFile(cover)));
        assertEquals(Favorites.ITEM_TYPE_KOBO_TEXT, row.getAsInteger(Favorites.ITEM_TYPE).intValue());
        assertEquals("The Sea", row.getAsString(Favorites.TITLE));
        assertEquals("The sea was calm.", row.getAsString(KoboTextInfo.COLUMN_TEXT));
        assertEquals(openBook, row.getAsString(Favorites.INTENT));
        assertNotNull(row.getAsString(Favorites.IMAGE_URI));

        // Sharing the same book a second time only shows the already-exists toast. Trips still
        // holds the four rows from the pins above.
        share(book);
        String exists = mApp.getString(R.string.toast_item_already_exists);
        runUntil(200, 30, () -> exists.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, count());
    }

    /** Shares the intent into "Trips" and returns the row it pins there. */
    private ContentValues pin(Intent shared) throws Exception {
        // Waits for exactly one more row under Trips, then reads the newest one by ordering on
        // rowid, highest first.
        int pinned = count() + 1;
        share(shared);
        runUntil(200, 30, () -> count() == pinned);
        try (Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null,
                Favorites.PARENT_GUID + "=?", new String[] {mTrips.guid}, "rowid DESC")) {
            c.moveToFirst();
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /** Starts the share target with the shared intent, picks "Trips" in the picker and taps Done. */
    private void share(Intent shared) throws Exception {
        // setup() runs the activity's lifecycle up to resume, with the shared intent as its launch
        // intent.
        PinningActivity activity = Robolectric.buildActivity(PinningActivity.class, shared).setup().get();
        ListView list = activity.findViewById(R.id.pinningListView);
        // The picker's adapter is filled asynchronously.
        runUntil(200, 30, () -> list.getAdapter() != null);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row titled "Trips".
            if ("Trips".equals(((TapestryRow) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        // Done is tapped without waiting for the pin. Callers wait on the row count, or on the
        // toast.
        activity.findViewById(R.id.btn_done).performClick();
    }

    /**
     * The number of favorites rows whose parent is Trips, used to tell when a share has been
     * stored.
     */
    private int count() {
        try (Cursor c = mApp.getContentResolver().query(Favorites.CONTENT_URI, null,
                Favorites.PARENT_GUID + "=?", new String[] {mTrips.guid}, null)) {
            return c.getCount();
        }
    }
}
