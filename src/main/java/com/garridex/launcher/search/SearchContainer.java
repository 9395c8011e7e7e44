/*
 * Hosts the search bar, its input field, clear button, hide arrow and dimming overlay, and slides
 * the bar in and out by animating its translationY between minus the bar height and zero. While
 * the bar is active, focus loss or a submitted search marks each book in the wall's ClusterAdapter
 * as filtered or not and re-lays out the collection; clearing or hiding the bar lays it out again
 * through the filtering helper. SearchInput reports back through SearchBarListener and calls
 * refreshDropdownHeight after every filter. The active flag and the adapter's last results are
 * saved and restored with the view, and every path here needs the references set in
 * onFinishInflate.
 */
package com.garridex.launcher.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher2.LauncherAnimUtils;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.animation.AnimationConstants;
import com.garridex.launcher.helpers.BookFilteringHelper;
import com.garridex.launcher.helpers.BookSortingHelper;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.analytics.AnalyticsHelper;

import java.util.ArrayList;

public class SearchContainer extends FrameLayout implements View.OnClickListener,
		SearchBarListener {

	private static final String INSTANCE_STATE_PARCEL = "parcelState";

	private static final String INSTANCE_STATE_BAR_ACTIVE = "activeState";

	private static final String INSTANCE_STATE_LAST_QUERY_SUCCESSFUL = "lastQuerySuccessful";

	private static final String INSTANCE_STATE_LAST_RESULTS = "lastResults";

	/**
	 * True from the moment a show starts until a hide starts, not when the animation ends, so
	 * repeated show or hide calls during an animation are ignored.
	 */
	private boolean mIsActive = false;

	private View mSearchBar;
	private SearchInput mInputField;
	private ImageView mClearButton;
	private View mHideArrow;
	private View mBackgroundOverlay;

	private ObjectAnimator mBarVisibilityAnimation;
	private AnimatorListenerAdapter mShowBarAnimationListener;
	private AnimatorListenerAdapter mHideBarAnimationListener;

	private int mBarHeight;

	private Launcher mLauncher;

	public SearchContainer(Context context) {
		super(context);
		init(context);
	}

	public SearchContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The cast requires the view to be inflated inside the Launcher activity; any other
		// context throws ClassCastException.
		mLauncher = (Launcher) context;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle, as built by onSaveInstanceState, is unpacked; any other state goes
		// straight to the superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			mIsActive = bundle.getBoolean(INSTANCE_STATE_BAR_ACTIVE);

			boolean lastQuerySuccessful = bundle
					.getBoolean(INSTANCE_STATE_LAST_QUERY_SUCCESSFUL);
			ArrayList<SearchResult> lastResults = bundle
					.getParcelableArrayList(INSTANCE_STATE_LAST_RESULTS);

			// Uses mInputField, so this relies on onFinishInflate having run before restoration.
			SearchAdapter adapter = (SearchAdapter) mInputField.getAdapter();
			adapter.restoreSavedResults(lastQuerySuccessful, lastResults);

			super.onRestoreInstanceState(bundle
					.getParcelable(INSTANCE_STATE_PARCEL));

			// Snaps the bar to the restored position without animating, because the animator is
			// not replayed on restore.
			resetLayoutOnActiveState();
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SearchAdapter adapter = (SearchAdapter) mInputField.getAdapter();

		// Cancel a KoboStore query if it's running
		adapter.cancelKoboStoreQuery();

		// The parent's own state is nested under its key so the superclass receives exactly its
		// own parcel on restore.
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(INSTANCE_STATE_PARCEL, superState);
		bundle.putBoolean(INSTANCE_STATE_BAR_ACTIVE, mIsActive);
		bundle.putBoolean(INSTANCE_STATE_LAST_QUERY_SUCCESSFUL,
				adapter.isLastQuerySuccessful());
		bundle.putParcelableArrayList(INSTANCE_STATE_LAST_RESULTS,
				adapter.getCurrentSearchResults());
		return bundle;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Get references
		mSearchBar = findViewById(R.id.search_bar);
		mInputField = (SearchInput) findViewById(R.id.search_input_field);
		mHideArrow = findViewById(R.id.search_hide_arrow);
		mClearButton = (ImageView) findViewById(R.id.search_input_clear_button);
		mBackgroundOverlay = findViewById(R.id.search_background_overlay);

		// The hidden bar sits this many pixels above its laid-out position, and the animator moves
		// it back to zero.
		mBarHeight = mLauncher.getResources().getDimensionPixelSize(
				R.dimen.search_bar_height);

		// Initialize
		setupAnimation();

		// Let the bar and the overlay consume clicks so they can't go through
		mSearchBar.setClickable(true);
		mBackgroundOverlay.setClickable(true);

		// Handling clicks
		mHideArrow.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		mInputField.setOnClickListener(this);

		mInputField.setSearchBarListener(this);
		// Focus gain shows the overlay and keyboard; focus loss hides both, closes the dropdown
		// and applies the current text as a collection filter.
		mInputField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mBackgroundOverlay.setVisibility(View.VISIBLE);
					mInputField.showKeyboard();

					// Only filter and show the dropdown once attached to a window
					if (mInputField.getWindowToken() != null) {
						// Calls performFiltering directly, so the dropdown is refreshed even when
						// the field is empty.
						mInputField.forceFilter();
						mInputField.showDropDown();
					}
				} else {
					mBackgroundOverlay.setVisibility(View.GONE);
					mInputField.hideKeyboard();
					mInputField.dismissDropDown();

					// Show filtered collection immediately once search input
					// is lost
					SearchContainer.this.filterBooksCollectionIfActive();
				}
			}
		});

		// On the search key, an empty local result set sends the query to the store and clears the
		// field, otherwise a MY_BOOKS entry that refills the field is recorded; either way focus
		// is dropped and the filter applied.
		mInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SearchAdapter adapter = getSearchAdapter();
					String searchKey = adapter.getSearchKey();

					// With a null key nothing is recorded, but focus is still cleared and the
					// collection filtered.
					if (searchKey != null) {
						SearchResult result;
						if (!adapter.hasLocalSearchResults()) {
							// No local results, go directly to the Kobo Store
							result = new SearchResult(
									SearchResult.Category.KOBO_STORE, searchKey,
									searchKey);
							mLauncher.startInternalTaskActivity(result
									.getIntent());
							AnalyticsHelper
									.onSearchStoreAccessed(mLauncher);

							// Clear since the search is for the Kobo store
							mInputField.setText("");
						} else {
							// Search will ultimately load in the filtered
							// collection
							result = new SearchResult(
									SearchResult.Category.MY_BOOKS, searchKey,
									null);

							// Set this result to replace the text field when it
							// is added to recent search
							result.setReplaceSearchInput(true);
						}

						// Add the result to recent searches
						mInputField.saveNewRecentSearch(mLauncher, result);
					}

					// Dismiss the keyboard
					mInputField.clearFocus();

					// Show the collection filtered by the query
					SearchContainer.this.filterBooksCollectionIfActive();
				}

				// Every editor action is consumed, not only the search action.
				return true;
			}

		});

		// Clear button
		mClearButton.setEnabled(false);

		// Keeps the clear button enabled exactly while the field holds text: typing "a" enables
		// it, deleting it disables it again.
		mInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					mClearButton.setEnabled(true);
				} else {
					mClearButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Do nothing
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The dropdown's maximum height depends on this view's measured size, so it is recomputed
		// after every measure pass.
		refreshDropdownHeight();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mHideArrow)) {
			hideSearchBar();

		} else if (v.equals(mClearButton)) {
			// Emptying the text also disables the clear button through the text watcher.
			mInputField.setText("");

			// Clear the filter
			unfilterBooksCollection();
		} else if (v.equals(mInputField)) {
			mInputField.showDropDown();
		}
	}

	/**
	 * Runs the filter the adapter flagged as pending, then clears the flag so it runs only once
	 * after the wall's items are bound.
	 */
	public void onTapestryItemsBound() {
		SearchAdapter adapter = (SearchAdapter) mInputField.getAdapter();
		if (adapter.isInitQueryRequired()) {
			adapter.clearInitQuery();
			mInputField.forceFilter();
		}
	}

	/**
	 * Places the bar at its final position for the current state without animation: active gives
	 * translationY 0, inactive gives minus the bar height, for example -56 for a 56-pixel bar. The
	 * overlay shows only when active and the field is focused.
	 */
	private void resetLayoutOnActiveState() {
		if (mIsActive) {
			mSearchBar.setTranslationY(0);

			if (mInputField.hasFocus()) {
				mBackgroundOverlay.setVisibility(View.VISIBLE);
			} else {
				mBackgroundOverlay.setVisibility(View.GONE);
			}
		} else {
			mSearchBar.setTranslationY(-mBarHeight);
			mBackgroundOverlay.setVisibility(View.GONE);
		}
	}

	private void setupAnimation() {
		resetLayoutOnActiveState();

		// One animator serves both directions: start() runs from hidden to shown and reverse()
		// runs back, with the end listener swapped per direction.
		mBarVisibilityAnimation = LauncherAnimUtils.ofFloat(mSearchBar,
				"translationY", -mBarHeight, 0);
		mBarVisibilityAnimation.setDuration(AnimationConstants.SEARCH_BAR_TRANSLATION_DURATION);
		mBarVisibilityAnimation.setInterpolator(new AccelerateInterpolator());

		// Requesting focus after the slide-in triggers the focus listener, which shows the
		// keyboard and the overlay.
		mShowBarAnimationListener = new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				mInputField.requestFocus();
			}
		};

		// Clearing and unfiltering after the slide-out restores the full collection once the bar
		// is out of view.
		mHideBarAnimationListener = new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				mInputField.setText("");

				// Clear the filter
				unfilterBooksCollection();
			}
		};
	}

	@Override
	public void showSearchBar() {
		if (!mIsActive) {
			mIsActive = true;

			// The opposite listener is removed first, otherwise both end listeners would fire on
			// the shared animator.
			mBarVisibilityAnimation.removeListener(mHideBarAnimationListener);
			mBarVisibilityAnimation.addListener(mShowBarAnimationListener);
			mBarVisibilityAnimation.start();
		}
	}

	@Override
	public void hideSearchBar() {
		if (mIsActive) {
			mIsActive = false;

			mBarVisibilityAnimation.removeListener(mShowBarAnimationListener);
			mBarVisibilityAnimation.addListener(mHideBarAnimationListener);
			mBarVisibilityAnimation.reverse();

			// mIsActive is already false here, so the focus listener this triggers hides the
			// keyboard and dropdown but its filter call does nothing.
			mInputField.clearFocus();
		}
	}

	/**
	 * Back is handled in priority order: an open dropdown is dismissed, also clearing any text and
	 * the filter; otherwise an active bar is hidden; otherwise false is returned so the caller
	 * handles it.
	 */
	public boolean handleBackPressed() {
		boolean handled = true;

		// Dismiss drop down first
		if (mInputField.isPopupShowing()) {
			// Clear the text and dismiss popup dropdown at the same time
			if (!TextUtils.isEmpty(mInputField.getText())) {
				mInputField.setText("");
				unfilterBooksCollection();
			}
			mInputField.dismissDropDown();
		}
		// Hide the search bar if it's active
		else if (mIsActive) {
			hideSearchBar();
		} else {
			handled = false;
		}

		return handled;
	}

	/*
	 * Search Functionality
	 */
	@SuppressLint("DefaultLocale")
	public void filterBooksCollectionIfActive() {
		// Filtering happens only while the bar is active, so a hide in progress does not re-filter
		// the collection.
		if (mIsActive) {
			// Surrounding whitespace is trimmed, so "  dune " is matched as "dune".
			String searchKey = mInputField.getText().toString().trim();

			// Mark the books that don't match the search key as filtered
			ClusterAdapter clusterAdapter = mLauncher.getWall()
					.getClusterLayout().getAdapter();
			ArrayList<BookInfo> books = clusterAdapter.getBookList();

			for (BookInfo book : books) {
				// Keeps the book collection display in sync with the search
				// results by matching the key
				if (searchKey == null || book.matchSearchKey(searchKey)) {
					book.isFiltered = false;
				} else {
					book.isFiltered = true;
				}
			}

			// Re-sorts and lays out the collection after the isFiltered flags change.
			BookSortingHelper.sortAndLayoutBookCollection(mLauncher);
			// Deselect all items to reset before/after status of each item
			mLauncher.getMultiSelectManager().deselectAllItems();
		}
	}

	/**
	 * Called after the text has been cleared, to lay the collection out again through the
	 * filtering helper.
	 */
	private void unfilterBooksCollection() {
		BookFilteringHelper.filterAndLayoutBookCollection(mLauncher);
	}

	/*
	 * Getters
	 */
	private SearchAdapter getSearchAdapter() {
		return (SearchAdapter) mInputField.getAdapter();
	}

	public SearchInput getInputField() {
		return mInputField;
	}

	/**
	 * With more than one row the dropdown fills the container below the bar, for example 1024
	 * minus an 80-pixel bar gives 944; with one row or none it is capped at the fixed first-time
	 * row height.
	 */
	public void refreshDropdownHeight() {
		int maxHeight;
		if (mInputField.getAdapter().getCount() > 1) {
			// Make it as tall as it can be within the search container
			maxHeight = getMeasuredHeight() - mSearchBar.getMeasuredHeight();
		} else {
			// Don't make it a full sized in the info tip people see at the
			// beginning
			maxHeight = getResources().getDimensionPixelSize(
					R.dimen.search_result_row_fte_height);
		}

		mInputField.setDropDownHeight(maxHeight);
	}

}
