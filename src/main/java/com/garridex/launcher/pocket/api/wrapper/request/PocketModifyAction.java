/*
 * Describes one change for one item: which action, as one of the constants, and the item id; time
 * stays null unless a caller sets it.
 */
package com.garridex.launcher.pocket.api.wrapper.request;

public class PocketModifyAction
{
    public static final String FAVORITE_ACTION = "favorite";
    public static final String UNFAVORITE_ACTION = "unfavorite";
    public static final String DELETE_ACTION = "delete";
    public static final String ARCHIVE_ACTION = "archive";
    public static final String READD_ACTION = "readd";

    public String action;
    public String item_id;
    public String time;

    public PocketModifyAction (String action, String itemId)
    {
        this.action = action;
        this.item_id = itemId;
    }
}
