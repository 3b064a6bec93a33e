/*
 * Stand-in for the browser's bookmarks provider (content://browser/bookmarks), which the live
 * folders' bookmark bridges read. It keeps the rows a run or test inserts.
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

public class BrowserProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /** Registers the provider with Robolectric under the browser's authority. */
    public static void register() {
        if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("browser") == null) {
            Robolectric.setupContentProvider(BrowserProvider.class, "browser");
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, "
                        + "bookmark INTEGER DEFAULT 1, visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mHelper.getReadableDatabase().query("bookmarks", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("bookmarks", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mHelper.getWritableDatabase().update("bookmarks", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mHelper.getWritableDatabase().delete("bookmarks", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
