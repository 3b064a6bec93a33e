/*
 * Defines where the weather widget keeps its data: the config and weather tables of weather.db,
 * with a content URI for each built from the authority and the table name. The constructor passes
 * both table names to TableProvider, and createOpenHelper returns the helper that opens the file.
 * Any version change drops both tables and recreates them empty, so stored configs and cached
 * weather are lost on upgrade.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.freshface.provider.TableProvider;

/**
 * Stores the weather widgets' configs and their cached weather in weather.db.
 */
public class WeatherProvider extends TableProvider {
    /**
     * Private here, unlike in StockProvider; other classes reach the tables through the two public
     * URIs.
     */
    private static final String AUTHORITY = "com.galnovio.freshface.weather";
    private static final String DATABASE_NAME = "weather.db";
    // Utilities.importWeatherDatabase reads text_color from version 4 and the auto reload pair
    // from version 5.
    private static final int DATABASE_VERSION = 5;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_WEATHER = "weather";

    /**
     * Built from the table constants, so renaming a table renames its URI path too.
     */
    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_CONFIG);
    public static final Uri WEATHER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_WEATHER);

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CONFIG + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "instance_id INTEGER,"
                    + "color INTEGER,"
                    + "text_color INTEGER,"
                    + "country_name TEXT,"
                    + "city_name TEXT,"
                    + "city_zipcode TEXT,"
                    + "unit_system TEXT,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER,"
                    + "lastWeatherUpdateTime INTEGER"
                    + ");");
            // Shares the instance_id and city_zipcode column names with config, but the schema
            // declares no link between the two tables.
            db.execSQL("CREATE TABLE " + TABLE_WEATHER + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "windSpeed TEXT,"
                    + "windDirection TEXT,"
                    + "condition TEXT,"
                    + "humidity TEXT,"
                    + "iconId INTEGER,"
                    + "day_of_week TEXT,"
                    + "date TEXT,"
                    + "cur_temp INTEGER,"
                    + "low_temp INTEGER,"
                    + "longitude INTEGER,"
                    + "city_zipcode TEXT,"
                    + "instance_id INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS lets the drop run even when a table is absent. oldVersion is ignored, so
            // every upgrade path ends with the same empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER);
            onCreate(db);
        }
    }

    public WeatherProvider() {
        super(TABLE_CONFIG, TABLE_WEATHER);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return new DatabaseHelper(context);
    }
}
