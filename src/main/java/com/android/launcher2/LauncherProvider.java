/*
 * The launcher database: one SQLite table, favorites, with a row per item keyed by its guid,
 * served as a ContentProvider under LauncherSettings.Favorites.AUTHORITY. A URI naming a guid
 * reaches that row alone; the notify parameter of a URI (default true) decides whether observers
 * hear of a change. Creating the database marks the default workspace as not loaded, and
 * loadDefaultFavoritesIfNecessary then imports it once from a tap file. The standroid grid starts
 * empty.
 */
package com.android.launcher2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.UserManager;
import android.text.TextUtils;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.helpers.LauncherImportExportHelper;
import com.garridex.systemutil.UserAdminHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public class LauncherProvider extends ContentProvider {
    static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** A new random guid for an item about to be stored. */
    public static String generateNewGuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() == 1 ? "vnd.android.cursor.dir/" + Favorites.TABLE_NAME
                : "vnd.android.cursor.item/" + Favorites.TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        Cursor cursor = mOpenHelper.getReadableDatabase().query(Favorites.TABLE_NAME, projection,
                args.where, args.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Stores a row; a row with the same guid is replaced. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mOpenHelper.getWritableDatabase().insertWithOnConflict(Favorites.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId < 0) {
            return null;
        }
        sendNotify(uri);
        return Favorites.getContentUri(values.getAsString(Favorites.GUID), false);
    }

    /** Stores all rows in one transaction. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insertWithOnConflict(Favorites.TABLE_NAME, null, row,
                        SQLiteDatabase.CONFLICT_REPLACE) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sendNotify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().delete(Favorites.TABLE_NAME, args.where, args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        int count = mOpenHelper.getWritableDatabase().update(Favorites.TABLE_NAME, values,
                args.where, args.args);
        if (count > 0) {
            sendNotify(uri);
        }
        return count;
    }

    private void sendNotify(Uri uri) {
        if (!"false".equals(uri.getQueryParameter(Favorites.PARAMETER_NOTIFY))) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** Guid and intent of the standroid items with this title. The caller closes the cursor. */
    public Cursor getStandroidItemsByTitle(String title) {
        return mOpenHelper.getReadableDatabase().query(Favorites.TABLE_NAME,
                new String[] {Favorites.GUID, Favorites.INTENT},
                Favorites.CONTAINER + "=? AND " + Favorites.TITLE + "=?",
                new String[] {Favorites.CONTAINER_STANDROID, title}, null, null, null);
    }

    /**
     * The titles, lowercased (US locale), of all tapestries whose title starts with the given one
     * regardless of case.
     */
    public HashSet<String> getSubTapestryNames(String title) {
        String prefix = title.toLowerCase(Locale.US);
        HashSet<String> names = new HashSet<String>();
        Cursor c = mOpenHelper.getReadableDatabase().query(Favorites.TABLE_NAME,
                new String[] {Favorites.TITLE}, Favorites.ITEM_TYPE + "=?",
                new String[] {String.valueOf(Favorites.ITEM_TYPE_TAPESTRY)}, null, null, null);
        try {
            while (c.moveToNext()) {
                String name = c.isNull(0) ? null : c.getString(0).toLowerCase(Locale.US);
                if (name != null && name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        } finally {
            c.close();
        }
        return names;
    }

    /**
     * Loads the default workspace if the database was created and it has not been loaded yet: the
     * user's tap file if there is one, else the default in res/raw (the root tapestry with the
     * built-in book lists and Pocket, and the dashboard's app bar). A user the owner added gets
     * the child tap file.
     */
    public synchronized void loadDefaultFavoritesIfNecessary() {
        Context context = getContext();
        // Opening the database first creates it on first use, which sets the flag read below.
        mOpenHelper.getWritableDatabase();
        if (!LauncherPrefs.isDbCreatedButDefaultWorkspaceNotLoaded(context)) {
            return;
        }
        LauncherImportExportHelper.importTapestries(context, !UserAdminHelper.isCurrentUserDeviceOwner(
                (UserManager) context.getSystemService(Context.USER_SERVICE)));
        LauncherPrefs.setDbCreatedButDefaultWorkspaceNotLoaded(context, false);
        sendNotify(Favorites.CONTENT_URI);
    }

    /** Where clause and arguments for a URI of the table or of one guid's row. */
    private static class SqlArguments {
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() < 2) {
                where = selection;
                args = selectionArgs;
            } else {
                String guidWhere = Favorites.GUID + "=?";
                where = TextUtils.isEmpty(selection) ? guidWhere : guidWhere + " AND (" + selection + ")";
                int extra = selectionArgs != null ? selectionArgs.length : 0;
                args = new String[extra + 1];
                args[0] = uri.getPathSegments().get(1);
                if (extra > 0) {
                    System.arraycopy(selectionArgs, 0, args, 1, extra);
                }
            }
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Favorites.TABLE_NAME + " ("
                    + Favorites.GUID + " TEXT PRIMARY KEY NOT NULL,"
                    + Favorites.PARENT_GUID + " TEXT,"
                    + Favorites.CONTAINER + " TEXT,"
                    + Favorites.ITEM_TYPE + " INTEGER,"
                    + Favorites.TITLE + " TEXT,"
                    + Favorites.INTENT + " TEXT,"
                    + Favorites.IMAGE_URI + " TEXT,"
                    + Favorites.ICON + " BLOB,"
                    + Favorites.SPANX + " INTEGER DEFAULT 0,"
                    + Favorites.SPANY + " INTEGER DEFAULT 0,"
                    + Favorites.CELLX + " INTEGER DEFAULT -1,"
                    + Favorites.CELLY + " INTEGER DEFAULT -1,"
                    + Favorites.POSITION + " INTEGER DEFAULT 0,"
                    + Favorites.TOP_ORDER + " INTEGER DEFAULT -1,"
                    + Favorites.BOTTOM_ORDER + " INTEGER DEFAULT -1,"
                    + Favorites.STATUS + " INTEGER DEFAULT 0,"
                    + Favorites.MRU_COUNTER + " INTEGER DEFAULT 0,"
                    + Favorites.APPWIDGET_ID + " INTEGER DEFAULT -1,"
                    + Favorites.GENERIC1 + " TEXT,"
                    + Favorites.GENERIC2 + " TEXT,"
                    + Favorites.GENERIC3 + " TEXT,"
                    + Favorites.GENERIC_LONG1 + " INTEGER DEFAULT 0,"
                    + Favorites.ICON_TYPE + " REAL,"
                    + Favorites.ICON_RESOURCE + " TEXT,"
                    + Favorites.ICON_PACKAGE + " TEXT)");
            db.execSQL("CREATE INDEX favorites_parent ON " + Favorites.TABLE_NAME + " ("
                    + Favorites.PARENT_GUID + ")");
            LauncherPrefs.setDbCreatedButDefaultWorkspaceNotLoaded(mContext, true);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No older schema is kept: start again with an empty table and the default workspace.
            db.execSQL("DROP TABLE IF EXISTS " + Favorites.TABLE_NAME);
            onCreate(db);
        }
    }
}
