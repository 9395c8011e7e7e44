/*
 * Facts about the launcher's stored content that do not need a query: the root tapestry (the
 * wall holding every top level tapestry) has a fixed guid.
 */
package com.garridex.providers;

public class LiveContentRepository {

    private static final String ROOT_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000000";

    public static boolean isRootTapestry(String guid) {
        return ROOT_TAPESTRY_GUID.equals(guid);
    }
}
