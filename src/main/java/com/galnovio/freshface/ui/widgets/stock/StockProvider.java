package com.galnovio.freshface.ui.widgets.stock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * stock.db: the widget configs (table config, one row per instance) and the last quote of each
 * symbol (table quote, one row per symbol whatever its case, shared by all instances).
 */
public class StockProvider extends ContentProvider {

    static final String AUTHORITY = "com.galnovio.freshface.stock";

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri QUOTE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/quote");

    private static final String DATABASE_NAME = "stock.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_QUOTE = "quote";

    private static final int CONFIG = 1;
    private static final int QUOTE = 2;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, TABLE_CONFIG, CONFIG);
        sURIMatcher.addURI(AUTHORITY, TABLE_QUOTE, QUOTE);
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
                    + "textColor INTEGER,"
                    + "symbols TEXT,"
                    + "showChangePercent INTEGER,"
                    + "showStockName INTEGER,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER,"
                    + "height INTEGER,"
                    + "lastUpdateTime INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_QUOTE + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "symbol TEXT COLLATE NOCASE UNIQUE ON CONFLICT REPLACE,"
                    + "name TEXT,"
                    + "exchange TEXT,"
                    + "timeStamp TEXT,"
                    + "price TEXT,"
                    + "change TEXT,"
                    + "changePercent TEXT,"
                    + "open TEXT,"
                    + "high TEXT,"
                    + "low TEXT,"
                    + "volume TEXT,"
                    + "marketCap TEXT,"
                    + "peratio TEXT,"
                    + "dividendYield TEXT,"
                    + "link TEXT"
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
            case QUOTE:
                return TABLE_QUOTE;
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
        return "vnd.android.cursor.dir/vnd.galnovio.stock." + getTable(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(getTable(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(getTable(uri), null, values);
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    /**
     * Returns the number of rows actually inserted, all in one transaction.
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
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // With no selection every row goes; "1" rather than null makes the count come back.
        int count = db.delete(getTable(uri), selection == null ? "1" : selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
