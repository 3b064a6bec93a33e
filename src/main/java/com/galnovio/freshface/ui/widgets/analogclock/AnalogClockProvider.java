/*
 * Supplies TableProvider with the analog clocks' database: the base class is given the table name
 * and asks createOpenHelper for the helper that creates or upgrades the file. Each row holds one
 * clock instance's place, time zone and label switches.
 */
package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.freshface.provider.TableProvider;

/**
 * Keeps the Config rows of the analog clocks in analogclock.db, table "config".
 */
public class AnalogClockProvider extends TableProvider {
	static final String AUTHORITY = "com.galnovio.freshface.analogclock";
	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

	private static final String DATABASE_NAME = "analogclock.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_CONFIG = "config";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the full current schema, so a new file gets timeZoneId directly and never
			// runs onUpgrade.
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
			// A version-1 file lacks timeZoneId; the column added here must match the one in
			// onCreate so both paths give the same table.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + TABLE_CONFIG + " ADD COLUMN timeZoneId TEXT;");
			}
		}
	}

	public AnalogClockProvider() {
		super(TABLE_CONFIG);
	}

	@Override
	protected SQLiteOpenHelper createOpenHelper(Context context) {
		return new DatabaseHelper(context);
	}
}
