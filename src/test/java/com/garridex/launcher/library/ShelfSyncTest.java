/*
 * Follows the reader's shelves onto the wall. A shelf sync creates one tapestry per shelf, and a
 * shelf content sync fills it with that shelf's books. Renames pass both ways, a deleted shelf
 * empties its tapestry, and books added through ShelfSyncer reach the reader's shelf list. The
 * reader's signals are replayed through readerSends. Results are checked through LauncherModel
 * lookups by shelf id and guid, the spine's TapestryInfo, and ShelfDataContentResolver reads of
 * the reader's data.
 */
package com.garridex.launcher.library;

import static com.garridex.launcher.LauncherTestSupport.contentIdsIn;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.spine;
import static com.garridex.launcher.LauncherTestSupport.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.launcher2.LauncherModel;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.sync.SmartTapestrySyncService;
import com.garridex.readerlibrary.content.ShelfData;
import com.garridex.readerlibrary.dialog.TwoButtonDialog;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.external.ShelfDataContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShelfSyncTest {
    private static final String MOBY = "b1a0c001-0000-4000-8000-000000000002";

    /** One running service, as on Android: the reader's intents are handled in the order sent. */
    private ServiceController<SmartTapestrySyncService> mService;

    /**
     * The service is created lazily, once per test instance, and each intent then goes to
     * startCommand on that same instance, so a list sync is handled before a content sync sent
     * after it.
     */
    private void readerSends(String syncAction, String shelfId) {
        Intent intent = new Intent().putExtra(SmartTapestrySyncService.SYNC_ACTION, syncAction)
                .putExtra("SHELF_ID_EXTRA", shelfId);
        if (mService == null) {
            mService = Robolectric.buildService(SmartTapestrySyncService.class).create();
        }
        mService.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void shelvesBecomeTapestriesAndRenameTheReaderShelf() throws Exception {
        Launcher launcher = startLauncher();
        ShelfDataContentResolver shelves = new ShelfDataContentResolver(launcher);
        // The first shelf the reader reports is the one every later check follows; its name is
        // asserted to be "Classics".
        ShelfData classics = shelves.getShelfData().get(0);

        readerSends("com.kobobooks.android.ShelfSyncFinishedAction", null);
        // Exactly one tapestry must map to the shelf id.
        idleUntil(() -> LauncherModel.getTapestryWithShelfId(launcher, classics.getId()).size() == 1);
        String guid = LauncherModel.getTapestryWithShelfId(launcher, classics.getId()).get(0).guid;
        // The content sync carries the shelf id and fills the tapestry with that shelf's two
        // books.
        readerSends("com.kobobooks.android.ShelfContentSyncFinished", classics.getId());
        idleUntil(() -> spine(launcher, guid) != null && ((TapestryInfo) spine(launcher, guid).getTag()).childItemCount == 2);
        // The tapestry must hold exactly these two content IDs, in this order.
        assertEquals(Arrays.asList("b1a0c001-0000-4000-8000-000000000001", "b1a0c001-0000-4000-8000-000000000003"),
                contentIdsIn(guid));
        assertEquals("Classics", ((TapestryInfo) spine(launcher, guid).getTag()).title);

        // Long-pressing the spine's primary text opens a TwoButtonDialog with an edit field.
        spine(launcher, guid).findViewById(R.id.primary_text).performLongClick();
        TwoButtonDialog dialog = (TwoButtonDialog) ShadowDialog.getLatestDialog();
        // The looper is idled before the new name is typed and the positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.two_button_body_edit_text)).setText("Old Favourites");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming writes the new name back to the reader's shelf, and the tapestry takes the
        // same title.
        idleUntil(() -> "Old Favourites".equals(shelves.getShelfData().get(0).getName()));
        assertEquals("Old Favourites", LauncherModel.getTapestryWithGuid(launcher, guid).title);
    }

    /** A shelf renamed in the reader renames its tapestry; a shelf deleted there empties it. */
    @Test
    public void readerShelfChangesFollowOnTheWall() throws Exception {
        Launcher launcher = startLauncher();
        ShelfDataContentResolver shelves = new ShelfDataContentResolver(launcher);
        String shelfId = shelves.getShelfData().get(0).getId();
        readerSends("com.kobobooks.android.ShelfSyncFinishedAction", null);
        // Both signals go to the single service in order, so the content sync is handled after the
        // list sync.
        readerSends("com.kobobooks.android.ShelfContentSyncFinished", shelfId);
        idleUntil(() -> LauncherModel.getTapestryWithShelfId(launcher, shelfId).size() == 1);
        String guid = LauncherModel.getTapestryWithShelfId(launcher, shelfId).get(0).guid;
        idleUntil(() -> spine(launcher, guid) != null && ((TapestryInfo) spine(launcher, guid).getTag()).childItemCount == 2);

        // The rename happens on the reader's side only; the next shelf sync carries it to the
        // spine's title.
        shelves.updateShelfName(shelfId, "Greats");
        readerSends("com.kobobooks.android.ShelfSyncFinishedAction", null);
        idleUntil(() -> "Greats".equals(((TapestryInfo) spine(launcher, guid).getTag()).title));

        // After the shelf row is deleted and a sync runs, the tapestry and its spine are still
        // found, but its books are cleared from both the model and the spine's count.
        launcher.getContentResolver().delete(ReaderContract.SHELVES.buildUpon().appendPath(shelfId).build(), null, null);
        readerSends("com.kobobooks.android.ShelfSyncFinishedAction", null);
        idleUntil(() -> contentIdsIn(guid).isEmpty());
        idleUntil(() -> ((TapestryInfo) spine(launcher, guid).getTag()).childItemCount == 0);
    }

    /** Books added to a shelf's tapestry from no tapestry (only the new one is required) reach its reader shelf. */
    @Test
    public void booksAddedFromNoTapestryReachTheReaderShelf() throws Exception {
        Launcher launcher = startLauncher();
        ShelfDataContentResolver shelves = new ShelfDataContentResolver(launcher);
        String shelfId = shelves.getShelfData().get(0).getId();
        readerSends("com.kobobooks.android.ShelfSyncFinishedAction", null);
        idleUntil(() -> LauncherModel.getTapestryWithShelfId(launcher, shelfId).size() == 1);
        String guid = LauncherModel.getTapestryWithShelfId(launcher, shelfId).get(0).guid;

        // A null source tapestry stands for books coming from no tapestry; only the target guid
        // and the set of content IDs are given.
        ShelfSyncer.addItemsToNewOrExistingShelf(launcher, null, guid,
                new HashSet<String>(Arrays.asList(MOBY)));
        // The result is seen in the reader's shelf book list, which must come to contain
        // Moby-Dick.
        idleUntil(() -> shelves.getShelfBookList(shelfId).contains(MOBY));
    }
}
