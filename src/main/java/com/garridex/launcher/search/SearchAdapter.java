/*
 * Adapter for the search dropdown whose rows come from mResults rather than the list held by the
 * ArrayAdapter superclass. The Filter from getFilter normalises the key first. It then restores a
 * saved list, defers the query, or builds local matches, recent searches or a first-time entry.
 * publishResults swaps in the new list and, for a non-empty key, starts GetKoboStoreResultsTask,
 * whose results are appended when it finishes. getView inflates header or row layouts and colours
 * key words in titles. Clicking a recent-search icon removes that entry. mLastQueryWasSuccessful
 * and mSavedResults carry state across hiding and restoring the dropdown.
 */
package com.garridex.launcher.search;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom ArrayAdapter class to keep track of searchResult ArrayList and a 
 * reference to the Filter class which performs the filtering of search results
 * and searchKey resolution.
 * 
 */
public class SearchAdapter extends ArrayAdapter<SearchResult> implements View.OnTouchListener, View.OnClickListener {
    private final static String TAG = SearchAdapter.class.getSimpleName();

    /**
     * Two view types keep recycled header views away from rows; header holders never get a
     * resultIcon.
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    /**
     * Keys shorter than this after stripping count as no key, so with 1 only empty or
     * whitespace-only input becomes null.
     */
    private static final int MIN_QUERY_KEY_LENGTH = 1;

    /**
     * The store lookup started by the latest publish; each new publish cancels it first if it has
     * not finished.
     */
    private GetKoboStoreResultsTask mCurrentKoboStoreTask;
    private Launcher mLauncher;
    /**
     * Set false when a local query starts, and set true when store results arrive or recent
     * searches are shown. It can also be set from outside through restoreSavedResults.
     */
    private boolean mLastQueryWasSuccessful;
    private String mSearchKey;

    /** Handles our searching BG task for us */
    private SearchProvider mSearchProvider;

    /** Does our search result set. */
    private List<SearchResult> mResults = new ArrayList<SearchResult>();

    /**
     * Displayed from last to first, so the newest entry must be at the end of this list.
     */
    private List<SearchResult> mRecentResults;
    private SearchResultListener mRecentResultsChangeListener;

    // this is a temporary buffer for search results that are saved
    // while the drop down is hidden.  This will get cleared during
    // the next call to getFilter().performFiltering()
    private List<SearchResult> mSavedResults;

    private int mKeywordHighlightColor;

    /**
     * Set when filtering could not run a query; read by isInitQueryRequired and cleared by
     * clearInitQuery.
     */
    private boolean mPostQueryAfterInitialize;

    public SearchAdapter(Launcher launcher, int resource, int textViewResourceId) {
        super(launcher, resource, textViewResourceId);
        mLauncher = launcher;
        mSearchProvider = new SearchProvider(launcher);
        mKeywordHighlightColor = mLauncher.getResources().getColor(R.color.search_result_blue_highlight_color);
    }

    /**
     * Returns a reference to the current ArrayList of filtered SearchResult objects.
     * 
     * @return ArrayList of SearchResult
     */
    public ArrayList<SearchResult> getCurrentSearchResults() {
        // The cast holds because every value assigned to mResults in this class is an ArrayList.
        // The live list is returned, so changes made by callers show up in the dropdown.
        return (ArrayList<SearchResult>)mResults;
    }

