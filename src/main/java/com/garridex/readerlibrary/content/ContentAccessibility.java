/*
 * How much of a title the user may read: all of it (bought or free), a preview sample, or nothing.
 */
package com.garridex.readerlibrary.content;

public enum ContentAccessibility {
    FULL,
    PREVIEW,
    NONE
}
