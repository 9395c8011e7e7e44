/*
 * The reader's book lists that the launcher mirrors into its built-in tapestries.
 */
package com.garridex.readerlibrary.content;

public enum BookListType {
    BOOKS,
    PREVIEWS,
    FINISHED,
    MAGAZINES,
    STACKS
}
