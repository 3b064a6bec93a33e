/*
 * Hands out file descriptors for the app's SQLite databases and its preferences XML, so another
 * process can copy them out or write replacements in. A client opens a content URI under the
 * FreshFace authority. openFile runs it through the static URI matcher, and each matched code
 * picks one fixed absolute file. It then calls either get, which opens that file as it stands, or
 * put, which first deletes it and opens a fresh empty file. The row methods of the provider do
 * nothing, so only openFile has effect, and no state exists besides the static tables.
 */
package com.galnovio.freshface.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BackupProvider extends ContentProvider {
    /**
     * Absolute paths inside the app's private data directory; each Get/Put pair of codes below
     * refers to exactly one of these files.
     */
    private static final String app_db_file =
        "/data/data/com.galnovio.freshface/databases/ahome.db";
    private static final String analog_db_file =
        "/data/data/com.galnovio.freshface/databases/analogclock.db";
    private static final String digital_db_file =
         "/data/data/com.galnovio.freshface/databases/digitalclock.db";
    private static final String stock_db_file =
        "/data/data/com.galnovio.freshface/databases/stock.db";
    private static final String weather_db_file =
        "/data/data/com.galnovio.freshface/databases/weather.db";
    private static final String espn_db_file =
        "/data/data/com.galnovio.freshface/databases/espn.db";
    private static final String pref_file =
        "/data/data/com.galnovio.freshface/shared_prefs/com.galnovio.freshface_preferences.xml";
    /**
     * Each odd code reads a file and the next even code replaces that same file; openFile switches
     * on these values returned by the matcher, and they never collide with UriMatcher.NO_MATCH.
     */
    private static final int AppDbGet = 1;
    private static final int AppDbPut = 2;
    private static final int AnalogDbGet = 3;
    private static final int AnalogDbPut = 4;
    private static final int DigitalDbGet = 5;
    private static final int DigitalDbPut = 6;
    private static final int StockDbGet = 7;
    private static final int StockDbPut = 8;
    private static final int WeatherDbGet = 9;
    private static final int WeatherDbPut = 10;
    private static final int EspnDbGet = 11;
    private static final int EspnDbPut = 12;
    private static final int PrefGet = 13;
    private static final int PrefPut = 14;
    protected static final String CONTENT_AUTHORITY = "FreshFace";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(CONTENT_AUTHORITY, "AppDbGet", AppDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "AppDbPut", AppDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "AnalogDbGet", AnalogDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "AnalogDbPut", AnalogDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "DigitalDbGet", DigitalDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "DigitalDbPut", DigitalDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "StockDbGet", StockDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "StockDbPut", StockDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "WeatherDbGet", WeatherDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "WeatherDbPut", WeatherDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "EspnDbGet", EspnDbGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "EspnDbPut", EspnDbPut);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "PrefGet", PrefGet);
        sURIMatcher.addURI(CONTENT_AUTHORITY, "PrefPut", PrefPut);
    }
    /**
     * Row-based access is not offered: this and the other row methods return zero or null whatever
     * the arguments, so callers must go through openFile.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Nothing is set up here because every table and path the provider uses is static.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Opens the existing file read-write regardless of the mode the caller requested; if the file
     * is missing, the FileNotFoundException passes out through openFile to the caller.
     */
    private ParcelFileDescriptor get(String db) throws FileNotFoundException
    {
        File file = new File(db);
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            throw e;
        }
        return pfd;
    }

    /** Replaces the file with an empty one and opens it for writing. */
    private ParcelFileDescriptor put(String db)
    {
        // Deleting first guarantees the writer starts from zero length, so a shorter replacement
        // leaves no trailing bytes of the old file; the result of delete is ignored, so a file
        // that did not exist is not an error.
        File oldFile = new File(db);
        oldFile.delete();
        File file = new File(db);
        if(!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        // If creating or opening the file fails, the exception is printed or dropped and null is
        // returned rather than thrown.
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
        }
        return pfd;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
             throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;
        switch (sURIMatcher.match(uri)) {
            case AppDbGet:
                pfd = get(app_db_file);
                break;
            case AppDbPut:
                pfd = put(app_db_file);
                break;
            case AnalogDbGet:
                pfd = get(analog_db_file);
                break;
            case AnalogDbPut:
                pfd = put(analog_db_file);
                break;
            case DigitalDbGet:
                pfd = get(digital_db_file);
                break;
            case DigitalDbPut:
                pfd = put(digital_db_file);
                break;
            case StockDbGet:
                pfd = get(stock_db_file);
                break;
            case StockDbPut:
                pfd = put(stock_db_file);
                break;
            case WeatherDbGet:
                pfd = get(weather_db_file);
                break;
            case WeatherDbPut:
                pfd = put(weather_db_file);
                break;
            case EspnDbGet:
                pfd = get(espn_db_file);
                break;
            case EspnDbPut:
                pfd = put(espn_db_file);
                break;
            case PrefGet:
                pfd = get(pref_file);
                break;
            case PrefPut:
                pfd = put(pref_file);
                break;
        }
        return pfd;
    }

}
