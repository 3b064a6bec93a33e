package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the Config rows of the analog clocks in analogclock.db, table "config".
 */
public class AnalogClockProvider extends ContentProvider {
	static final String AUTHORITY = "com.galnovio.freshface.analogclock";
	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

	private static final String DATABASE_NAME = "analogclock.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_CONFIG = "config";

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (" +
					"_id INTEGER PRIMARY KEY," +
					"instance_id INTEGER," +
					"country_name TEXT," +
					"city_name TEXT," +
					"timeZoneId TEXT," +
					"show_date_label INTEGER," +
					"show_time_zone_label INTEGER" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + TABLE_CONFIG + " ADD COLUMN timeZoneId TEXT;");
			}
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.galnovio.analogclock.config";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return db.query(TABLE_CONFIG, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_CONFIG, null, values);
		if (rowId == -1) {
			return null;
		}
		return ContentUris.withAppendedId(CONFIG_CONTENT_URI, rowId);
	}

	/**
	 * Inserts all rows in one transaction and answers how many were inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				if (db.insert(TABLE_CONFIG, null, cv) != -1) {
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
		return db.update(TABLE_CONFIG, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		return db.delete(TABLE_CONFIG, selection, selectionArgs);
	}
}
