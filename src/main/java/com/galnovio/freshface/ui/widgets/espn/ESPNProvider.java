/*
 * Backs the widget's three content URIs with one SQLite file. The constructor hands TableProvider
 * the table names, and createOpenHelper gives it the helper that builds the schema when the file
 * is first created. News and score rows carry the instanceId of the widget they belong to, so one
 * instance's rows are reached by filtering on that column.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.freshface.provider.TableProvider;

/**
 * Stores the ESPN widget's per-instance config and its cached news and scores in espn.db.
 * Every table is keyed by instanceId; the config table is what Utilities.importESPNDatabase
 * reads back from a backup.
 */
public class ESPNProvider extends TableProvider {

    public static final String AUTHORITY = "com.galnovio.freshface.espn";

    /**
     * Each URI's path segment matches one of the table names below.
     */
    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri NEWS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/news");
    public static final Uri SCORE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/score");

    private static final String DATABASE_NAME = "espn.db";
    // Utilities.importESPNDatabase reads lastUpdateTime, autoReload and autoReloadInterval only
    // from version 2 on.
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_NEWS = "news";
    private static final String TABLE_SCORE = "score";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per widget instance: league, shown panel, colors, height, and the reload
            // settings with the time of the last update.
            db.execSQL("CREATE TABLE " + TABLE_CONFIG + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "instanceId INTEGER,"
                    + "league TEXT,"
                    + "currentPanel INTEGER,"
                    + "bgcolor INTEGER,"
                    + "textColor INTEGER,"
                    + "height INTEGER,"
                    + "lastUpdateTime INTEGER,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER"
                    + ");");
            // Cached headlines with their links.
            db.execSQL("CREATE TABLE " + TABLE_NEWS + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "headline TEXT,"
                    + "link TEXT,"
                    + "instanceId INTEGER"
                    + ");");
            // Cached games; apart from the ids, every field is a TEXT column, scores included.
            db.execSQL("CREATE TABLE " + TABLE_SCORE + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "gameId TEXT,"
                    + "link TEXT,"
                    + "homeTeam TEXT,"
                    + "homeScore TEXT,"
                    + "awayScore TEXT,"
                    + "awayTeam TEXT,"
                    + "status TEXT,"
                    + "statusId TEXT,"
                    + "statusLine TEXT,"
                    + "instanceId INTEGER"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ESPNProvider() {
        // All three tables are handed to the base provider.
        super(TABLE_CONFIG, TABLE_NEWS, TABLE_SCORE);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return new DatabaseHelper(context);
    }
}
