/*
 * Reads and writes digital clock configs through the content resolver, keyed by instance_id on
 * DigitalClockProvider.CONFIG_CONTENT_URI. Writes build their values with Config.onAddToDatabase,
 * and getConfig reads the same columns back into a new Config.
 */
package com.galnovio.freshface.ui.widgets.digitalclock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DCDBUtil {

	public static Config getConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(DigitalClockProvider.CONFIG_CONTENT_URI, 
				null, "instance_id=?", new String[] { String.valueOf(instanceId) }, null);
		Config info = null;
		
		try {
			// Only the first matching row is read. With no matching row, or if a column is
			// missing, the method returns null.
			if (c.moveToFirst()) {
				int idIndex = c.getColumnIndexOrThrow("_id");
				int iidIndex = c.getColumnIndexOrThrow("instance_id");
				int colorIndex = c.getColumnIndexOrThrow("color");
				int textColorIndex = c.getColumnIndexOrThrow("text_color");
				int _24hourIndex = c.getColumnIndexOrThrow("_24_hours");
				int squareIndex = c.getColumnIndexOrThrow("square_style");
				int countryIndex = c.getColumnIndexOrThrow("country_name");
				int cityIndex = c.getColumnIndexOrThrow("city_name");
				int timezoneIndex = c.getColumnIndexOrThrow("timeZoneId");
				
				info = new Config();
				info.id = c.getInt(idIndex);
				info.instanceId = c.getInt(iidIndex);
				info.bgColor = c.getInt(colorIndex);
				info.textColor = c.getInt(textColorIndex);
				// A stored text color of 0 is read as opaque white.
				if (info.textColor == 0) {
					info.textColor = 0xffffffff;
				}
				// Booleans are stored as integers, and only 1 counts as true.
				info.use24Hours = c.getInt(_24hourIndex) == 1;
				info.squareStyle = c.getInt(squareIndex) == 1;
				info.countryName = c.getString(countryIndex);
				info.cityName = c.getString(cityIndex);
				info.timeZoneId = c.getString(timezoneIndex);
			}
		} catch (IllegalArgumentException e) {
			// a column is missing: no config
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return info;
	}
	
	public static void insertConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.insert(DigitalClockProvider.CONFIG_CONTENT_URI, values);
	}
	
	/**
	 * Unlike saveConfig, this drops "_id", so the matched row keeps its own id whatever info.id
	 * holds.
	 */
	public static void restoreConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		
		values.remove("_id");
		cr.update(DigitalClockProvider.CONFIG_CONTENT_URI, values, 
				"instance_id=?", new String[] { String.valueOf(info.instanceId) });
	}
	
	public static void saveConfig(Context context, Config info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.update(DigitalClockProvider.CONFIG_CONTENT_URI, values, 
				"instance_id=?", new String[] { String.valueOf(info.instanceId) });
	}
	
	public static void deleteConfig(Context context, int instanceId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(DigitalClockProvider.CONFIG_CONTENT_URI, 
				"instance_id=?", new String[] { String.valueOf(instanceId) });
	}
	
	public static boolean insertAll(Context context, ContentValues[] configs) {
		ContentResolver cr = context.getContentResolver();
		// Returns true only when the provider reports one inserted row per element. For example, 3
		// of 4 rows gives false.
		return cr.bulkInsert(DigitalClockProvider.CONFIG_CONTENT_URI, configs) == configs.length;
	}
	
	public static boolean deleteAll(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Any non-negative count, including zero deleted rows, gives true.
		return cr.delete(DigitalClockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
	}
	
}
