/*
 * Checks that the sort and show dialogs of a book tapestry reorder and hide its books, and that
 * each tapestry keeps its own choice. Setup syncs the reader's seed library into the book
 * tapestries. open() clicks a spine on the root tapestry and waits for the transition to end.
 * choose() picks a labelled option in a RadioButtonsDialog, and booksOnTheWall() reads the visible
 * titles from the cluster layout by their position.
 */
package com.garridex.launcher.library;

import static com.garridex.launcher.LauncherTestSupport.handleReaderSyncFinished;
import static com.garridex.launcher.LauncherTestSupport.homeIntent;
import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.setUpReader;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static com.garridex.launcher.LauncherTestSupport.touchMode;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.readerlibrary.dialog.RadioButtonsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BookSortFilterTest {
    private Launcher launcher;

    /** The Launcher from HOME, with the reader's seed library synced into the book tapestries. */
    @Before
    public void startWithSyncedLibrary() throws Exception {
        // Dialogs an earlier test left registered belong to a window that is gone.
        DialogManager.mDialogs.clear();
        setUpReader();
        touchMode();
        ActivityController<Launcher> controller = startHome();
        launcher = controller.get();
        // Setup waits until dragging is enabled before it sends the new HOME intent and the sync.
        idleUntil(150, 20, () -> launcher.isDraggingEnabled());
        // The model reopens the tapestry last shown in the process, maybe by an earlier test.
        controller.newIntent(homeIntent());
        // Because the sync is handled here, every test starts with the seed books already in their
        // tapestries.
        handleReaderSyncFinished();
    }

    @Test
    public void sortAndShowDialogsOrderAndHideTheBooksOfTheirTapestry() throws Exception {
        open(Favorites.BOOKS_TAPESTRY_GUID);
        assertEquals(Arrays.asList("Pride and Prejudice", "Moby-Dick", "Frankenstein", "Travel Notes"),
                booksOnTheWall());
        choose(R.id.library_sort_button, R.string.sorting_sort_by_title);
        assertEquals(Arrays.asList("Frankenstein", "Moby-Dick", "Pride and Prejudice", "Travel Notes"),
                booksOnTheWall());
        // The "on device" filter keeps the sort and drops Moby-Dick, so the remaining three stay
        // in title order.
        choose(R.id.library_show_button, R.string.filtering_dialog_on_device);
        assertEquals(Arrays.asList("Frankenstein", "Pride and Prejudice", "Travel Notes"), booksOnTheWall());

        // Another tapestry keeps its own choice (the default), and the books keep theirs.
        launcher.onBackPressed();
        open(Favorites.FINISHED_TAPESTRY_GUID);
        launcher.getWall().getTapestryActionBar().findViewById(R.id.library_sort_button).performClick();
        // The checked row of a fresh sort dialog shows that tapestry's own setting: here the
        // last-read default, not the title sort chosen for books.
        ListView options = ((RadioButtonsDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(launcher.getString(R.string.sorting_sort_by_last_read),
                options.getItemAtPosition(options.getCheckedItemPosition()));
        // The dialog is dismissed so that later getLatestDialog calls do not find it still open.
        ShadowDialog.getLatestDialog().dismiss();
        launcher.onBackPressed();
        open(Favorites.BOOKS_TAPESTRY_GUID);
        // Back on the books tapestry, both the title sort and the on-device filter are still
        // applied.
        assertEquals(Arrays.asList("Frankenstein", "Pride and Prejudice", "Travel Notes"), booksOnTheWall());
    }

    /** Taps the action bar button and, in the dialog it opens, the option with that label. */
    private void choose(int button, int option) throws Exception {
        launcher.getWall().getTapestryActionBar().findViewById(button).performClick();
        ListView options = ((RadioButtonsDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // Finds the row by a linear search on its label; the option must be in the list, since
        // nothing bounds position.
        while (!launcher.getString(option).equals(options.getItemAtPosition(position))) {
            position++;
        }
        // The click is made by position alone, with no row view and an id of 0.
        options.performItemClick(null, position, 0);
        // Idling lets the tapestry apply the new order or filter before the wall is read.
        idle(20, 20);
    }

    /** Titles of the books shown, column by column from the left, top row first. */
    private List<String> booksOnTheWall() {
        ViewGroup cluster = launcher.getWall().getClusterLayout();
        ArrayList<View> shown = new ArrayList<View>();
        for (int i = 0; i < cluster.getChildCount(); i++) {
            // Only VISIBLE children count, so books the filter hides are left out even if they
            // remain in the layout.
            if (cluster.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(cluster.getChildAt(i));
            }
        }
        // Sorts by left edge, then by top: views at (0,0), (0,100) and (200,0) come out in that
        // order, which is column-first reading.
        shown.sort((a, b) -> a.getLeft() != b.getLeft() ? a.getLeft() - b.getLeft() : a.getTop() - b.getTop());
        ArrayList<String> titles = new ArrayList<String>();
        for (View view : shown) {
            titles.add(((ItemInfo) view.getTag()).title);
        }
        return titles;
    }

    private void open(String guid) throws Exception {
        // Spines sit in the root tapestry's container, so the search waits for the root to be
        // shown with no transition running.
        idleUntil(150, 20, () -> launcher.onRootTapestry()
                && !launcher.getTapestryTransitionController().isAnimationInProcess());
        ViewGroup spines = launcher.getWall().getSubtapestryContainer();
        for (int i = 0; i < spines.getChildCount(); i++) {
            Object tag = spines.getChildAt(i).getTag();
            // Each spine whose tag is a TapestryInfo with that guid is clicked; spines with any
            // other tag are skipped.
            if (tag instanceof TapestryInfo && ((TapestryInfo) tag).guid.equals(guid)) {
                spines.getChildAt(i).performClick();
            }
        }
        // The tapestry counts as open when it is the model's current tapestry, its cluster has
        // children and the transition has ended; the idle after that lets the wall settle.
        idleUntil(150, 20, () -> guid.equals(LauncherModel.getCurrentTapestryGuid())
                && launcher.getWall().getClusterLayout().getChildCount() > 0
                && !launcher.getTapestryTransitionController().isAnimationInProcess());
        idle(10, 20);
    }
}
