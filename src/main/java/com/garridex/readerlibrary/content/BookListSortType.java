/*
 * Orders in which the reader can page out a book list.
 */
package com.garridex.readerlibrary.content;

public enum BookListSortType {
    /** Most recently read first. */
    BY_RECENTLY_READ
}
