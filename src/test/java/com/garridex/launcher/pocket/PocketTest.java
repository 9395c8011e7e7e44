/*
 * Robolectric tests of the Pocket integration. PocketAPIService talks to a PocketStubServer, and
 * the tests broadcast Pocket app events to drive sign-in, sync and logout. Each step waits on the
 * number of sync-finished broadcasts so far, then checks the pocket rows in the Pocket tapestry,
 * the local article database and the reader's tile list. Setup points the service at the server
 * and registers the reader's content provider. Teardown stops the server and empties the article
 * database, which is kept between tests.
 */
package com.garridex.launcher.pocket;

import static com.garridex.launcher.LauncherTestSupport.broadcastCount;
import static com.garridex.launcher.LauncherTestSupport.runUntil;
import static com.garridex.launcher.LauncherTestSupport.spine;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.fte.InteractivePocketJIT;
import com.garridex.launcher.helpers.PocketHelper;
import com.garridex.launcher.item.PocketInfo;
import com.garridex.launcher.item.PocketMoreInfo;
import com.garridex.launcher.pocket.api.PocketAPIService;
import com.garridex.launcher.pocket.api.wrapper.PocketArticle;
import com.garridex.launcher.pocket.db.PocketDBProvider;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.pocketstub.PocketStubServer;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerstub.ReaderContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PocketTest {
    /**
     * Action and extra of the event broadcast. The tests send 1 to ask for a sync, 3 before
     * checking that the user is signed out, and 4 once the request token is authorized.
     */
    private static final String POCKET_EVENT = "com.pocket.broadcast.action.EVENT";
    private static final String EXTRA_EVENT = "com.pocket.broadcast.extra.event";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private PocketStubServer mStub;

    @Before
    public void setUp() throws Exception {
        mStub = new PocketStubServer();
        // Must happen before the launcher starts, so every request goes to this server.
        PocketAPIService.setServer(mStub.getUrl());
        // Registers the reader's provider under its authority, so tile queries and the tiles the
        // sync writes have a provider.
        Robolectric.setupContentProvider(ReaderContentProvider.class, ReaderContentProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        mStub.stop();
        // The article database outlives the test; leave it empty for the next one.
        PocketDBProvider local = PocketDBProvider.getInstance(mApp);
        for (PocketArticle article : local.getArticles()) {
            local.deletePocketArticle(article.item_id);
        }
    }

    @Test
    public void signInSyncsItemsIntoPocketTapestryAndLogoutClearsIt() throws Exception {
        // Each addItem returns the id the server gave the item, and that id is later matched
        // against the pocket id column.
        String first = mStub.addItem("http://example.com/first", "First", "One");
        String second = mStub.addItem("http://example.org/second", "Second", "Two");
        String third = mStub.addItem("http://example.net/third", "Third", "Three");
        ActivityController<Launcher> launcher = startHome();

        // A sync before sign-in opens Pocket's sign-in page, which returns to the launcher.
        pocketEvent(1);
        // peekNextStartedActivity only looks and does not consume. The following get consumes the
        // sign-in page's intent.
        runUntil(200, 25, () -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith(mStub.getUrl() + "/auth/authorize?"));
        // Delivering the return URI to the launcher finishes sign-in and lets the first sync run.
        launcher.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.garridex.launcher.android.pocket://pocketAuthReturn")));
        runUntil(200, 25, () -> syncsFinished() == 1);
        assertEquals(3, pocketItems(first, second, third).size());
        // The reader's tile list also gains a tile of the type checked by hasTile.
        assertTrue(hasTile(51));

        // Once an item is deleted on the server, the next sync removes its row and keeps the
        // others.
        mStub.deleteItem(first);
        pocketEvent(1);
        runUntil(200, 25, () -> syncsFinished() == 2);
        assertEquals(0, pocketItems(first).size());
        assertEquals(1, pocketItems(second).size());

        // Archive and delete go to Pocket, and the sync that follows each brings the result back.
        PocketAPIService pocket = (PocketAPIService) PocketAPIService.getInstance(mApp);
        // An archived item stays in the local database, carrying the status the sync brought back.
        pocket.setArticleArchived(second);
        runUntil(200, 25, () -> syncsFinished() == 3);
        assertEquals("1", localStatus(second));
        pocket.deleteArticle(third);
        runUntil(200, 25, () -> syncsFinished() == 4);
        // A deleted item is gone from the local database. Deleting it on the server again returns
        // false, because the service already removed it there.
        assertEquals(null, localStatus(third));
        assertFalse(mStub.deleteItem(third));

        pocketEvent(3);
        // Logging out removes the pocket rows and the tile, and leaves the user signed out.
        runUntil(200, 25, () -> pocketItems(second, third).isEmpty() && !hasTile(51));
        assertFalse(PocketHelper.isSignedIn(mApp));
    }

    @Test
    public void syncButtonWhileSignedOutOpensTheGuideWhichPreparesSignIn() throws Exception {
        String article = mStub.addItem("http://example.com/guide", "Guide", "One");
        Launcher launcher = startHome().get();
        // The Pocket tapestry's spine appears only after the launcher has loaded, so the test
        // waits for it before clicking.
        runUntil(200, 25, () -> spine(launcher, Favorites.POCKET_TAPESTRY_GUID) != null);
        spine(launcher, Favorites.POCKET_TAPESTRY_GUID).performClick();
        runUntil(200, 25, () -> Favorites.POCKET_TAPESTRY_GUID.equals(launcher.getCurrentTapestryGuid()));

        // While signed out, the sync button starts InteractivePocketJIT instead of syncing.
        launcher.findViewById(R.id.library_sync_button).performClick();
        Intent guide = shadowOf(launcher).getNextStartedActivity();
        assertEquals(InteractivePocketJIT.class.getName(), guide.getComponent().getClassName());
        // The intent is not started on its own, so the guide activity is built by hand to run its
        // sign-in steps.
        Robolectric.buildActivity(InteractivePocketJIT.class, guide).setup();
        // Pocket's app approves the token the guide asked for and says so.
        runUntil(200, 25, () -> PocketAPIService.getInstance(mApp).isRequestTokenAuthorized());
        pocketEvent(4);
        // The sync that follows the event signs the user in and brings in the one article.
        runUntil(200, 25, () -> syncsFinished() == 1);
        assertTrue(PocketHelper.isSignedIn(mApp));
        assertEquals(1, pocketItems(article).size());
    }

    @Test
    public void pocketTapestryOverTheLimitKeepsViewMoreAtTheLimit() throws Exception {
        // Two over the limit: opening the tapestry trims one item for the view-more tile, then,
        // with the tile ending the top row, trims one more.
        for (int i = 0; i < PocketHelper.MAXIMUM_ITEMS_TO_SHOW + 2; i++) {
            mStub.addItem("http://example.com/" + i, "Item " + i, "Text");
        }
        // Trimming happens when the tapestry opens, so sign-in and the first sync must finish
        // first.
        ActivityController<Launcher> controller = startHome();
        // Signed in through Pocket's sign-in page, which the first sync request opens.
        pocketEvent(1);
        runUntil(200, 25, () -> shadowOf(mApp).peekNextStartedActivity() != null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.garridex.launcher.android.pocket://pocketAuthReturn")));
        runUntil(200, 25, () -> syncsFinished() == 1);

        Launcher launcher = controller.get();
        spine(launcher, Favorites.POCKET_TAPESTRY_GUID).performClick();
        runUntil(200, 25, () -> Favorites.POCKET_TAPESTRY_GUID.equals(launcher.getCurrentTapestryGuid())
                && launcher.getWall().getClusterLayout().getAdapter() != null
                && !launcher.getWall().getClusterLayout().getAdapter().isEmpty());
        ClusterAdapter adapter = launcher.getWall().getClusterLayout().getAdapter();
        // Counts the view-more entries among the adapter's items.
        int viewMore = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            viewMore += adapter.getItem(i) instanceof PocketMoreInfo ? 1 : 0;
        }
        assertEquals("view-more entries", 1, viewMore);
        // For example, with a limit of N and N+2 items, N items remain beside a single view-more
        // entry.
        assertEquals(PocketHelper.MAXIMUM_ITEMS_TO_SHOW, adapter.getCount() - viewMore);
    }

    private void pocketEvent(int event) {
        mApp.sendBroadcast(new Intent(POCKET_EVENT).putExtra(EXTRA_EVENT, event));
    }

    private long syncsFinished() {
        // The number of sync-finished broadcasts sent so far in this test, so waiting for k means
        // waiting for the k-th sync.
        return broadcastCount(PocketAPIService.POCKET_SYNC_FINISHED_ACTION);
    }

    private ArrayList<String> pocketItems(String... pocketIds) {
        // Returns guids of pocket-type rows in the Pocket tapestry whose pocket id is one of those
        // given. Its size counts the rows that match.
        return LauncherModel.getGuidsForItemInfos(mApp, Favorites.POCKET_TAPESTRY_GUID,
                Favorites.ITEM_TYPE_POCKET, PocketInfo.COLUMN_POCKET_ID, new ArrayList<>(Arrays.asList(pocketIds)));
    }

    private String localStatus(String pocketId) {
        // Scans every local article and returns null when none has this id.
        for (PocketArticle article : PocketDBProvider.getInstance(mApp).getArticles()) {
            if (article.item_id.equals(pocketId)) {
                return article.status;
            }
        }
        return null;
    }

    private boolean hasTile(int dataType) {
        // Scans every tile row for the data type, and the cursor is closed on every path.
        try (Cursor c = new TileDataContentResolver(mApp).getTiles()) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("data_type")) == dataType) {
                    return true;
                }
            }
            return false;
        }
    }
}
