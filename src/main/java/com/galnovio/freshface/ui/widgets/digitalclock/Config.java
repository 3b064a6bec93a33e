/*
 * Holds one digital clock instance's settings and copies them into ContentValues under the column
 * names that DCDBUtil reads back.
 */
package com.galnovio.freshface.ui.widgets.digitalclock;

import android.content.ContentValues;

public class Config {

	public boolean use24Hours;
	public boolean squareStyle;
	public int bgColor = 0xeb191919;
	public int textColor = 0xff000000;
	
	public int id = -1;
	public int instanceId;
	
	public String countryName;
	public String cityName;
	
	public String timeZoneId;
	
	public void onAddToDatabase(ContentValues values) {
		// An id of -1 marks a config without a row id, so no "_id" value is put.
		if (this.id != -1) {
			values.put("_id", id);
		}
		values.put("instance_id", instanceId);
		values.put("_24_hours", use24Hours);
		values.put("square_style", squareStyle);
		values.put("color", bgColor);
		values.put("text_color", textColor);
		
		values.put("country_name", countryName);
		values.put("city_name", cityName);
		values.put("timeZoneId", timeZoneId);
	}
	
}
