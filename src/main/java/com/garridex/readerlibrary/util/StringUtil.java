/*
 * Text helpers for content metadata.
 */
package com.garridex.readerlibrary.util;

import android.text.TextUtils;

public class StringUtil {

    /**
     * Turns a name into its sortable "Last, First Middle" form: "Jane Q. Public" gives
     * "Public, Jane Q.". Null, single words and names that already hold a comma come back as they
     * are (trimmed).
     */
    public static String invertName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        int lastSpace = trimmed.lastIndexOf(' ');
        if (lastSpace < 0 || trimmed.contains(",")) {
            return trimmed;
        }
        String first = trimmed.substring(0, lastSpace).trim();
        String last = trimmed.substring(lastSpace + 1);
        return TextUtils.isEmpty(first) ? last : last + ", " + first;
    }
}
