/*
 * Holds a list reply: status flags, a since value and the items keyed by integer.
 */
package com.garridex.launcher.pocket.api.wrapper.response;

import com.garridex.launcher.pocket.api.wrapper.PocketArticle;

import java.util.Map;

public class PocketArticleListResponse
{
    public int status;
    public int complete;
    public long since;
    public Map<Integer, PocketArticle> list;
}
