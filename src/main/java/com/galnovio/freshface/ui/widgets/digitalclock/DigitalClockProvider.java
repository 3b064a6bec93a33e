/*
 * Supplies TableProvider with the digital clocks' database and the helper that creates or upgrades
 * it. Each row keeps one clock instance's 24-hour choice, style, colors, place and time zone.
 */
package com.galnovio.freshface.ui.widgets.digitalclock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.freshface.provider.TableProvider;

/**
 * Keeps the Config rows of the digital clocks in digitalclock.db, table "config".
 */
public class DigitalClockProvider extends TableProvider {
	static final String AUTHORITY = "com.galnovio.freshface.digitalclock";
	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");

	private static final String DATABASE_NAME = "digitalclock.db";
	// 2 added text_color, 3 square_style, 4 timeZoneId
	private static final int DATABASE_VERSION = 4;
	private static final String TABLE_CONFIG = "config";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Holds every column of version 4, so a fresh file needs no upgrade steps.
			db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (" +
					"_id INTEGER PRIMARY KEY," +
					"instance_id INTEGER," +
					"_24_hours INTEGER," +
					"square_style INTEGER," +
					"color INTEGER," +
					"text_color INTEGER," +
					"country_name TEXT," +
					"city_name TEXT," +
					"timeZoneId TEXT" +
					");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The steps are separate ifs in version order, so an old file gets every missing
			// column: from version 2, square_style and then timeZoneId are added; from version 1,
			// all three.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + TABLE_CONFIG + " ADD COLUMN text_color INTEGER;");
			}
			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + TABLE_CONFIG + " ADD COLUMN square_style INTEGER;");
			}
			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE " + TABLE_CONFIG + " ADD COLUMN timeZoneId TEXT;");
			}
		}
	}

	public DigitalClockProvider() {
		super(TABLE_CONFIG);
	}

	@Override
	protected SQLiteOpenHelper createOpenHelper(Context context) {
		return new DatabaseHelper(context);
	}
}
