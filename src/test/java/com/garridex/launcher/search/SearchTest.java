/*
 * Exercises library search on the books page. Typing fills the SearchAdapter with suggestion rows,
 * and the search action marks every non-matching book on the wall as filtered. Emptying the field
 * lists the recent search, and clicking the book row starts the read intent. A query that matches
 * nothing on the wall starts the store's search-results intent. Rows are polled with idleUntil
 * rather than read at once after typing.
 */
package com.garridex.launcher.search;

import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.launcherOnBooks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.readerlibrary.external.IntentContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SearchTest {
    /**
     * Volume id of the seeded book expected to match "pride"; it is compared with each book's
     * volumeID and used to build the expected launch intent.
     */
    private static final String PRIDE = "b1a0c001-0000-4000-8000-000000000001";

    /**
     * Flattens the adapter's rows to their titles, so assertions can check both order and
     * membership.
     */
    static List<String> rows(SearchAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    @Test
    public void searchFiltersBooksListsResultsAndLaunches() throws Exception {
        Launcher launcher = launcherOnBooks();
        launcher.findViewById(R.id.library_search_button).performClick();
        SearchInput input = launcher.getSearchContainer().getInputField();
        SearchAdapter adapter = (SearchAdapter) input.getAdapter();
        idleUntil(input::hasFocus);

        // My books, the typed key, the matching book; then the store's suggestions and more results.
        input.setText("pride");
        idleUntil(() -> rows(adapter).contains("pride and prejudice"));
        // Index 2 is the third row; the book row's title joins the title and the author with a
        // comma.
        assertEquals("Pride and Prejudice, Jane Austen", rows(adapter).get(2));
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (BookInfo book : launcher.getWall().getClusterLayout().getAdapter().getBookList()) {
            // Every book except the matching volume must be filtered; the book's title is the
            // failure message.
            assertEquals(book.title.toString(), !PRIDE.equals(book.volumeID), book.isFiltered);
        }

        input.setText("");
        input.requestFocus();
        // With the field empty, exactly two rows remain and row 1 must be a recent search, here
        // the query just run.
        idleUntil(() -> rows(adapter).size() == 2 && adapter.getItem(1).isRecentSearchResult());
        assertEquals("pride", rows(adapter).get(1));

        input.setText("pride");
        idleUntil(() -> rows(adapter).contains("pride and prejudice"));
        // Position 2 is the matching book row checked earlier; the adapter and view arguments are
        // null.
        input.getOnItemClickListener().onItemClick(null, null, 2, 2);
        Intent read = shadowOf(launcher).getNextStartedActivity();
        // Intents are compared by toUri(0), since Intent does not define value equality.
        assertEquals(IntentContract.createLaunchReadIntent(PRIDE).toUri(0), read.toUri(0));

        // Nothing on the wall matches: the search goes to the store.
        launcher.findViewById(R.id.library_search_button).performClick();
        idleUntil(input::hasFocus);
        input.setText("persuasion");
        idleUntil(() -> rows(adapter).contains("persuasion"));
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntentContract.createSearchResultsIntent("persuasion").toUri(0), store.toUri(0));
    }
}
