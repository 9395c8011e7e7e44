/*
 * Holds one row of the search result list: its category, display title, query data and a set of
 * display flags that drive how the row is drawn and whether it reacts to taps. Headings and the
 * shared help-text and recent-search rows are built by the static factories, which set the flags
 * the plain constructor leaves false. getIntent turns MY_BOOKS and KOBO_STORE rows into launch
 * intents. Rows cross process or state boundaries as a Parcel, so writeToParcel and the private
 * Parcel constructor must keep the same field order.
 */
package com.garridex.launcher.search;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.garridex.launcher.R;
import com.garridex.readerlibrary.external.IntentContract;

public class SearchResult implements Parcelable {

    /**
     * getIntent only builds intents for MY_BOOKS and KOBO_STORE; RECENT_SEARCH is what
     * isRecentSearchResult tests for.
     */
    public enum Category {
        FTE,
        MY_BOOKS,
        KOBO_STORE,
        RECENT_SEARCH
    }

    /**
     * Headings carry no query data and are marked non-clickable and unhighlighted, so a heading in
     * MY_BOOKS yields no intent and a RECENT_SEARCH heading yields none at all.
     */
    public static SearchResult createHeading(Category category, String title) {
        SearchResult heading = new SearchResult(category, title, null);
        heading.mIsHeading = true;
        heading.mIsNotClickable = true;
        heading.mNoHighlight = true;
        return heading;
    }

    /**
     * One instance is shared by every caller, so a flag changed through a setter on it is seen
     * everywhere it is shown.
     */
    private static SearchResult SEARCH_INPUT_FTE;
    public static SearchResult getSearchInputFTE(Context context) {
        // The string is read on every call, so after a locale change the cached row picks up the
        // new text instead of keeping the first one.
        String text = context.getString(R.string.search_result_fte_row);
        if (SEARCH_INPUT_FTE == null) {
            // First time returned.
            SEARCH_INPUT_FTE = new SearchResult(Category.FTE, text, null);
            SEARCH_INPUT_FTE.mIsNotClickable = true;
            SEARCH_INPUT_FTE.mIsHelpText = true;
            SEARCH_INPUT_FTE.mNoHighlight = true;
        }
        else {
            // Because equals compares titles, updating the title here also changes how the shared
            // row compares to others already held in lists.
            SEARCH_INPUT_FTE.mTitle = text;
        }
        return SEARCH_INPUT_FTE;
    }

    private static SearchResult SEARCH_RECENT_HEADER;
    public static SearchResult getRecentSearchHeader(Context context) {
        String text = context.getString(R.string.search_result_recent_history);
        if (SEARCH_RECENT_HEADER == null) {
            // First time returned.
            SEARCH_RECENT_HEADER = createHeading(Category.RECENT_SEARCH, text);
        }
        else {
            SEARCH_RECENT_HEADER.mTitle = text;
        }
        return SEARCH_RECENT_HEADER;
    }

    /**
     * Category, title and query data are the only fields equals looks at; the boolean flags below
     * default to false and are set only by the factories or setters.
     */
    private Category mCategory;
    private String mTitle;
    private String mQueryData;
    private boolean mIsHeading;
    private boolean mIsHelpText;
    private boolean mIsNotClickable;
    private boolean mUseKoboStoreIcon;
    private boolean mNoHighlight;
    private boolean mOnlyHighlightExactQuotedKey;
    private boolean mReplaceSearchInput;

    public SearchResult(Category category, String title, String queryData) {
        super();
        mCategory = category;
        mTitle = title;
        mQueryData = queryData;
    }

    /**
     * Rows match on title, category and query data alone, so a heading and a plain row with the
     * same title, category and null data are equal despite different flags.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchResult) {
            SearchResult result = (SearchResult) o;
            return compare(mTitle, result.mTitle)
                    && compare(mCategory, result.mCategory)
                    && compare(mQueryData, result.mQueryData);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = mTitle != null ? mTitle.hashCode() : 0;
        hash = 31 * hash + (mCategory != null ? mCategory.hashCode() : 0);
        hash = 31 * hash + (mQueryData != null ? mQueryData.hashCode() : 0);
        return hash;
    }

    /**
     * Null-tolerant equality: both null gives true; with a null a and a non-null b, b.equals(null)
     * gives false for String and enum values.
     */
    private boolean compare(Object a, Object b) {
        return a != null ? a.equals(b) : b != null ? b.equals(a) : true;
    }

