package com.garridex.launcher.search;

/**
 * Interface to notify the receiver when the search bar is
 * hidden or shown.
 * 
 */
public interface SearchBarListener {
    /**
     * Notify the receiver that the search bar is being shown.
     */
    void showSearchBar();

    /**
     * Notify the receiver that the search bar is being hidden.
     */
    void hideSearchBar();
}
