/*
 * Names of the launcher database: the content URIs of its favorites table, the columns the items
 * read and write, the item types and containers the launcher files use, and the guids of the
 * built-in tapestries with the checks made on them.
 */
package com.android.launcher2;

import android.net.Uri;

import com.garridex.launcher.item.BookInfo;

public class LauncherSettings {

    public static final class Favorites {
        public static final String AUTHORITY = "com.garridex.launcher.settings";
        public static final String TABLE_NAME = "favorites";
        public static final String PARAMETER_NOTIFY = "notify";

        /** Changes made through this URI notify observers of the table. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME
                + "?" + PARAMETER_NOTIFY + "=true");
        /** Changes made through this URI notify no observer. */
        public static final Uri CONTENT_URI_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY
                + "/" + TABLE_NAME + "?" + PARAMETER_NOTIFY + "=false");

        /** The URI of the single row with this guid. */
        public static Uri getContentUri(String guid, boolean notify) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + Uri.encode(guid)
                    + "?" + PARAMETER_NOTIFY + "=" + notify);
        }

        // Columns of the favorites table
        public static final String GUID = "guid";
        public static final String PARENT_GUID = "parent_guid";
        public static final String CONTAINER = "container";
        public static final String ITEM_TYPE = "itemType";
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
        public static final String IMAGE_URI = "imageUri";
        public static final String ICON = "icon";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String POSITION = "position";
        public static final String TOP_ORDER = "topOrder";
        public static final String BOTTOM_ORDER = "bottomOrder";
        public static final String STATUS = "status";
        public static final String MRU_COUNTER = "mruCounter";
        public static final String APPWIDGET_ID = "appWidgetId";
        public static final String GENERIC1 = "generic1";
        public static final String GENERIC2 = "generic2";
        public static final String GENERIC3 = "generic3";
        public static final String GENERIC_LONG1 = "genericLong1";
        public static final String ICON_TYPE = "iconType";
        public static final String ICON_RESOURCE = "iconResource";
        public static final String ICON_PACKAGE = "iconPackage";

        // Item types
        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_SHORTCUT = 1;
        public static final int ITEM_TYPE_APPWIDGET = 4;
        public static final int ITEM_TYPE_TAPESTRY = 5001;
        public static final int ITEM_TYPE_BOOK = 5002;
        public static final int ITEM_TYPE_MAGAZINE = 5003;
        public static final int ITEM_TYPE_ALBUM = 5004;
        public static final int ITEM_TYPE_SONG = 5005;
        public static final int ITEM_TYPE_WEBSITE = 5006;
        public static final int ITEM_TYPE_MOVIE = 5009;
        public static final int ITEM_TYPE_IMAGE = 5010;
        public static final int ITEM_TYPE_KOBO_TEXT = 5011;
        public static final int ITEM_TYPE_PINNED = 5018;
        public static final int ITEM_TYPE_APPBAR = 5019;
        public static final int ITEM_TYPE_HELP = 5020;
        public static final int ITEM_TYPE_POCKET = 5021;
        public static final int ITEM_TYPE_POCKET_MORE = 5023;
        public static final int ITEM_TYPE_STACK = 5024;

        // Containers
        /** Not yet placed: a new item, or the root tapestry. */
        public static final String CONTAINER_NONE = "-1";
        /** The cluster of a tapestry. */
        public static final String CONTAINER_CLUSTER = "-100";
        /** The app bar of the home dashboard. */
        public static final String CONTAINER_DASHBOARD = "-101";
        /** The standroid grid of the home page. */
        public static final String CONTAINER_STANDROID = "-102";

        // Built-in tapestries
        public static final String ROOT_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000000";
        public static final String BOOKS_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000002";
        public static final String PREVIEWS_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000007";
        public static final String FINISHED_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000008";
        public static final String MAGAZINES_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000009";
        public static final String POCKET_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000010";
        public static final String STACKS_TAPESTRY_GUID = "00000000-0000-0000-0000-000000000011";

        public static boolean isRootTapestry(String guid) {
            return ROOT_TAPESTRY_GUID.equals(guid);
        }

        /** The five lists the reader's library fills: books, previews, finished, magazines, stacks. */
        public static boolean isBookListTapestry(String guid) {
            return BOOKS_TAPESTRY_GUID.equals(guid) || PREVIEWS_TAPESTRY_GUID.equals(guid)
                    || FINISHED_TAPESTRY_GUID.equals(guid) || MAGAZINES_TAPESTRY_GUID.equals(guid)
                    || STACKS_TAPESTRY_GUID.equals(guid);
        }

        /** Tapestries whose contents a sync keeps: the book lists and Pocket. */
        public static boolean isSmartTapestry(String guid) {
            return isBookListTapestry(guid) || isPocketTapestry(guid);
        }

        public static boolean isPocketTapestry(String guid) {
            return POCKET_TAPESTRY_GUID.equals(guid);
        }

        public static boolean isKoboStacksTapestry(String guid) {
            return STACKS_TAPESTRY_GUID.equals(guid);
        }

        public static boolean isRootMagazineTapestry(String guid) {
            return MAGAZINES_TAPESTRY_GUID.equals(guid);
        }

        /** Books, magazines and stacks: items that stand for content of the reader's library. */
        public static boolean isKoboContentType(ItemInfo item) {
            return item instanceof BookInfo;
        }
    }
}
