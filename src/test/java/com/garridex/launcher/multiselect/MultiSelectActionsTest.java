/*
 * Robolectric tests that drive the launcher's multi-select actions the way a user would: a long
 * press on a tile starts multi-select, clicks on more tiles add them, and a tap in the options
 * list runs an action. Each test then checks the result in the favorites provider, in the next
 * activity the launcher started, or in a broadcast it sent. Setup starts the launcher from HOME,
 * returns it to the root tapestry and syncs the reader's seed library, so every test begins with
 * four books in the books tapestry. The helpers walk the view tree for a tag that matches, and
 * they wait for tapestry transitions and drags to settle before the next step. The launcher and
 * resolver fields are set once per test and shared by all helpers.
 */
package com.garridex.launcher.multiselect;

import static com.garridex.launcher.LauncherTestSupport.broadcast;
import static com.garridex.launcher.LauncherTestSupport.handleReaderSyncFinished;
import static com.garridex.launcher.LauncherTestSupport.homeIntent;
import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.setUpReader;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.touchMode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.android.launcher2.ShortcutInfo;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.installshortcut.InstallShortcutService;
import com.garridex.launcher.library.LibrarySyncer;
import com.garridex.launcher.multiselect.actions.MultiSelectAction;
import com.garridex.launcher.multiselect.actions.MultiSelectAction.ActionID;
import com.garridex.launcher.pinning.dialog.PinningDialogView;
import com.garridex.readerlibrary.dialog.BaseDialog;
import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.external.BookDataContentResolver;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.external.ReaderContract;
import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.garridex.readerlibrary.flow.model.FlowTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/**
 * The qualifiers fix a landscape 1280x800 dp mdpi screen, so the wall lays out the same way in
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MultiSelectActionsTest {
    /**
     * These are the ids under which the reader's content knows each title. Tests match them
     * against the generic1 column of clones and against the ids carried in reader intents.
     */
    private static final String PRIDE = "b1a0c001-0000-4000-8000-000000000001";
    private static final String FRANKENSTEIN = "b1a0c001-0000-4000-8000-000000000003";
    private static final String TIME_MACHINE = "b1a0c001-0000-4000-8000-000000000004";
    /**
     * Unlike the other ids, this one is inserted into the reader's content by the test itself, as
     * a title that is not in the library.
     */
    private static final String STORE_TITLE = "b1a0c001-0000-4000-8000-000000000099";

    /**
     * Set anew in setUp for each test. Every helper reads it to reach the wall, the model state
     * and the managers.
     */
    private Launcher launcher;
    /**
     * The application's resolver, used both to insert reader rows and to count favorites rows.
     */
    private ContentResolver resolver;

    /** The Launcher from HOME, with the reader's seed library synced into the book tapestries. */
    @Before
    public void startWithSyncedLibrary() throws Exception {
        // Dialogs an earlier test left registered belong to a window that is gone.
        DialogManager.mDialogs.clear();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        setUpReader();
        // In touch mode a view that becomes focusable takes no focus (and the wall does not scroll to it).
        touchMode();
        ActivityController<Launcher> controller = startHome();
        launcher = controller.get();
        // HOME is sent only after the launcher enables dragging.
        idleUntil(150, 20, () -> launcher.isDraggingEnabled());
        // The model reopens the tapestry last shown in the process, maybe by an earlier test: HOME
        // brings the root back.
        controller.newIntent(homeIntent());
        idleUntil(150, 20, () -> launcher.onRootTapestry()
                && !launcher.getTapestryTransitionController().isAnimationInProcess());
        // After the reader's sync is handled, the books tapestry must hold the four seed books,
        // and later tests compare against that count.
        handleReaderSyncFinished();
        assertEquals(4, count(Favorites.PARENT_GUID + "=?", Favorites.BOOKS_TAPESTRY_GUID));
        idle(10, 20);
    }

    @Test
    public void addToCollectionClonesTheBookAndRemoveDeletesTheClone() throws Exception {
        // Creates the tapestry under the root and waits for its spine, so that open() can click it
        // later.
        String keep = newTapestry("Keep");
        open(Favorites.BOOKS_TAPESTRY_GUID);

        // The long press starts multi-select with Pride and Prejudice selected. While multi-select
        // is active, a plain click adds Frankenstein to the selection.
        longPress(itemView("Pride and Prejudice"));
        itemView("Frankenstein").performClick();
        runAction(ActionID.ADD_TO_COLLECTION);
        // The picker view is the first child of the content frame of the latest dialog.
        PinningDialogView picker = (PinningDialogView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        ListView rows = picker.findViewById(R.id.pinningListView);
        // The list's adapter is set asynchronously, so rows can be clicked only once it exists.
        idleUntil(150, 20, () -> rows.getAdapter() != null);
        int row = 0;
        while (!picker.getDataSet().get(row).getId().equals(keep)) row++;
        rows.performItemClick(null, row, 0);
        picker.findViewById(R.id.btn_done).performClick();
        idle(10, 20);
        // The clone is found by its parent and by generic1 holding the reader id. The books
        // tapestry still holds four items, so adding copies the books rather than moving them.
        assertEquals(1, count(Favorites.PARENT_GUID + "=? AND generic1=?", keep, PRIDE));
        assertEquals(1, count(Favorites.PARENT_GUID + "=? AND generic1=?", keep, FRANKENSTEIN));
        assertEquals(4, count(Favorites.PARENT_GUID + "=?", Favorites.BOOKS_TAPESTRY_GUID));

        backToRoot();
        open(keep);
        longPress(itemView("Pride and Prejudice"));
        itemView("Frankenstein").performClick();
        // REMOVE asks for confirmation, and the positive button carries it out.
        runAction(ActionID.REMOVE);
        ((BaseDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10, 20);
        // Removing inside Keep deletes only the clones. The originals stay in the books tapestry.
        assertEquals(0, count(Favorites.PARENT_GUID + "=?", keep));
        assertEquals(4, count(Favorites.PARENT_GUID + "=?", Favorites.BOOKS_TAPESTRY_GUID));
    }

    @Test
    public void readerActionsStartTheReaderWithTheBooksId() throws Exception {
        // getNextStartedActivity consumes the recorded starts in order, so each assertion sees the
        // intent of the action that ran just before it.
        ShadowActivity shadow = shadowOf(launcher);
        open(Favorites.BOOKS_TAPESTRY_GUID);
        longPress(itemView("Pride and Prejudice"));
        // MARK_AS_FINISHED shows a confirmation dialog first, and only its positive button starts
        // the reader.
        runAction(ActionID.MARK_AS_FINISHED);
        ((BaseDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertIntent(IntentContract.createMarkAsClosedIntent(PRIDE), shadow.getNextStartedActivity());
        // A new long press makes this tile the only selection again before the next action.
        longPress(itemView("Pride and Prejudice"));
        runAction(ActionID.DETAILS);
        assertIntent(IntentContract.createLaunchAdditionalInformationIntent(PRIDE), shadow.getNextStartedActivity());
        longPress(itemView("Pride and Prejudice"));
        runAction(ActionID.RATE);
        assertIntent(IntentContract.createLaunchRateAndReviewIntent(PRIDE), shadow.getNextStartedActivity());

        backToRoot();
        open(Favorites.PREVIEWS_TAPESTRY_GUID);
        longPress(itemView("The Time Machine"));
        runAction(ActionID.QUICK_BUY);
        // Quick buy carries the title as well as the id.
        assertIntent(IntentContract.createLaunchQuickBuyIntent(TIME_MACHINE, "The Time Machine"),
                shadow.getNextStartedActivity());

        // A store title the user pinned, not in the library: only a preview can be asked for.
        ContentValues store = new ContentValues();
        // A reader row with in_library set to 0, so the pinned book is a store title.
        store.put("id", STORE_TITLE);
        store.put("title", "Persuasion");
        store.put("in_library", 0);
        resolver.insert(ReaderContract.CONTENT, store);
        backToRoot();
        String keep = newTapestry("Keep");
        // The book info is built from the reader's data for that id, with Keep as its parent, and
        // is then pinned there.
        BookData data = new BookDataContentResolver(launcher).getBookData(STORE_TITLE, null);
        LauncherModel.addPinnedItem(launcher,
                LibrarySyncer.createBookInfoFromBookData(launcher.getResources(), data, keep));
        open(keep);
        longPress(itemView("Persuasion"));
        runAction(ActionID.PREVIEW);
        // Preview is sent as a broadcast rather than an activity start, so it is checked against
        // the broadcast that was sent with the preview action.
        assertIntent(IntentContract.createPreviewBookIntent(STORE_TITLE),
                broadcast(IntentContract.createPreviewBookIntent(STORE_TITLE).getAction()));
    }

    @Test
    public void resizeStartsResizingTheSelectedTile() throws Exception {
        open(Favorites.BOOKS_TAPESTRY_GUID);
        longPress(itemView("Frankenstein"));
        runAction(ActionID.RESIZE);
        // The only check is that the wall enters resize mode for the selected tile.
        idleUntil(150, 20, () -> launcher.getWall().isResizeInProgress());
    }

    @Test
    public void appInfoAndUninstallNameTheShortcutsPackage() throws Exception {
        // An install-shortcut request for the launcher activity of com.example.notes. The app info
        // and uninstall intents must name that package.
        Intent request = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Notes")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName("com.example.notes", "com.example.notes.Main")));
        // The service runs directly, with start id 1, instead of being reached through a
        // broadcast.
        Robolectric.buildIntentService(InstallShortcutService.class, request).create().startCommand(0, 1);
        // Waits for a tile tagged with a ShortcutInfo to appear in the standroid view.
        idleUntil(150, 20, () -> find(launcher.getWall().getStandroidView(), t -> t instanceof ShortcutInfo) != null);
        View notes = find(launcher.getWall().getStandroidView(), t -> t instanceof ShortcutInfo);

        ShadowActivity shadow = shadowOf(launcher);
        // The wall shows the page that holds the shortcut, so the touch in longPress lands on it.
        launcher.getWall().gotoHomePage(false, IntentContract.HomePage.STANDROID);
        longPress(notes);
        runAction(ActionID.APP_INFO);
        Intent info = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The package is taken from the shortcut intent's component and given as a "package:" URI.
        assertEquals("package:com.example.notes", info.getDataString());

        longPress(notes);
        MultiSelectManager manager = launcher.getMultiSelectManager();
        // UNINSTALL is run through the action itself, not through the options list.
        // executeActionIfEnabled acts only when the action is enabled for the current selection.
        MultiSelectAction.getAction(ActionID.UNINSTALL).executeActionIfEnabled(launcher, manager);
        Intent uninstall = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        // Multi-select has ended once the uninstall has started.
        assertFalse(manager.isActive());
    }

    @Test
    public void openAndDismissTileReachTheFlowAdapter() throws Exception {
        // The tile stores this read intent in intent: URI form, and OPEN_TILE must start it.
        Intent read = IntentContract.createLaunchReadIntent(PRIDE);
        ContentValues tile = new ContentValues();
        tile.put("tile_type", "CROWDCARE");
        tile.put("data_type", 60);
        tile.put("data_id", "tile-1");
        tile.put("intent", read.toUri(Intent.URI_INTENT_SCHEME));
        resolver.insert(ReaderContract.TILES, tile);
        // Waits until the wall shows a FlowTile for the inserted data id "tile-1".
        idleUntil(150, 20, () -> find(launcher.getWall(), t -> t instanceof FlowTile
                && "tile-1".equals(((FlowTile) t).getDataId())) != null);
        View tileView = find(launcher.getWall(), t -> t instanceof FlowTile
                && "tile-1".equals(((FlowTile) t).getDataId()));

        longPress(tileView);
        runAction(ActionID.OPEN_TILE);
        // Opening the tile starts the stored intent with FLAG_ACTIVITY_CLEAR_TOP added.
        assertIntent(new Intent(read).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                shadowOf(launcher).getNextStartedActivity());
        longPress(tileView);
        runAction(ActionID.DISMISS_TILE);
        // The dismiss broadcast names the tile by its data_id extra.
        Intent dismiss = broadcast(TileDataContentResolver.ACTION_DISMISS_TILE);
        assertEquals("tile-1", dismiss.getStringExtra("data_id"));
    }

    // ---- helpers

    /** The first view under root whose tag passes the test. */
    private static View find(View root, Predicate<Object> tag) {
        // Searches depth-first with the root checked before its children, and returns the first
        // match in tree order, or null if nothing matches. Untagged views pass a null tag, which
        // the instanceof checks in the predicates reject.
        if (tag.test(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Spines are searched only in the subtapestry container, and only tags that are TapestryInfo
     * are tested.
     */
    private View spine(Predicate<TapestryInfo> which) {
        return find(launcher.getWall().getSubtapestryContainer(),
                t -> t instanceof TapestryInfo && which.test((TapestryInfo) t));
    }

    /**
     * Searches only the cluster layout of the tapestry that is open, and matches the title
     * exactly. The assertion fails with the title as its message when no tile has that title.
     */
    private View itemView(String title) {
        View view = find(launcher.getWall().getClusterLayout(),
                t -> t instanceof ItemInfo && title.equals(((ItemInfo) t).title));
        assertNotNull(title, view);
        return view;
    }

    /**
     * addNewTapestryInfo is asynchronous, so the guid is read from the spine's tag once the spine
     * appears.
     */
    private String newTapestry(String title) throws Exception {
        LauncherModel.addNewTapestryInfo(launcher, null, Favorites.ROOT_TAPESTRY_GUID, title, true);
        idleUntil(150, 20, () -> spine(t -> title.equals(t.title)) != null);
        return ((ItemInfo) spine(t -> title.equals(t.title)).getTag()).guid;
    }

    /** Opens a tapestry of the root from its spine. */
    private void open(String guid) throws Exception {
        // Waits for any running transition to finish before clicking. This only works for
        // tapestries whose spine is in the subtapestry container of the view being shown.
        idleUntil(150, 20, () -> !launcher.getTapestryTransitionController().isAnimationInProcess());
        spine(t -> t.guid.equals(guid)).performClick();
        // Finished when the model reports this tapestry as current and at least one tile is laid
        // out.
        idleUntil(150, 20, () -> guid.equals(LauncherModel.getCurrentTapestryGuid())
                && launcher.getWall().getClusterLayout().getChildCount() > 0);
    }

    private void backToRoot() throws Exception {
        // Back leaves the open tapestry, and the helper waits until the root is shown and not
        // animating.
        launcher.onBackPressed();
        idleUntil(150, 20, () -> launcher.onRootTapestry()
                && !launcher.getTapestryTransitionController().isAnimationInProcess());
    }

    /**
     * A finger held on the view: the long press starts a drag, which turns into multi-select with
     * the item selected when held past the delay; then the finger lifts.
     */
    private void longPress(View view) throws Exception {
        // Touches 10 pixels inside the top-left corner of the view, in window coordinates, and
        // dispatches through the decor view so the whole hierarchy sees the events.
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        View window = launcher.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                xy[0] + 10, xy[1] + 10, 0));
        // The finger stays down until multi-select becomes active. The ACTION_UP that follows
        // keeps the same down time.
        idleUntil(150, 20, () -> launcher.getMultiSelectManager().isActive());
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10, 0));
        // Waits for the drag the long press started to end, then lets the views settle.
        idleUntil(150, 20, () -> !launcher.getDragController().isDragging());
        idle(5, 20);
    }

    /** Taps the action in the multi-select bar's list. */
    private void runAction(ActionID id) {
        ListView options = launcher.findViewById(R.id.multiselect_options_list);
        // The options list must be on screen, that is, multi-select must be active.
        assertTrue(options.isShown());
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Adapter items are compared with the action id by reference. An AssertionError is
            // thrown if the id is not in the list.
            if (options.getAdapter().getItem(i) == id) {
                options.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(id + " not offered");
    }

    private static void assertIntent(Intent expected, Intent actual) {
        assertNotNull(actual);
        // Intent has no value equality through equals, so the two intents are compared by their
        // URI forms, which include action, data, component, flags and extras.
        assertEquals(expected.toUri(0), actual.toUri(0));
    }

    private int count(String selection, String... args) {
        // Counts favorites rows that match the selection. The cursor is closed even if getCount
        // throws.
        Cursor c = resolver.query(Favorites.CONTENT_URI_NO_NOTIFICATION, null, selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
