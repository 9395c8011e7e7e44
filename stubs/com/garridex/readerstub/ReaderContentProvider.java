/*
 * Stand-in for the reader app's content provider (the reader is another program that these
 * machines lack). It serves the URIs of ReaderContract from an in-memory SQLite database: titles
 * (books, magazine issues, stacks) with their library, purchase, download and reading state, the
 * book lists, a publication's current issue, download counts, shelves with their content, activity
 * feed tiles, store search suggestions and cover image paths. It starts empty; the start and the
 * tests fill it through insert, e.g. with loadSeed and stubs/reader-seed.json.
 */
package com.garridex.readerstub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.garridex.readerlibrary.external.ReaderContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

public class ReaderContentProvider extends ContentProvider {
    public static final String AUTHORITY = ReaderContract.AUTHORITY;

    private static final int CONTENT = 1, CONTENT_ID = 2, BOOK_LIST = 3, CURRENT_ISSUE = 4,
            DOWNLOAD_COUNTS = 5, SHELVES = 6, SHELF = 7, SHELF_ITEMS = 8, TILES = 9,
            SUGGESTIONS = 10, COVERS = 11, COVER = 12;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "content", CONTENT);
        sMatcher.addURI(AUTHORITY, "content/*", CONTENT_ID);
        sMatcher.addURI(AUTHORITY, "booklist/*", BOOK_LIST);
        sMatcher.addURI(AUTHORITY, "magazines/*/current", CURRENT_ISSUE);
        sMatcher.addURI(AUTHORITY, "download_counts", DOWNLOAD_COUNTS);
        sMatcher.addURI(AUTHORITY, "shelves", SHELVES);
        sMatcher.addURI(AUTHORITY, "shelves/*", SHELF);
        sMatcher.addURI(AUTHORITY, "shelves/*/items", SHELF_ITEMS);
        sMatcher.addURI(AUTHORITY, "tiles", TILES);
        sMatcher.addURI(AUTHORITY, "suggestions", SUGGESTIONS);
        sMatcher.addURI(AUTHORITY, "covers", COVERS);
        sMatcher.addURI(AUTHORITY, "covers/*", COVER);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE content (id TEXT PRIMARY KEY, type TEXT NOT NULL DEFAULT 'book',"
                        + " title TEXT, author TEXT, image_key TEXT, description TEXT,"
                        + " in_library INTEGER DEFAULT 1, accessibility TEXT DEFAULT 'FULL',"
                        + " is_sideloaded INTEGER DEFAULT 0, is_new INTEGER DEFAULT 0,"
                        + " is_open INTEGER DEFAULT 0, is_finished INTEGER DEFAULT 0, is_openable INTEGER,"
                        + " bookmark_progress REAL DEFAULT 0, date_last_read INTEGER DEFAULT 0,"
                        + " price REAL DEFAULT 0, currency TEXT, progressive_download INTEGER DEFAULT 0,"
                        + " download_status TEXT DEFAULT 'NOT_DOWNLOADED', download_progress INTEGER DEFAULT 0,"
                        + " publication_id TEXT, publication_name TEXT, issue_number INTEGER,"
                        + " publication_date INTEGER)");
                db.execSQL("CREATE TABLE shelves (id TEXT PRIMARY KEY, name TEXT NOT NULL)");
                db.execSQL("CREATE TABLE shelf_items (shelf_id TEXT, content_id TEXT,"
                        + " PRIMARY KEY (shelf_id, content_id))");
                db.execSQL("CREATE TABLE tiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, tile_type TEXT,"
                        + " data_type INTEGER, data_id TEXT, date_stamp INTEGER, data TEXT, intent TEXT,"
                        + " intent_type INTEGER DEFAULT 0, UNIQUE (data_type, data_id) ON CONFLICT REPLACE)");
                db.execSQL("CREATE TABLE suggestions (suggestion TEXT PRIMARY KEY)");
                db.execSQL("CREATE TABLE covers (image_key TEXT PRIMARY KEY, path TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // in memory: a new database is made each time, never upgraded
            }
        };
        return true;
    }

    /** The table a URI names, with the restriction its path adds. */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String arg) {
            this.table = table;
            this.where = where;
            this.args = arg == null ? null : new String[]{arg};
        }
    }

    private static Target target(Uri uri) {
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        switch (sMatcher.match(uri)) {
            case CONTENT:
                return new Target("content", null, null);
            case CONTENT_ID:
                return new Target("content", "id = ?", id);
            case SHELVES:
                return new Target("shelves", null, null);
            case SHELF:
                return new Target("shelves", "id = ?", id);
            case SHELF_ITEMS:
                return new Target("shelf_items", "shelf_id = ?", id);
            case TILES:
                return new Target("tiles", null, null);
            case SUGGESTIONS:
                return new Target("suggestions", null, null);
            case COVERS:
                return new Target("covers", null, null);
            case COVER:
                return new Target("covers", "image_key = ?", id);
            default:
                throw new IllegalArgumentException("Unknown reader URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c;
        switch (sMatcher.match(uri)) {
            case BOOK_LIST:
                c = queryBookList(db, uri, projection);
                break;
            case CURRENT_ISSUE:
                // A read issue beats an unread one; then the last read, or for unread the newest.
                c = db.query("content", projection, "type = ? AND in_library = 1 AND publication_id = ?",
                        new String[]{"magazine", uri.getPathSegments().get(1)}, null, null,
                        "is_new ASC, CASE WHEN is_new = 0 THEN date_last_read ELSE publication_date END DESC",
                        "1");
                break;
            case DOWNLOAD_COUNTS:
                c = db.rawQuery("SELECT COALESCE(SUM(download_status IN (?, ?)), 0) AS downloading,"
                        + " COALESCE(SUM(download_status IN (?, ?, ?)), 0) AS downloadable FROM content"
                        + " WHERE in_library = 1 AND is_sideloaded = 0 AND type <> ?",
                        new String[]{"QUEUED", "DOWNLOADING", "NOT_DOWNLOADED", "PAUSED", "FAILED", "stack"});
                break;
            case SUGGESTIONS:
                String key = uri.getQueryParameter("q");
                c = db.rawQuery("SELECT suggestion FROM suggestions WHERE suggestion LIKE ?"
                                + " ORDER BY instr(lower(suggestion), lower(?)), suggestion LIMIT ?",
                        new String[]{"%" + key + "%", key, String.valueOf(limit(uri, "limit", 10))});
                break;
            default:
                Target t = target(uri);
                c = db.query(t.table, projection, DatabaseUtils.concatenateWhere(t.where, selection),
                        args(t.args, selectionArgs), null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    private static String[] args(String[] pathArgs, String[] selectionArgs) {
        return selectionArgs == null ? pathArgs : DatabaseUtils.appendSelectionArgs(pathArgs, selectionArgs);
    }

    private static Cursor queryBookList(SQLiteDatabase db, Uri uri, String[] projection) {
        String where;
        String[] args;
        switch (uri.getPathSegments().get(1)) {
            case "BOOKS":
                where = "type = ? AND in_library = 1 AND accessibility <> ?";
                args = new String[]{"book", "PREVIEW"};
                break;
            case "PREVIEWS":
                where = "type = ? AND in_library = 1 AND accessibility = ?";
                args = new String[]{"book", "PREVIEW"};
                break;
            case "FINISHED":
                where = "type = ? AND in_library = 1 AND is_finished = 1";
                args = new String[]{"book"};
                break;
            case "MAGAZINES":
                where = "type = ? AND in_library = 1";
                args = new String[]{"magazine"};
                break;
            case "STACKS":
                where = "type = ? AND in_library = 1";
                args = new String[]{"stack"};
                break;
            default:
                throw new IllegalArgumentException("Unknown book list " + uri);
        }
        String order = "BY_RECENTLY_READ".equals(uri.getQueryParameter("sort"))
                ? "date_last_read DESC, title" : "title";
        String limit = uri.getQueryParameter("limit") == null ? null
                : limit(uri, "offset", 0) + "," + limit(uri, "limit", 0);
        return db.query("content", projection, where, args, null, null, order, limit);
    }

    private static int limit(Uri uri, String parameter, int fallback) {
        String value = uri.getQueryParameter(parameter);
        return value == null ? fallback : Integer.parseInt(value);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        String key;
        int conflict = SQLiteDatabase.CONFLICT_REPLACE;
        switch (sMatcher.match(uri)) {
            case CONTENT:
                key = row.getAsString("id");
                break;
            case SHELVES:
                if (row.getAsString("id") == null) {
                    row.put("id", UUID.randomUUID().toString());
                }
                key = row.getAsString("id");
                break;
            case SHELF_ITEMS:
                row.put("shelf_id", uri.getPathSegments().get(1));
                key = row.getAsString("content_id");
                conflict = SQLiteDatabase.CONFLICT_IGNORE;
                break;
            case TILES:
                if (row.getAsLong("date_stamp") == null) {
                    row.put("date_stamp", System.currentTimeMillis());
                }
                key = null;
                break;
            case SUGGESTIONS:
                key = row.getAsString("suggestion");
                conflict = SQLiteDatabase.CONFLICT_IGNORE;
                break;
            case COVERS:
                key = row.getAsString("image_key");
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long rowId = db.insertWithOnConflict(target(uri).table, null, row, conflict);
        if (rowId == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendPath(key != null ? key : String.valueOf(rowId)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = mHelper.getWritableDatabase().update(t.table, values,
                DatabaseUtils.concatenateWhere(t.where, selection),
                args(t.args, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Target t = target(uri);
        if (sMatcher.match(uri) == SHELF) {
            db.delete("shelf_items", "shelf_id = ?", t.args);
        }
        int count = db.delete(t.table, DatabaseUtils.concatenateWhere(t.where, selection),
                args(t.args, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + uri.getPathSegments().get(0);
    }

    /**
     * Puts a seed file's data into the reader through resolver. The file is a JSON object with
     * optional arrays: "content", "tiles" and "covers" of rows (column to value; a JSON object
     * value is stored as its text), "suggestions" of strings, and "shelves" of rows whose "items"
     * lists the shelf's content ids.
     */
    public static void loadSeed(ContentResolver resolver, File seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        insertRows(resolver, ReaderContract.CONTENT, seed.optJSONArray("content"));
        insertRows(resolver, ReaderContract.TILES, seed.optJSONArray("tiles"));
        insertRows(resolver, ReaderContract.COVERS, seed.optJSONArray("covers"));
        JSONArray suggestions = seed.optJSONArray("suggestions");
        for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
            ContentValues values = new ContentValues();
            values.put("suggestion", suggestions.getString(i));
            resolver.insert(ReaderContract.SUGGESTIONS, values);
        }
        JSONArray shelves = seed.optJSONArray("shelves");
        for (int i = 0; shelves != null && i < shelves.length(); i++) {
            JSONObject shelf = shelves.getJSONObject(i);
            JSONArray items = (JSONArray) shelf.remove("items");
            Uri shelfUri = resolver.insert(ReaderContract.SHELVES, toValues(shelf));
            for (int j = 0; items != null && j < items.length(); j++) {
                ContentValues values = new ContentValues();
                values.put("content_id", items.getString(j));
                resolver.insert(ReaderContract.shelfItems(shelfUri.getLastPathSegment()), values);
            }
        }
    }

    private static void insertRows(ContentResolver resolver, Uri uri, JSONArray rows) throws JSONException {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            resolver.insert(uri, toValues(rows.getJSONObject(i)));
        }
    }

    private static ContentValues toValues(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.get(key);
            if (value == JSONObject.NULL) {
                values.putNull(key);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }
}
