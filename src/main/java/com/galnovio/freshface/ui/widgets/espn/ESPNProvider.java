package com.galnovio.freshface.ui.widgets.espn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the ESPN widget's per-instance config and its cached news and scores in espn.db.
 * Every table is keyed by instanceId; the config table is what Utilities.importESPNDatabase
 * reads back from a backup.
 */
public class ESPNProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galnovio.freshface.espn";

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri NEWS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/news");
    public static final Uri SCORE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/score");

    private static final String DATABASE_NAME = "espn.db";
    // Utilities.importESPNDatabase reads lastUpdateTime, autoReload and autoReloadInterval only
    // from version 2 on.
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_NEWS = "news";
    private static final String TABLE_SCORE = "score";

    private static final int CONFIG = 1;
    private static final int NEWS = 2;
    private static final int SCORE = 3;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, TABLE_CONFIG, CONFIG);
        sURIMatcher.addURI(AUTHORITY, TABLE_NEWS, NEWS);
        sURIMatcher.addURI(AUTHORITY, TABLE_SCORE, SCORE);
    }

    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CONFIG + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "instanceId INTEGER,"
                    + "league TEXT,"
                    + "currentPanel INTEGER,"
                    + "bgcolor INTEGER,"
                    + "textColor INTEGER,"
                    + "height INTEGER,"
                    + "lastUpdateTime INTEGER,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_NEWS + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "headline TEXT,"
                    + "link TEXT,"
                    + "instanceId INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_SCORE + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "gameId TEXT,"
                    + "link TEXT,"
                    + "homeTeam TEXT,"
                    + "homeScore TEXT,"
                    + "awayScore TEXT,"
                    + "awayTeam TEXT,"
                    + "status TEXT,"
                    + "statusId TEXT,"
                    + "statusLine TEXT,"
                    + "instanceId INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String getTable(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case CONFIG:
                return TABLE_CONFIG;
            case NEWS:
                return TABLE_NEWS;
            case SCORE:
                return TABLE_SCORE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.galnovio.espn." + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        return db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(getTable(uri), null, values);
        if (rowId < 0) {
            return null;
        }
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    /**
     * Inserts all rows in one transaction and returns how many went in, so callers can compare
     * the count with values.length.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (db.insert(table, null, cv) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        return db.update(getTable(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null selection deletes every row; "1" makes SQLite report how many went.
        return db.delete(getTable(uri), selection != null ? selection : "1", selectionArgs);
    }
}
