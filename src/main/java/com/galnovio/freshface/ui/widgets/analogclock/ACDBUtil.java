/*
 * Reads and writes each clock instance's settings through a content provider, matching rows on the
 * "instance_id" column. getConfig maps the first matching row into a Config. The insert, save and
 * restore methods first turn a Config into ContentValues with onAddToDatabase, then insert or
 * update. The other methods delete one instance's rows or work on the whole table. Each call gets
 * its own ContentResolver from the given Context, and no state is kept between calls.
 */
package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ACDBUtil {
	/**
	 * Returns null when no row matches. Every column index is looked up before the Config is
	 * built, so a missing column also leaves info null instead of half filled.
	 */
	public static Config getConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(AnalogClockProvider.CONFIG_CONTENT_URI, null, "instance_id=?", new String[] { String.valueOf(instanceId) }, null);
		Config info = null;

		try {
			if (c.moveToFirst()) {
				int idIndex = c.getColumnIndexOrThrow("_id");
				int iidIndex = c.getColumnIndexOrThrow("instance_id");
				int countryIndex = c.getColumnIndexOrThrow("country_name");
				int cityIndex = c.getColumnIndexOrThrow("city_name");
				int tzIndex = c.getColumnIndexOrThrow("timeZoneId");
				int showDateLabelIndex = c.getColumnIndexOrThrow("show_date_label");
				int showTZLabelIndex = c.getColumnIndexOrThrow("show_time_zone_label");

				info = new Config();
				info.id = c.getInt(idIndex);
				info.instanceId = c.getInt(iidIndex);
				info.countryName = c.getString(countryIndex);
				info.cityName = c.getString(cityIndex);
				info.timeZoneId = c.getString(tzIndex);
				// Flags are read as integers, and only exactly 1 counts as true.
				info.showDateLabel = c.getInt(showDateLabelIndex) == 1;
				info.showTimeZoneLabel = c.getInt(showTZLabelIndex) == 1;
			}
		} catch (IllegalArgumentException ex) {
			// a missing column: return whatever has been read so far
		} finally {
			if (c != null) c.close();
		}

		return info;
	}

	/**
	 * A fresh Config has id -1, so no "_id" is sent and the provider picks the row id.
	 */
	public static void insertConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.insert(AnalogClockProvider.CONFIG_CONTENT_URI, values);
	}

	public static void restoreConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		// Dropping "_id" means the update rewrites only the settings columns and keeps the row's
		// existing id; saveConfig below sends "_id" too whenever info.id is not -1.
		values.remove("_id");
		cr.update(AnalogClockProvider.CONFIG_CONTENT_URI, values, "instance_id=?", new String[] { String.valueOf(info.instanceId) });
	}

	public static void saveConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.update(AnalogClockProvider.CONFIG_CONTENT_URI, values, "instance_id=?", new String[] { String.valueOf(info.instanceId) });
	}

	public static void deleteConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(AnalogClockProvider.CONFIG_CONTENT_URI, "instance_id=?", new String[] { String.valueOf(instanceId) });
	}

	public static boolean insertAll(Context context, ContentValues[] values) {
		ContentResolver cr = context.getContentResolver();
		// True only when the provider reports every row inserted; an empty array counts as success
		// if it returns 0.
		return cr.bulkInsert(AnalogClockProvider.CONFIG_CONTENT_URI, values) == values.length;
	}

	public static boolean deleteAll(Context context) {
		ContentResolver cr = context.getContentResolver();
		// A null selection matches every row, and any count of zero or more, including zero, is
		// reported as success.
		return cr.delete(AnalogClockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
	}
}
