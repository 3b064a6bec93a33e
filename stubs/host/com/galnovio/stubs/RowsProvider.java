/*
 * Base of the stand-ins for other apps' content providers: one table in memory, holding the rows
 * a run or test inserts, queried as the app queries the real provider.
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

/**
 * Subclasses name one table and its columns, kept in an unnamed in-memory SQLite database that
 * lasts as long as this provider; query, update and delete ignore the URI, so only the selection
 * picks rows.
 */
abstract class RowsProvider extends ContentProvider {
    private final String mTable;
    private final String mColumns;
    private SQLiteOpenHelper mHelper;

    RowsProvider(String table, String columns) {
        mTable = table;
        mColumns = columns;
    }

    /** Registers a provider under an authority, once per run. */
    static void register(Class<? extends ContentProvider> cls, String authority) {
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(authority) == null) {
            Robolectric.setupContentProvider(cls, authority);
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY, " + mColumns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mHelper.getReadableDatabase().query(mTable, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(mTable, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mHelper.getWritableDatabase().update(mTable, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mHelper.getWritableDatabase().delete(mTable, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
