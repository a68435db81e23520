/*
 * Stores feed rows in one SQLite table and serves them through a ContentProvider that accepts two
 * URI shapes: the whole table and a single row by numeric id. query, update and delete all pass
 * the URI through whereFor and argsFor. For single-row URIs these add an _id = ? clause and the id
 * argument, and insert accepts only the table URI. Each write notifies the content resolver, and
 * each query cursor is registered on its URI, so open cursors learn of changes. The helper is
 * built in onCreate, but the database file is opened only on first use.
 */
package com.renvivex.colbr.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;

/**
 * The RSS feed rows, kept in the SQLite table Rss. Serves Rss (all rows) and Rss/&lt;id&gt; (one
 * row), and notifies observers of every change so CursorLoaders reload.
 */
public class RssFeedProvider extends ContentProvider {

    /**
     * onUpgrade is empty, so raising this version on its own leaves an existing table's columns
     * unchanged.
     */
    private static final String DATABASE_NAME = "rss.db";
    private static final int DATABASE_VERSION = 1;

    private static final int RSS = 1;
    private static final int RSS_ID = 2;

    /**
     * Sorts URIs into RSS or RSS_ID. Anything else matches NO_MATCH, and the methods below throw
     * IllegalArgumentException for it.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(RssFeedProviderContract.AUTHORITY, RssFeed.TABLE_NAME, RSS);
        // The # wildcard matches only a numeric segment, so Rss/abc is an unknown URI rather than
        // a row URI.
        sUriMatcher.addURI(RssFeedProviderContract.AUTHORITY, RssFeed.TABLE_NAME + "/#", RSS_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The NOT NULL DEFAULT 0 columns start at 0 for any insert that leaves them out.
            // FeedSyncService depends on this: its rows never carry downloadState, and its
            // download check looks for downloadState = 0.
            db.execSQL("CREATE TABLE " + RssFeed.TABLE_NAME + " ("
                    + RssFeed._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + RssFeed.COLUMN_NAME_GUID + " TEXT,"
                    + RssFeed.COLUMN_NAME_TITLE + " TEXT,"
                    + RssFeed.COLUMN_NAME_SUMMARY + " TEXT,"
                    + RssFeed.COLUMN_NAME_PUBDATE + " TEXT,"
                    + RssFeed.COLUMN_NAME_THUMBNAIL + " TEXT,"
                    + RssFeed.COLUMN_NAME_DOWNLOADABLE + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_STREAMABLE + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_VIDEOURL + " TEXT,"
                    + RssFeed.COLUMN_NAME_VIDEODURATION + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_AUDIOURL + " TEXT,"
                    + RssFeed.COLUMN_NAME_AUDIODURATION + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_LOCAL_URL + " TEXT,"
                    + RssFeed.COLUMN_NAME_READ_STATE + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_VIEW_PROGRESS + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_DOWNLOAD_STATE + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_DOWNLOAD_PROGRESS + " INTEGER NOT NULL DEFAULT 0,"
                    + RssFeed.COLUMN_NAME_SORT_ORDER + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start. The helper opens or creates rss.db lazily, on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case RSS:
                return RssFeed.CONTENT_TYPE;
            case RSS_ID:
                return RssFeed.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // When the caller gives no order, RssFeed.DEFAULT_SORT_ORDER is used, so every read comes
        // back in a defined order.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(RssFeed.TABLE_NAME, projection, whereFor(uri, selection),
                argsFor(uri, selectionArgs), null, null, sortOrder != null ? sortOrder : RssFeed.DEFAULT_SORT_ORDER);
        // Registering on the request URI lets the cursor hear notifyChange for that URI and for
        // the URIs below it, so a cursor on Rss also reacts to changes sent for Rss/<id>.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != RSS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(RssFeed.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no change is
        // announced.
        if (rowId < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(RssFeed.CONTENT_ID_URI_BASE, rowId);
        // The notification names the new row, and cursors watching the table URI still hear it
        // because they watch descendants.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(RssFeed.TABLE_NAME, values,
                whereFor(uri, selection), argsFor(uri, selectionArgs));
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(RssFeed.TABLE_NAME, whereFor(uri, selection),
                argsFor(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The selection, narrowed to the row an id URI names (its id is the first argument).
     */
    private static String whereFor(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case RSS:
                return selection;
            case RSS_ID:
                // The id clause must come first because argsFor puts the id at index 0. The
                // caller's selection is wrapped in parentheses so an OR inside it cannot widen the
                // match past the id. Example: Rss/5 with selection readState = ? and args {1}
                // becomes _id = ? AND (readState = ?) with args {5, 1}.
                return RssFeed._ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != RSS_ID) {
            return selectionArgs;
        }
        // ID_PATH_POSITION picks the id segment out of the path; the # match already ensured it is
        // numeric.
        String id = uri.getPathSegments().get(RssFeed.ID_PATH_POSITION);
        if (selectionArgs == null) {
            return new String[] { id };
        }
        // Shifts the caller's args one slot to the right so they stay lined up with their
        // placeholders after the leading _id = ?.
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
