/*
 * String helpers for search input.
 */
package com.garridex.util;

public class StringUtils {

    /**
     * Removes leading and trailing whitespace, e.g. "  dune " gives "dune"; null stays null.
     */
    public static String strip(String value) {
        if (value == null) {
            return null;
        }
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }
}
