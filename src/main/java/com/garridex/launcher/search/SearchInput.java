/*
 * Extends AutoCompleteTextView to own the SearchAdapter and a list of recent searches, persisted
 * as JSON in LauncherPrefs through Gson. Clicking a dropdown row either puts a recent query back
 * into the field or launches the row's intent and asks the SearchBarListener to hide the bar.
 * Every chosen or submitted result is moved to the end of the recent list, capped at ten entries,
 * and the whole list is rewritten to preferences. Each finished filter makes the Launcher's
 * SearchContainer recompute the dropdown height.
 */
package com.garridex.launcher.search;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SearchInput extends AutoCompleteTextView {
	private static final String TAG = "SearchInput";

	/**
	 * Adding an eleventh entry evicts the oldest one.
	 */
	private static final int MAX_RECENT_SEARCH_RESULTS = 10;

	private Launcher mLauncher;
	/**
	 * Ordered oldest first, newest last; the same list is handed to the adapter, so both see every
	 * change.
	 */
	private ArrayList<SearchResult> mRecentResults;
	private SearchAdapter mAdapter;

	private SearchBarListener mSearchBarListener;

	public SearchInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SearchInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchInput(Context context) {
		super(context);
		init(context);
	}

	private void init(final Context context) {
		mLauncher = (Launcher) context;
		mRecentResults = initRecentResults(context);

		// Item click handling
		setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SearchResult result = mAdapter.getItem(position);

				// A recent search refills the field with its title and puts the cursor at the end,
				// so "dune" leaves the cursor at 4, then keeps the keyboard open.
				if (result.isRecentSearchResult()) {
					// Set the text in the search input, place the cursor at the
					// end, and refresh the dropdown to reflect the new query
					String queryString = result.getTitle();
					setText(queryString);
					setSelection(queryString.length());

					AnalyticsHelper.onSearchResultSelected(mLauncher, result);

					// Open keyboard
					showKeyboard();
				} else {
					// Go to the result location
					Intent resultIntent = result.getIntent();
					// A row without an intent only drops focus; it is still recorded as a recent
					// search below.
					if (resultIntent != null) {
						mLauncher.startInternalTaskActivity(resultIntent);
						AnalyticsHelper
								.onSearchResultSelected(mLauncher, result);

						if (result.getCategory() == SearchResult.Category.KOBO_STORE) {
							AnalyticsHelper.onSearchStoreAccessed(mLauncher);
						}

						// Dismiss the search bar
						if (mSearchBarListener != null) {
							mSearchBarListener.hideSearchBar();
						}
					}

					// Dismiss the keyboard
					clearFocus();
				}

				// Add the result to recent searches
				saveNewRecentSearch(context, result);
			}
		});

		// Closing the dropdown while the field is empty hides the whole bar.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Close search bar if input is empty
				if (TextUtils.isEmpty(getText()) && mSearchBarListener != null) {
					// Hide the search bar
					mSearchBarListener.hideSearchBar();
				}
			}
		});

		mAdapter = new SearchAdapter(mLauncher, R.layout.search_result_row,
				R.id.search_result_string);
		// Whenever the adapter changes the shared recent list, the list is rewritten to
		// preferences.
		mAdapter.setRecentResults(mRecentResults,
				new SearchResultListener() {

					@Override
					public void onSearchResultChanged() {
						saveSearchResults(context);
					}
				});
		setAdapter(mAdapter);
		// Must run after setAdapter, so the dropdown is configured on a fully set-up view.
		makeDropDownAlwaysVisible();
	}

	public void saveNewRecentSearch(Context context, SearchResult result) {
		appendToRecentResults(result);
		saveSearchResults(context);
	}

	/**
	 * Help text is never stored. The result is changed in place to a RECENT_SEARCH entry with no
	 * query data and no input replacement, and any equal entry is removed before appending, so [a,
	 * b, c] plus b becomes [a, c, b].
	 */
	private void appendToRecentResults(SearchResult result) {
		// Ignore help text
		if (!result.isHelpText()) {
			// Set the result as a recent result if it isn't already
			result.setCategory(SearchResult.Category.RECENT_SEARCH);

			// Ensure that this result matches the saved version
			result.setQueryData(null);
			result.setReplaceSearchInput(false);

			// Move this result to the end of the list
			mRecentResults.remove(result);
			mRecentResults.add(result);

			// Trim down the results if there are more results than the max
			if (mRecentResults.size() > MAX_RECENT_SEARCH_RESULTS) {
				// Remove the oldest result
				mRecentResults.remove(0);
			}
		}
	}

	private void saveSearchResults(Context context) {
		Gson gson = new Gson();
		// The whole list is serialized on every save, replacing the stored value.
		String jsonList = gson.toJson(mRecentResults, getTypeRecentResults());
		LauncherPrefs.setRecentSearchResults(context, jsonList);
	}

	private ArrayList<SearchResult> initRecentResults(Context context) {
		ArrayList<SearchResult> results;

		String gsonResults = LauncherPrefs.getRecentSearchResults(context);
		// With no stored value the list starts empty.
		if (gsonResults != null) {
			Gson gson = new Gson();
			results = gson.fromJson(gsonResults, getTypeRecentResults());
		} else {
			results = new ArrayList<SearchResult>();
		}

		return results;
	}

	private Type getTypeRecentResults() {
		// The anonymous TypeToken subclass keeps the generic element type that Gson needs to
		// rebuild SearchResult objects.
		return new TypeToken<ArrayList<SearchResult>>() {
		}.getType();
	}

	/**
	 * The method is looked up by reflection; if it is missing or fails, the error is logged and
	 * the dropdown keeps its default dismiss behaviour.
	 */
	private void makeDropDownAlwaysVisible() {
		try {
			Method dropDownMethod = getClass().getMethod(
					"setDropDownAlwaysVisible", boolean.class);
			dropDownMethod.invoke(this, true);
		} catch (Exception e) {
			Log.e(TAG, "Error invoking setDropDownAlwaysVisible().");
		}
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedObject) {
		SearchResult result = (SearchResult) selectedObject;
		if (result.shouldReplaceSearchInput()) {
			return result.getTitle();
		} else {
			return "";
		}
	}

	@Override
	public boolean enoughToFilter() {
		// Filter every time input field is touched
		return true;
	}

	public void forceFilter() {
		performFiltering(getText(), 0);
	}

	public void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) mLauncher
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(this,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mLauncher
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Replaces the base class handling entirely: each finished filter only recomputes the
	 * container's dropdown height.
	 */
	@Override
	public void onFilterComplete(int count) {
		// After filtering is done, the drop down used for the search results
		// needs to be refreshed to ensure it is updated to the correct size
		SearchContainer container = mLauncher.getSearchContainer();
		container.refreshDropdownHeight();
	}

	public void setSearchBarListener(SearchBarListener listener) {
		this.mSearchBarListener = listener;
	}
}
