/*
 * Holds the weather settings for one widget instance. onAddToDatabase writes them into
 * ContentValues under the column names that WeatherDBUtil.getConfig reads back.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.ContentValues;
import android.graphics.Color;

public class Config {

    public Config() {
    }

    /**
     * -1 means the config has not been stored yet. onAddToDatabase then leaves out _id.
     */
    public int id = -1;
    public int instanceId;
    public int bgColor = 0xeb191919;
    public int textColor = Color.BLACK;
    public String countryName;
    public String cityName;
    public String cityZipcode;
    public String unitSystem;
    public boolean autoReload;
    public int autoReloadInterval;
    public long lastWeatherUpdateTime;

    public void onAddToDatabase(ContentValues values) {
        if (id != -1) {
            values.put("_id", id);
        }
        values.put("instance_id", instanceId);
        values.put("color", bgColor);
        values.put("text_color", textColor);
        values.put("country_name", countryName);
        values.put("city_name", cityName);
        values.put("city_zipcode", cityZipcode);
        values.put("unit_system", unitSystem);
        // A boolean is stored here, and WeatherDBUtil reads it back as an integer where only 1
        // means true.
        values.put("autoReload", autoReload);
        values.put("autoReloadInterval", autoReloadInterval);
        values.put("lastWeatherUpdateTime", lastWeatherUpdateTime);
    }

    /**
     * True only for "SI" in any letter case. A null unitSystem gives false, which means
     * Fahrenheit.
     */
    public boolean useCelsius() {
        return "SI".equalsIgnoreCase(unitSystem);
    }

}
