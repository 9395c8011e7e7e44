/*
 * Asks the reader for store search suggestions matching what the user has typed.
 */
package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LookupContentResolver {
    private final ContentResolver mResolver;

    public LookupContentResolver(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * @return at most maxResults suggestions, best first; none for an empty key
     */
    public List<String> getSearchSuggestions(String searchKey, int maxResults) {
        List<String> suggestions = new ArrayList<String>();
        // A null or empty key, or a maxResults of zero or less, returns the empty list without
        // querying the provider.
        if (TextUtils.isEmpty(searchKey) || maxResults <= 0) {
            return suggestions;
        }
        // The limit is sent to the provider, and the loop below also stops at maxResults, so the
        // cap holds even if more rows come back.
        Uri uri = ReaderContract.SUGGESTIONS.buildUpon()
                .appendQueryParameter("q", searchKey)
                .appendQueryParameter("limit", String.valueOf(maxResults))
                .build();
        // Only the suggestion column is projected, which is why each row is read at index 0.
        Cursor c = mResolver.query(uri, new String[]{"suggestion"}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext() && suggestions.size() < maxResults) {
                    suggestions.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return suggestions;
    }
}
