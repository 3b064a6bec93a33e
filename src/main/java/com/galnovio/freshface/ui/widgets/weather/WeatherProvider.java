package com.galnovio.freshface.ui.widgets.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the weather widgets' configs and their cached weather in weather.db.
 */
public class WeatherProvider extends ContentProvider {
    private static final String AUTHORITY = "com.galnovio.freshface.weather";
    private static final String DATABASE_NAME = "weather.db";
    // Utilities.importWeatherDatabase reads text_color from version 4 and the auto reload pair
    // from version 5.
    private static final int DATABASE_VERSION = 5;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_WEATHER = "weather";

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_CONFIG);
    public static final Uri WEATHER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_WEATHER);

    private static final int CONFIG = 1;
    private static final int WEATHER = 2;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, TABLE_CONFIG, CONFIG);
        sURIMatcher.addURI(AUTHORITY, TABLE_WEATHER, WEATHER);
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
                    + "instance_id INTEGER,"
                    + "color INTEGER,"
                    + "text_color INTEGER,"
                    + "country_name TEXT,"
                    + "city_name TEXT,"
                    + "city_zipcode TEXT,"
                    + "unit_system TEXT,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER,"
                    + "lastWeatherUpdateTime INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_WEATHER + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "windSpeed TEXT,"
                    + "windDirection TEXT,"
                    + "condition TEXT,"
                    + "humidity TEXT,"
                    + "iconId INTEGER,"
                    + "day_of_week TEXT,"
                    + "date TEXT,"
                    + "cur_temp INTEGER,"
                    + "low_temp INTEGER,"
                    + "longitude INTEGER,"
                    + "city_zipcode TEXT,"
                    + "instance_id INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static String getTable(Uri uri) {
        switch (sURIMatcher.match(uri)) {
            case CONFIG:
                return TABLE_CONFIG;
            case WEATHER:
                return TABLE_WEATHER;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + getTable(uri);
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
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTable(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(table, null, v) >= 0) {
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
        int count = db.delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
