/*
 * Stand-in for the calendar app's provider (content://calendar/events), which the calendar widget
 * reads. It keeps the events a run or test inserts.
 */
package com.galnovio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    public static void register() {
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("calendar") == null) {
            Robolectric.setupContentProvider(CalendarProvider.class, "calendar");
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, "
                        + "dtstart INTEGER, dtend INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mHelper.getReadableDatabase().query("events", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("events", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mHelper.getWritableDatabase().update("events", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mHelper.getWritableDatabase().delete("events", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
