package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.ContentValues;

public class Config {
	/**
	 * -1 means not yet stored; onAddToDatabase then leaves "_id" out.
	 */
	public int id = -1;
	public int instanceId;
	public String countryName;
	public String cityName;
	public String timeZoneId;
	public boolean showDateLabel;
	public boolean showTimeZoneLabel;
	
	/**
	 * Writes every field under its provider column name; getConfig reads the two flags back as
	 * integers equal to 1.
	 */
	public void onAddToDatabase(ContentValues values) {
        if (id != -1) {
            values.put("_id", id);
        }
        values.put("instance_id", instanceId);
        values.put("country_name", countryName);
        values.put("city_name", cityName);
        values.put("timeZoneId", timeZoneId);
        values.put("show_date_label", showDateLabel);
        values.put("show_time_zone_label", showTimeZoneLabel);
	}
}
