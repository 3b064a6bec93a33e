/*
 * Holds one day's weather report. It is Serializable so a list of reports can travel in an Intent
 * extra to WeatherForecast. onAddToDatabase writes the columns that WeatherDBUtil.getWeatherInfo
 * reads back.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Weather information class
 */
public class Weather implements Serializable {
    private static final long serialVersionUID = -5363097077964595905L;

    public Weather() {
    }

    public String windSpeed;
    public String windDirection;
    public String condition;
    public String humidity;
    public int iconId;
    public String date;
    public String dayOfWeek;
    
    /**
     * Starts at Integer.MIN_VALUE, while lowTemp and highTemp start at 0.
     */
    public int curTemp = Integer.MIN_VALUE;
    public int lowTemp;
    public int highTemp;

    /**
     * Writes only the report fields. WeatherDBUtil.updateWeathers adds city_zipcode and
     * instance_id to each row before inserting it.
     */
    public void onAddToDatabase(ContentValues values) {
        values.put("windSpeed", windSpeed);
        values.put("windDirection", windDirection);
        values.put("condition", condition);
        values.put("humidity", humidity);
        values.put("iconId", iconId);
        values.put("day_of_week", dayOfWeek);
        values.put("date", date);

        values.put("cur_temp", curTemp);
        values.put("low_temp", lowTemp);
        // the high temperature is stored in the "longitude" column
        values.put("longitude", highTemp);
     }
    
}