    @Override
    public int getCount() {
        // Count, items, view types and enabled state all index into mResults.
        return mResults.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeading() ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * {@inheritDoc}
     * 
     * @param position Position of the item whose view we want.
     * @param convertView View to recycle, if not null.
     * @param parent ViewGroup containing the returned View. 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResult result = getItem(position);
        int type = getItemViewType(position);

        SearchResultViewHolder holder = null;
        Resources resources = mLauncher.getResources();

        // A new view gets a holder stored as its tag. Only row layouts look up the icon and
        // register this adapter as its click listener; onClick then acts on the icon's tag.
        if (convertView == null) {
            holder = new SearchResultViewHolder();

            LayoutInflater layoutInflater = ((LayoutInflater)mLauncher.getSystemService("layout_inflater"));
            if (type == VIEW_TYPE_HEADER) {
                convertView = layoutInflater.inflate(R.layout.search_result_header, parent, false);
            } else {

                convertView = layoutInflater.inflate(R.layout.search_result_row, parent, false);

                // We must make the icon clickable to get an onClick action for the entire icon.
                holder.resultIcon = (ImageView)convertView.findViewById(R.id.search_result_icon_right);
                holder.resultIcon.setOnClickListener(this);
            }
            holder.resultTitle = (TextView)convertView.findViewById(R.id.search_result_string);
            convertView.setTag(holder);

            // Every row and header hides the keyboard on touch through onTouch, which returns
            // false so clicks still work.
            convertView.setOnTouchListener(this);
        } else {
            holder = (SearchResultViewHolder)convertView.getTag();
        } 

        // Just in case this row view was hidden or other settings
        // before, ensure things are in default state.
        if (result.isHelpText()) {
            holder.resultTitle.setTextColor(resources.getColor(R.color.search_result_help_text_color));
        } else {
            holder.resultTitle.setTextColor(resources.getColor(R.color.search_result_default_text_color));
        }

        // Highlighting requires setting the text to SpannableStringBuilder.
        // So in rows, where search keywords should not be highlighted,
        // simply set the normal String.
        if (result.isNoHighlight()) {
            holder.resultTitle.setText(result.getTitle());
        } else {
            // Highlighting uses mSearchKey as it is when the row is bound.
            holder.resultTitle.setText(getStringWithKeywordsHighlighted(result.getTitle(),
                    result.shouldOnlyHighlightExactQuotedKey()));
        }

        // The icon setup runs only for rows, because header holders have no resultIcon.
        if (type == VIEW_TYPE_ROW) {
            // Make sure the icon is reset to something reasonable, since the view may be recycled.
            holder.resultIcon.setTag(null);
            // Same with background colour
            convertView.setBackgroundResource(android.R.color.transparent);
            // Clickability is restored on every bind, since the current-term branch below turns it
            // off and the view may be reused.
            holder.resultIcon.setClickable(true);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.resultTitle.getLayoutParams();
            if (result.isRecentSearchResult()) {
                holder.resultIcon.setImageResource(R.drawable.clear_recent_search);
                // Only recent-search rows tag their icon with the result; every other row leaves
                // the tag null, so onClick ignores clicks on those icons.
                holder.resultIcon.setTag(result);
                params.rightMargin = resources.getDimensionPixelSize(R.dimen.search_result_row_spacing_right);
            } else if (result.useKoboStoreIcon()) {

                // This row is for doing a lookup of the search term at the kobo store.
                holder.resultIcon.setImageResource(R.drawable.interactive_books_jit_store_home_icon);
                params.rightMargin = resources.getDimensionPixelSize(R.dimen.search_result_row_spacing_right);
            } else if (result.getCategory() == SearchResult.Category.MY_BOOKS && result.getQueryData() == null) {
                // Highlight this row as representing the current search term being typed.

                holder.resultIcon.setImageResource(R.drawable.search_term);
                holder.resultIcon.setClickable(false);
                convertView.setBackgroundResource(R.color.search_current_search_background);
                params.rightMargin = resources.getDimensionPixelSize(R.dimen.search_result_row_spacing_right);
            } else {
                holder.resultIcon.setImageDrawable(null);
                // Rows without an icon take their right margin from the left-spacing dimension.
                // The margin is written into the title's layout params directly.
                params.rightMargin = resources.getDimensionPixelSize(R.dimen.search_result_row_spacing_left);
            }

        } else {
            // Header titles lose any compound drawables.
            holder.resultTitle.setCompoundDrawables(null, null, null, null);
        }

        // Both branches set the height, because a recycled FTE view would otherwise keep its fixed
        // height.
        if (result.getCategory() == SearchResult.Category.FTE) {
            // The FTE row has a fixed height.
            convertView.getLayoutParams().height = resources.getDimensionPixelSize(R.dimen.search_result_row_fte_height);
        } else {
            convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return convertView;
    }

    /**
     * {@inheritDoc}
     * Filter to filter the partial SearchKey and return SearchResult ArrayList.
     */
    public Filter getFilter() {
        // A new Filter is built on each call; all state it uses lives in this adapter's fields. On
        // Android, performFiltering runs on a worker thread and publishResults runs on the UI
        // thread.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence searchKey) {
                FilterResults filterResults = new FilterResults();

                List<SearchResult> results = new ArrayList<SearchResult>();

                // The normalised key is stored in mSearchKey, which publishResults and
                // highlighting read later.
                setSearchKey(searchKey);

                // if results have been saved, we don't need to query for new ones; they
                // are restored directly.
                if (mSavedResults != null) {
                    // A saved list from a successful query is placed straight into mResults, while
                    // the returned results stay empty. publishResults therefore sees count 0,
                    // starts no store lookup, and only refreshes the list.
                    if (mLastQueryWasSuccessful) {
                        mResults = mSavedResults;
                    } else {
                        // if the query was unsuccessful, we can't just restore the results.  We'll
                        // set a flag to retrigger the query once the Tapestry is done setting up.
                        mPostQueryAfterInitialize = true;
                        Log.d(TAG, "Saved search results are from failed query.. postponing "
                                + "new query after tapestry initialization.");
                    }
                    // Saved results are used once; the next filter pass queries normally.
                    mSavedResults = null;

                } else if (!mSearchProvider.isLocalSearchPossible()) {
                    // Storage not ready; need to init Tapestry and try
                    // again later.
                    mPostQueryAfterInitialize = true;
                    // A deferred query also returns no results, so the list on screen stays as it
                    // was.
                    Log.d(TAG, "Search provider not ready for use.. postponing query until after tapestry "
                          + "initialization.");

                } else {
                    // Success is cleared here and only set again when the store task finishes or
                    // recent searches are published.
                    mLastQueryWasSuccessful = false;

                    // If there's a search key given, first append results from
                    // local search.
                    // The kobo store results are fetched afterwards by
                    // GetKoboStoreResultsTask.
                    if (mSearchKey != null) {
                        // With a key, only local results are returned now: always a heading, then
                        // the matches or, with none, a help row, so the store lookup still starts.
                        results.addAll(mSearchProvider.getLocalResults(mSearchKey));
                    }
                    // no search term, display recent searches
                    else if (mRecentResults != null && mRecentResults.size() > 0) {
                        // add our header
                        results.add(SearchResult.getRecentSearchHeader(mLauncher));
                        // add in the recent searches (latest should be on top)
                        for (int i = mRecentResults.size() - 1; i >= 0; i--) {
                            results.add(mRecentResults.get(i));
                        }
                    } else {
                        // no search term, no recent searches, display the FTE
                        results.add(SearchResult.getSearchInputFTE(mLauncher));
                    }
                }

                filterResults.values = results;
                filterResults.count = results.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                cancelKoboStoreQuery();

                // Zero results leave mResults unchanged and start no store lookup; this covers a
                // deferred query or a restored list.
                // notifyDataSetChanged still runs either way.
                if (results.count > 0) {
                    if (mSearchKey != null) {
                        // Try to fire off search on server.
                        mCurrentKoboStoreTask = new GetKoboStoreResultsTask();
                        // The task receives the key as it is now, so later edits do not affect
                        // this lookup.
                        mCurrentKoboStoreTask.execute(mSearchKey);
                    } else {
                        // we are showing recent searches if mSearchKey is null,
                        // so no need to search through the next task.
                        mLastQueryWasSuccessful = true;
                    }
                    // replace the current search results with the latest ones
                    // from the filtering process.  This will exclude the kobo
                    // store hints initially and add them back in once the AsyncTask
                    // returns the results for them.
                    mResults = (ArrayList<SearchResult>)results.values;
                }

                notifyDataSetChanged();
            }
        };
        return filter;
    }

    /**
     * Returns true if the result at this index is one that can be clicked.
     * 
     * @return true if the result at this index is one that can be clicked
     */
    @Override
    public boolean isEnabled(int position) {
        return !mResults.get(position).isNotClickable();
    }

    private void setSearchKey(CharSequence searchKey) {
        // Reset to null
        mSearchKey = null;
        if (searchKey != null) {
            // For example, "  dune " becomes "dune", while "   " strips to an empty string, which
            // is shorter than MIN_QUERY_KEY_LENGTH and leaves mSearchKey null.
            String work = StringUtils.strip(searchKey.toString());
            if (work.length() >= MIN_QUERY_KEY_LENGTH) {
                mSearchKey = work;
            }
        }
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    /**
     * Set the items for the recent searches header.  Note that all of the search results sent in are
     * expected to be recent search results.
     * 
     * @param recentResults search results to display as the recent searches
     * @param recentResultChangelistener callback object to notify if one of the results is removed
     */
    public void setRecentResults(ArrayList<SearchResult> recentResults, SearchResultListener recentResultChangelistener) {
        // The same list object is kept, so removals in onClick also change the caller's list.
        mRecentResults = recentResults;
        mRecentResultsChangeListener = recentResultChangelistener;
    }

    /**
    * Returns a {@link SpannableStringBuilder} version of {@code string}
    * with any portion of the string that matches the current search key
    * (mSearchKey) highlighted in the colour for search results.
    * 
    * @param string String to highlight with search key
    * @param onlyHighlightExactQuotedKey if true will highlight the whole
    * search key instead of breaking up individual phrases within
    * 
    * @return SpannableStringBuilder for the given String with certain
    * portions of it highlighted with a special colour 
    */
    @SuppressLint("DefaultLocale")
    private SpannableStringBuilder getStringWithKeywordsHighlighted(String string, boolean onlyHighlightExactQuotedKey) {

        String[] searchKeywords;
        int quoteOffset = 0;

        SpannableStringBuilder builder = new SpannableStringBuilder(string);

        //Make sure there is a search key
        if (mSearchKey != null) {

            // Search term is in quotes meaning exact phrase so just
            // look for the entire thing.
            if (onlyHighlightExactQuotedKey) {
                searchKeywords = new String[1];
                // With a quoted key, the quoted phrase is searched as a whole and quoteOffset
                // keeps the quotes out of the span. For example, key dune in title about "dune"
                // matches at index 6 with length 6, giving a span from 7 to 11 that covers only
                // dune.
                searchKeywords[0] = "\"" + mSearchKey + "\"";
                quoteOffset = 1;
            } else {
                // Break up the search key into individual keywords
                // (delineated by whitespace).
                String searchString = mSearchKey.toLowerCase();
                // Splitting on single whitespace characters turns "war  peace" into "war", "" and
                // "peace"; the empty piece is skipped below.
                searchKeywords = searchString.split("\\s");
            }

            // find and highlight all parts that match each of the search keywords.
            // Note that this may cause some common words like 'and' and 'or', which
            // just happen to contain sub words like "an" that are included in the
            // search result will end up being highlighted as well.
            String compareString = string.toLowerCase();
            for (String keyword : searchKeywords) {
                // empty keywords (from consecutive whitespace) would never advance the search
                if (keyword.length() == 0) {
                    continue;
                }
                int index = compareString.indexOf(keyword, 0);
                // this means that the keyword was not found within
                // the string
                while (index != -1) {

                    ForegroundColorSpan keywordSpan = new ForegroundColorSpan(mKeywordHighlightColor);
                    // The quote offset keeps the surrounding quotes out of the highlight.
                    builder.setSpan(keywordSpan, index + quoteOffset, index + keyword.length() - quoteOffset, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // skip to just beyond the word we found for the the
                    // next search (if any)
                    index = compareString.indexOf(keyword, index + keyword.length());
                }
            }

        }

        return builder;
    }

    /**
     * Checks if the last local search had results.
     * 
     * @return true if the last local search had results
     */
    public boolean hasLocalSearchResults() {
        return mSearchProvider.lastLocalSearchHadResults();
    }

    /**
     * Hide soft keyboard on simple onTouch events.
     * 
     * @return false always, since we want the click 
     * functionality of the view. Returning true
     * would consume the event and not trigger the
     * onClick()
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event on a row hides the soft keyboard.
        mLauncher.getSearchContainer().getInputField().hideKeyboard();
        return false;
    }

    /**
     * {@inheritDoc}.  
     */
    @Override
    public void onClick(View view) {
        // Only recent-search icons carry a SearchResult tag; a null tag means the click is
        // ignored.
        SearchResult result = (SearchResult)view.getTag();
        if (result != null) {
            // remove this item from the results (should be in both lists)
            mResults.remove(result);
            // Precondition: setRecentResults must have supplied a non-null list and listener
            // before a recent row can be clicked, since both are used here without checks.
            mRecentResults.remove(result);

            // if no more recent search items are available, we need to add the FTE back in.
            if (mRecentResults.size() == 0) {
                mResults.clear();
                mResults.add(SearchResult.getSearchInputFTE(mLauncher));
                SearchContainer container = mLauncher.getSearchContainer();
                container.getInputField().showKeyboard();
                container.refreshDropdownHeight();
            }

            mRecentResultsChangeListener.onSearchResultChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * Cancels any in progress kobo store queries.
     */
    public void cancelKoboStoreQuery() {
        // A task that has finished is left alone; one still pending or running is cancelled with
        // interruption.
        if (mCurrentKoboStoreTask != null && (mCurrentKoboStoreTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mCurrentKoboStoreTask.cancel(true);
        }
    }

    /**
     * Restore the search result results.  Rather than attempting to restore a certain
     * state of the drop down so that new results can be saved over old results and some
     * could be restored, we save the complete set so that it is the same as it was when
     * the drop down was hidden.
     * The side effect of this is that the filter will actually be called again.
     * 
     * @param lastQueryWasSuccessful flag indicating whether the last query was considered successful
     * @param savedResults saved results to be restored
     * 
     */
    public void restoreSavedResults(boolean lastQueryWasSuccessful, ArrayList<SearchResult> savedResults) {
        // Both values are consumed by the next performFiltering.
        mLastQueryWasSuccessful = lastQueryWasSuccessful;
        mSavedResults = savedResults;
    }

    /**
     * Returns whether the last query was a successfully processed one.
     * 
     * @return true if the last query was successful
     */
    public boolean isLastQuerySuccessful() {
        return mLastQueryWasSuccessful;
    }

    /**
     * Returns whether a new query must be run as a result
     * of not having a set of valid search results, or a filtered set of
     * results.
     * 
     * @return true if a new query should be run
     */
    public boolean isInitQueryRequired() {
        return mPostQueryAfterInitialize;
    }

    /**
     * Reset any init query flags.
     */
    public void clearInitQuery() {
        mPostQueryAfterInitialize = false;
    }

    /**
    * Used for our async task when performing a Kobo Store query.
    * This is started after the local results for a search key
    * have been published.
    */
    public class GetKoboStoreResultsTask extends AsyncTask<String, Void, List<SearchResult>> {
        @Override
        protected List<SearchResult> doInBackground(String... params) {
            String searchKey = params[0];
            // Runs on the AsyncTask worker thread with the key captured in publishResults.
            List<SearchResult> results = mSearchProvider.getKoboStoreResults(searchKey);
            return results;
        }

        @Override
        protected void onPostExecute(List<SearchResult> result) {
            // Runs on the UI thread. Results from a cancelled task are dropped; otherwise store
            // results are appended after the local ones already in mResults and the query is
            // marked successful.
            if (!isCancelled()) {
                mResults.addAll(result);
                // notify success for the kobo store portion
                mLastQueryWasSuccessful = true;
                notifyDataSetChanged();
            }
        }
    }

    private static class SearchResultViewHolder {
        ImageView resultIcon;

        TextView resultTitle;
    }
}
