/*
 * Serves the launcher's single items table through a content provider. A URI with an id segment
 * narrows the query, update or delete to that row through where(). Every write that changes
 * something notifies observers of CONTENT_URI unless the URI carries notify=false. Queries also
 * register on CONTENT_URI, so a write through any item URI refreshes every open cursor. Any schema
 * version change rebuilds the table from scratch.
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
import android.text.TextUtils;

/**
 * The launcher database: every desktop item, folder content and widget, in table items of ahome.db.
 * A URI with the parameter notify=false changes rows without notifying observers.
 */
public class AHomeProvider extends ContentProvider {

	public static final String AUTHORITY = "com.galnovio.freshface.items";

	private static final String DATABASE_NAME = "ahome.db";

	/**
	 * Raising this runs onUpgrade, which drops the table and every stored item with it.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String TABLE_ITEMS = "items";

	private static final String PARAMETER_NOTIFY = "notify";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_ITEMS);

	/**
	 * For writes whose caller announces the change on its own, such as batches.
	 */
	public static final Uri CONTENT_URI_NO_NOTIFICATION = CONTENT_URI.buildUpon()
			.appendQueryParameter(PARAMETER_NOTIFY, "false").build();

	private SQLiteOpenHelper mOpenHelper;

	public static Uri getContentUri(int id, boolean notify) {
		return Uri.parse("content://" + AUTHORITY + "/" + TABLE_ITEMS + "/" + id + "?" + PARAMETER_NOTIFY + "=" + notify);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// appWidgetId defaults to -1 so that rows which are not app widgets carry no widget
			// id.
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, "
					+ "container_id INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, "
					+ "spanY INTEGER, itemType INTEGER, subType INTEGER, iconType INTEGER, iconPackage TEXT, "
					+ "iconResource TEXT, icon BLOB, uri TEXT, displayMode INTEGER, appWidgetId INTEGER NOT NULL DEFAULT -1)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No migration: every row is lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS items");
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The path "items/7" has two segments and gives the single-item type; "items" alone gives
		// the directory type.
		return uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/" + TABLE_ITEMS
				: "vnd.android.cursor.dir/" + TABLE_ITEMS;
	}

	/**
	 * A URI with an id selects that row, together with the given selection.
	 */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		// For example, ".../items/7" with the selection "screen=2" gives "_id=7 AND (screen=2)";
		// the parentheses keep an OR in the caller's selection from escaping the id filter.
		String byId = "_id=" + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	private void notifyChange(Uri uri) {
		// Only the literal "false" suppresses the notification; a missing parameter or "true"
		// notifies. Observers of CONTENT_URI hear about single-row changes too.
		if (!"false".equals(uri.getQueryParameter(PARAMETER_NOTIFY))) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE_ITEMS, projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_ITEMS, null, values);
		// SQLiteDatabase.insert returns -1 on failure; then nothing is notified and the caller
		// gets null.
		if (rowId <= 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(CONTENT_URI, rowId);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		// The rows are written in one transaction and marked successful only after the loop, so an
		// exception rolls back the whole batch.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (db.insert(TABLE_ITEMS, null, v) > 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Runs even when no row went in.
		notifyChange(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(TABLE_ITEMS, values, where(uri, selection), selectionArgs);
		// Nothing is notified when the selection matched no row.
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_ITEMS, where(uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
