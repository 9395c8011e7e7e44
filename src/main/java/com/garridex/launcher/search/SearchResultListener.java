/*
 * Callback with no arguments, so listeners must re-read current results themselves.
 */
package com.garridex.launcher.search;

public interface SearchResultListener {
    void onSearchResultChanged();
}