    public Category getCategory() {
        return mCategory;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getQueryData() {
        return mQueryData;
    }

    public boolean isHeading() {
        return mIsHeading;
    }

    public boolean isHelpText() {
        return mIsHelpText;
    }

    public boolean isNotClickable() {
        return mIsNotClickable;
    }

    public boolean useKoboStoreIcon() {
        return mUseKoboStoreIcon;
    }

    public boolean isNoHighlight() {
        return mNoHighlight;
    }

    public boolean shouldOnlyHighlightExactQuotedKey() {
        return mOnlyHighlightExactQuotedKey;
    }

    public boolean shouldReplaceSearchInput() {
        return mReplaceSearchInput;
    }

    public boolean isRecentSearchResult() {
        return mCategory == Category.RECENT_SEARCH;
    }

    public void setCategory(Category category) {
        this.mCategory = category;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setQueryData(String queryData) {
        this.mQueryData = queryData;
    }

    public void setIsHelpText(boolean isHelpText) {
        this.mIsHelpText = isHelpText;
    }

    public void setIsNotClickable(boolean isNotClickable) {
        this.mIsNotClickable = isNotClickable;
    }

    public void setUseKoboStoreIcon(boolean useKoboStoreIcon) {
        this.mUseKoboStoreIcon = useKoboStoreIcon;
    }

    public void setNoHighlight(boolean noHighlight) {
        this.mNoHighlight = noHighlight;
    }

    public void setOnlyHighlightExactQuotedKey(boolean onlyHighlightExactQuotedKey) {
        this.mOnlyHighlightExactQuotedKey = onlyHighlightExactQuotedKey;
    }

    public void setReplaceSearchInput(boolean replaceSearchInput) {
        this.mReplaceSearchInput = replaceSearchInput;
    }

    /**
     * Returns null for FTE and RECENT_SEARCH rows and for MY_BOOKS rows without query data;
     * KOBO_STORE always passes its query data, even when null.
     */
    public Intent getIntent() {
        Intent intent = null;
        switch (mCategory) {
            case MY_BOOKS:
                if (mQueryData != null) {
                    intent = IntentContract.createLaunchReadIntent(mQueryData);
                }
                break;
            case KOBO_STORE:
                intent = IntentContract.createSearchResultsIntent(mQueryData);
                break;
        }

        return intent;
    }

    // Parcelable:

    private SearchResult(Parcel in) {
        // The flags are read by index in the exact order writeToParcel packs them, so adding or
        // moving a flag means changing both arrays together.
        boolean[] result_flags = in.createBooleanArray();
        mIsHeading = result_flags[0];
        mIsHelpText = result_flags[1];
        mIsNotClickable = result_flags[2];
        mUseKoboStoreIcon = result_flags[3];
        mNoHighlight = result_flags[4];
        mOnlyHighlightExactQuotedKey = result_flags[5];
        mReplaceSearchInput = result_flags[6];
        // Category, title and query data follow the flag array in the same order they were
        // written.
        mCategory = (Category)in.readSerializable();
        mTitle = in.readString();
        mQueryData = in.readString();
    }

    public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Index order here is the contract read back by the Parcel constructor: 0 heading, 1 help
        // text, 2 not clickable, 3 store icon, 4 no highlight, 5 exact quoted key, 6 replace
        // search input.
        boolean[] result_flags = new boolean[]{
                mIsHeading,
                mIsHelpText,
                mIsNotClickable,
                mUseKoboStoreIcon,
                mNoHighlight,
                mOnlyHighlightExactQuotedKey,
                mReplaceSearchInput};
        dest.writeBooleanArray(result_flags);
        dest.writeSerializable(mCategory);
        dest.writeString(mTitle);
        dest.writeString(mQueryData);
    }
}
