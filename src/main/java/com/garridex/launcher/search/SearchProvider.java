/*
 * Builds the dropdown rows for two sections, each list starting with a heading row: matching books
 * from the wall's ClusterAdapter, and store suggestions fetched through LookupContentResolver
 * followed by a "more results" row. A local search also records whether any book matched, which
 * callers read back through lastLocalSearchHadResults. Local search returns null until the wall's
 * adapter exists.
 */
package com.garridex.launcher.search;

import android.annotation.SuppressLint;

import com.android.launcher2.LauncherModel;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.readerlibrary.external.LookupContentResolver;

import java.util.ArrayList;
import java.util.List;

public class SearchProvider {
	private static final int MAX_DISPLAY_RESULTS = 10;

	// One more result is requested from the store than is displayed
	private static final int MAX_QUERY_RESULTS = 11;

	private Launcher mLauncher;
	/**
	 * Updated by every local search that gets past the load check; left unchanged when the search
	 * returns null.
	 */
	private boolean mLastLocalSearchHadResults = false;

	public SearchProvider(Launcher launcher) {
		mLauncher = launcher;
	}

	/*
	 * Local results
	 */

	@SuppressLint("DefaultLocale")
	public List<SearchResult> getLocalResults(String searchKey) {

		// Null rather than an empty list lets callers tell "not loaded yet" apart from "no
		// matches".
		if (!isLocalSearchPossible()) {
			// If the collection hasn't loaded yet, cancel out
			return null;
		}

		List<SearchResult> results = new ArrayList<SearchResult>();

		// Book collection search
		ClusterAdapter clusterAdapter = mLauncher.getWall().getClusterLayout()
				.getAdapter();
		ArrayList<BookInfo> books = clusterAdapter.getBookList();

		for (BookInfo book : books) {
			// Each match becomes a MY_BOOKS row whose query data is the book's content id.
			if (book.matchSearchKey(searchKey)) {
				String bookContentId = book.bookData.getId();
				SearchResult result = new SearchResult(SearchResult.Category.MY_BOOKS,
						book.getSearchResultTitle(), bookContentId);
				results.add(result);
			}
		}

		// Remember whether any local results were found
		mLastLocalSearchHadResults = !results.isEmpty();

		// With no matches, a single help row is shown that cannot be clicked, built from the
		// search key and the current tapestry title.
		if (results.isEmpty()) {
			String currentTapestryTitle = LauncherModel
					.getCurrentTapestryTitle(mLauncher);

			// Show help text for no local results
			String helpTextBookResults = mLauncher.getResources().getString(
					R.string.search_result_books_no_results, searchKey,
					currentTapestryTitle);

			SearchResult result = new SearchResult(SearchResult.Category.MY_BOOKS,
					helpTextBookResults, null);

			result.setIsNotClickable(true);
			result.setIsHelpText(true);
			result.setOnlyHighlightExactQuotedKey(true);

			results.add(result);
		} else {
			// With matches, a row echoing the key itself comes first, unhighlighted and set to
			// replace the input; two matches give heading, key row, book 1, book 2.
			SearchResult currentSearchKeyResult = new SearchResult(
					SearchResult.Category.MY_BOOKS, searchKey, null);
			currentSearchKeyResult.setReplaceSearchInput(true);
			currentSearchKeyResult.setNoHighlight(true);
			results.add(0, currentSearchKeyResult);
		}

		// Heading is always at the top
		SearchResult booksHeading = SearchResult.createHeading(
				SearchResult.Category.MY_BOOKS,
				mLauncher.getResources().getString(
						R.string.search_result_heading_books));
		results.add(0, booksHeading);

		return results;
	}

	/*
	 * Online results
	 */
	public List<SearchResult> getKoboStoreResults(String searchKey) {

		List<SearchResult> results = new ArrayList<SearchResult>();

		LookupContentResolver contentResolver = new LookupContentResolver(
				mLauncher
					);

		List<String> suggestions = contentResolver.getSearchSuggestions(
				searchKey, MAX_QUERY_RESULTS);

		// Caps the rows at ten: 11 suggestions give 10 rows, 3 give 3.
		int numSuggestions = Math.min(suggestions.size(), MAX_DISPLAY_RESULTS);
		for (int i = 0; i < numSuggestions; i++) {
			String suggestion = suggestions.get(i);
			SearchResult searchResult = new SearchResult(SearchResult.Category.KOBO_STORE,
					suggestion, suggestion);

			results.add(searchResult);
		}

		String heading = mLauncher.getString(
				R.string.search_result_kobo_store_more_results,
				searchKey);
		// A trailing help row carrying the key as its query data, drawn with the store icon.
		SearchResult moreResults = new SearchResult(SearchResult.Category.KOBO_STORE,
				heading, searchKey);
		moreResults.setIsHelpText(true);
		moreResults.setOnlyHighlightExactQuotedKey(true);
		moreResults.setUseKoboStoreIcon(true);

		results.add(moreResults);

		// Add the result heading at the beginning
		SearchResult storeHeading = SearchResult.createHeading(
				SearchResult.Category.KOBO_STORE,
				mLauncher.getResources().getString(
						R.string.search_result_heading_kobo_store));
		// The final list is heading, suggestions, then the more-results row, so three suggestions
		// give five rows.
		results.add(0, storeHeading);

		return results;
	}

	public boolean lastLocalSearchHadResults() {
		return mLastLocalSearchHadResults;
	}

	/**
	 * True once the wall's cluster layout has an adapter, meaning the collection has been loaded.
	 */
	public boolean isLocalSearchPossible() {
		return mLauncher.getWall().getClusterLayout().getAdapter() != null;
	}

}
