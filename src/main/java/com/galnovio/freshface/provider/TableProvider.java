/*
 * Base for providers that expose several tables of one database. A subclass passes the table names
 * and supplies the open helper. getTable accepts only a URI whose single path segment names one of
 * those tables, and throws for any other. Cursors and change notifications use the exact URI the
 * caller gave, so observers of one table hear nothing about the others.
 */
package com.galnovio.freshface.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * A content provider over one SQLite database, each of whose tables is a URI:
 * content://authority/table. Changes are announced on the URI they were made through.
 */
public abstract class TableProvider extends ContentProvider {
	private final List<String> mTables;
	private SQLiteOpenHelper mOpenHelper;

	protected TableProvider(String... tables) {
		// A fixed-size list over the given names; contains searches it linearly.
		mTables = Arrays.asList(tables);
	}

	/**
	 * The helper that creates and upgrades the database.
	 */
	protected abstract SQLiteOpenHelper createOpenHelper(Context context);

	@Override
	public boolean onCreate() {
		mOpenHelper = createOpenHelper(getContext());
		return true;
	}

	private String getTable(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 1 || !mTables.contains(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segments.get(0);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public String getType(Uri uri) {
		// For example, authority a.b and table notes give vnd.android.cursor.dir/a.b.notes.
		return "vnd.android.cursor.dir/" + uri.getAuthority() + "." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
		if (rowId < 0) {
			return null;
		}
		notifyChange(uri);
		// The new row's URI is the table URI with the row id appended.
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Inserts all rows in one transaction and answers how many went in, so callers can compare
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
				// A failed row returns -1 and is skipped, without ending the transaction.
				if (db.insert(table, null, cv) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		// Observers are notified even when no row changed.
		notifyChange(uri);
		return count;
	}

	/**
	 * A null selection deletes every row; "1" makes SQLite report how many went.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(getTable(uri), selection != null ? selection : "1",
				selectionArgs);
		notifyChange(uri);
		return count;
	}
}
