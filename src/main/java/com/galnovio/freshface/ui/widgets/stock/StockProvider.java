/*
 * Defines where the stock widget keeps its data: the SQLite file stock.db with a config table and
 * a quote table, and a content URI for each, both under one authority. The constructor passes the
 * two table names to TableProvider, and createOpenHelper returns the helper that opens the file.
 * The helper creates both tables the first time the file is opened, and does nothing on a later
 * version change.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.freshface.provider.TableProvider;

/**
 * stock.db: the widget configs (table config, one row per instance) and the last quote of each
 * symbol (table quote, one row per symbol whatever its case, shared by all instances).
 */
public class StockProvider extends TableProvider {

    /**
     * Package-private; both content URIs below start from it, so a change here changes both.
     */
    static final String AUTHORITY = "com.galnovio.freshface.stock";

    public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
    public static final Uri QUOTE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/quote");

    private static final String DATABASE_NAME = "stock.db";
    /**
     * Raising this runs onUpgrade, which is empty, so existing tables would keep their old
     * columns.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CONFIG = "config";
    private static final String TABLE_QUOTE = "quote";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CONFIG + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "instanceId INTEGER,"
                    + "textColor INTEGER,"
                    + "symbols TEXT,"
                    + "showChangePercent INTEGER,"
                    + "showStockName INTEGER,"
                    + "autoReload INTEGER,"
                    + "autoReloadInterval INTEGER,"
                    + "height INTEGER,"
                    + "lastUpdateTime INTEGER"
                    + ");");
            db.execSQL("CREATE TABLE " + TABLE_QUOTE + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "symbol TEXT COLLATE NOCASE UNIQUE ON CONFLICT REPLACE,"
                    + "name TEXT,"
                    + "exchange TEXT,"
                    + "timeStamp TEXT,"
                    + "price TEXT,"
                    + "change TEXT,"
                    + "changePercent TEXT,"
                    + "open TEXT,"
                    + "high TEXT,"
                    + "low TEXT,"
                    + "volume TEXT,"
                    + "marketCap TEXT,"
                    + "peratio TEXT,"
                    + "dividendYield TEXT,"
                    + "link TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public StockProvider() {
        super(TABLE_CONFIG, TABLE_QUOTE);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return new DatabaseHelper(context);
    }
}
