/*
 * Static helpers that read and write widget configs and cached weather rows through
 * WeatherProvider content URIs. Configs are looked up, updated and deleted by instance_id. Weather
 * rows are deleted by instance_id but read back by city_zipcode. Column names must match
 * Config.onAddToDatabase and Weather.onAddToDatabase. An IllegalArgumentException from
 * getColumnIndexOrThrow is swallowed, so a missing column yields null, false or a list with
 * whatever rows were read before it.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WeatherDBUtil {
    /**
     * Uses only the first matching row. It returns null when there is no row or a required column
     * is missing.
     */
    public static Config getConfig(Context context, int instanceId) {
        ContentResolver resolver = context.getContentResolver();
        Config info = null;

        Cursor c = resolver.query(WeatherProvider.CONFIG_CONTENT_URI, null, "instance_id=?",
                new String[] {
                        String.valueOf(instanceId)
                }, null);
        try {
            if (c.moveToFirst()) {
                int idIndex = c.getColumnIndexOrThrow("_id");
                int instanceIdIndex = c.getColumnIndexOrThrow("instance_id");
                int bgColorIndex = c.getColumnIndexOrThrow("color");
                int textColorIndex = c.getColumnIndexOrThrow("text_color");
                int unitSystemIndex = c.getColumnIndexOrThrow("unit_system");
                int cityZipcodeIndex = c.getColumnIndexOrThrow("city_zipcode");
                int countryNameIndex = c.getColumnIndexOrThrow("country_name");
                int cityNameIndex = c.getColumnIndexOrThrow("city_name");
                int autoReloadIndex = c.getColumnIndexOrThrow("autoReload");
                int autoReloadIntervalIndex = c.getColumnIndexOrThrow("autoReloadInterval");
                int lastWeatherUpdateTimeIndex = c.getColumnIndexOrThrow("lastWeatherUpdateTime");

                info = new Config();
                info.id = c.getInt(idIndex);
                info.instanceId = c.getInt(instanceIdIndex);
                info.bgColor = c.getInt(bgColorIndex);
                info.textColor = c.getInt(textColorIndex);
                // A stored 0 (Color.TRANSPARENT) is read as white, so a fully transparent text
                // color never comes back from the database.
                if (info.textColor == Color.TRANSPARENT) {
                    info.textColor = Color.WHITE;
                }
                info.countryName = c.getString(countryNameIndex);
                info.cityZipcode = c.getString(cityZipcodeIndex);
                info.cityName = c.getString(cityNameIndex);
                info.unitSystem = c.getString(unitSystemIndex);
                // Only the integer 1 means true.
                info.autoReload = c.getInt(autoReloadIndex) == 1;
                info.autoReloadInterval = c.getInt(autoReloadIntervalIndex);
                info.lastWeatherUpdateTime = c.getLong(lastWeatherUpdateTimeIndex);
            }
        } catch (IllegalArgumentException e) {
            // Just ignore.
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return info;
    }

    /**
     * Inserts a new row. When info.id is -1, _id is omitted.
     */
    public static void insertConfig(Context context, Config info) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        info.onAddToDatabase(values);
        resolver.insert(WeatherProvider.CONFIG_CONTENT_URI, values);
    }

    public static void deleteConfig(Context context, int instanceId) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(WeatherProvider.CONFIG_CONTENT_URI, "instance_id=?", new String[] {
            String.valueOf(instanceId)
        });
    }

    /**
     * Calls only update, matching rows on info.instanceId. It never inserts, so the config must
     * have been created with insertConfig first.
     */
    public static void saveConfig(Context context, Config info) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        info.onAddToDatabase(values);

        resolver.update(WeatherProvider.CONFIG_CONTENT_URI, values, "instance_id=?",
                new String[] {
                    String.valueOf(info.instanceId)
                });
    }

    /**
     * Applies the same "SI" rule as Config.useCelsius, but reads the unit straight from the stored
     * row. It returns false (Fahrenheit) when no row exists.
     */
    public static boolean isUseCelsius(Context context, int instanceId) {
        ContentResolver resolver = context.getContentResolver();
        boolean useCelsius = false;

        Cursor c = resolver.query(WeatherProvider.CONFIG_CONTENT_URI, null, "instance_id=?",
                new String[] {
                        String.valueOf(instanceId)
                }, null);
        try {
            if (c.moveToFirst()) {
                int unitSystemIndex = c.getColumnIndexOrThrow("unit_system");
                String unitSystem = c.getString(unitSystemIndex);
                useCelsius = "SI".equalsIgnoreCase(unitSystem);
            }
        } catch (IllegalArgumentException e) {
            // Just ignore.
        } finally {
            c.close();
        }

        return useCelsius;
    }

    /**
     * Selects by city_zipcode, so rows stored for any instance that shares the zipcode are all
     * returned. It returns an empty list, never null, when nothing matches.
     */
    public static List<Weather> getWeatherInfo(Context context, Config config) {
        ContentResolver resolver = context.getContentResolver();
        List<Weather> weathers = new ArrayList<Weather>();

        Cursor c = resolver.query(WeatherProvider.WEATHER_CONTENT_URI, null, "city_zipcode=?",
                new String[] {
                        config.cityZipcode
                }, null);
        try {
            if (c.moveToFirst()) {
                int windSpeedIndex = c.getColumnIndexOrThrow("windSpeed");
                int windDirectionIndex = c
                        .getColumnIndexOrThrow("windDirection");
                int conditionIndex = c.getColumnIndexOrThrow("condition");
                int humidityIndex = c.getColumnIndexOrThrow("humidity");
                int iconIdIndex = c.getColumnIndexOrThrow("iconId");
                int dateIndex = c.getColumnIndexOrThrow("date");
                int dayOfWeekIndex = c.getColumnIndexOrThrow("day_of_week");

                int curTempIndex = c.getColumnIndexOrThrow("cur_temp");
                int lowIndex = c.getColumnIndexOrThrow("low_temp");
                // The high temperature lives in the "longitude" column, mirroring
                // Weather.onAddToDatabase.
                int highIndex = c.getColumnIndexOrThrow("longitude");

                do {
                    Weather weather = new Weather();
                    weather.windSpeed = c.getString(windSpeedIndex);
                    weather.windDirection = c.getString(windDirectionIndex);
                    weather.condition = c.getString(conditionIndex);
                    weather.humidity = c.getString(humidityIndex);
                    weather.iconId = c.getInt(iconIdIndex);
                    weather.date = c.getString(dateIndex);
                    weather.dayOfWeek = c.getString(dayOfWeekIndex);
                    
                    weather.curTemp = c.getInt(curTempIndex);
                    weather.lowTemp = c.getInt(lowIndex);
                    weather.highTemp = c.getInt(highIndex);
                    
                    // Rows with an empty or null date are skipped.
                    if (!TextUtils.isEmpty(weather.date)) {
                        weathers.add(weather);
                    }
                } while (c.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            // Just ignore.
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return weathers;
    }

    /**
     * A null list leaves the cache untouched. A non-null list replaces this instance's rows: the
     * old rows are deleted first, so an empty list clears them. Each row is tagged with the
     * zipcode and instance id that getWeatherInfo and the delete rely on.
     */
    public static void updateWeathers(Context context, List<Weather> weathers, Config config) {
        if (weathers != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(WeatherProvider.WEATHER_CONTENT_URI, "instance_id=?", new String[] { String.valueOf(config.instanceId)});

            ContentValues[] values = new ContentValues[weathers.size()];
            int count = 0;
            for (Weather w : weathers) {
                values[count] = new ContentValues();
                w.onAddToDatabase(values[count]);
                values[count].put("city_zipcode", config.cityZipcode);
                values[count].put("instance_id", config.instanceId);
                count++;
            }

            resolver.bulkInsert(WeatherProvider.WEATHER_CONTENT_URI, values);
        }
    }

    /**
     * Bulk-inserts into the config table. It returns true only when the insert count equals the
     * number of values, so a partial insert reports false.
     */
    public static boolean insertAll(Context context, ContentValues[] values) {
        ContentResolver resolver = context.getContentResolver();
        int count = resolver.bulkInsert(WeatherProvider.CONFIG_CONTENT_URI, values);
        return count == values.length;
    }

    /**
     * Deletes every config row. It returns true whenever the provider reports a non-negative
     * count.
     */
    public static boolean deleteAll(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int count = resolver.delete(WeatherProvider.CONFIG_CONTENT_URI, null, null);
        return count >= 0;
    }
}
