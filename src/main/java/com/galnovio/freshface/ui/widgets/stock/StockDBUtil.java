/*
 * Maps the stock widget's model classes to rows through the content resolver and StockProvider's
 * URIs. Configs are keyed by instanceId, the widget instance, rather than by _id, and quotes are
 * keyed by symbol. Writes go through Config.onAddToDatabase and Quote.onAddToDatabase, and reads
 * rebuild the objects column by column, so the column names in both places must agree.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that read and write the stock widget configs and the cached quotes through
 * StockProvider.
 */
public class StockDBUtil {

    /**
     * Returns null when no row has this instance id or a column is missing.
     */
    public static Config getConfig(Context context, int instanceId) {
        ContentResolver cr = context.getContentResolver();
        Config config = null;

        Cursor c = cr.query(StockProvider.CONFIG_CONTENT_URI, null, "instanceId=?",
                new String[] { String.valueOf(instanceId) }, null);
        try {
            // Only the first row is read when several share an instance id; with none, config
            // stays null.
            if (c.moveToFirst()) {
                config = new Config();
                config.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                config.instanceId = c.getInt(c.getColumnIndexOrThrow("instanceId"));
                config.textColor = c.getInt(c.getColumnIndexOrThrow("textColor"));
                // The list is always a new mutable one, empty when no symbol is stored.
                String symbols = c.getString(c.getColumnIndexOrThrow("symbols"));
                config.symbols = new ArrayList<String>();
                if (!TextUtils.isEmpty(symbols)) {
                    // "^DJI,AAPL" gives [^DJI, AAPL]; split drops trailing empty parts, so "AAPL,"
                    // gives [AAPL].
                    config.symbols.addAll(Arrays.asList(symbols.split(",")));
                }
                // A stored 1 reads as true, any other value as false.
                config.showChangePercent = c.getInt(c.getColumnIndexOrThrow("showChangePercent")) == 1;
                config.showStockName = c.getInt(c.getColumnIndexOrThrow("showStockName")) == 1;
                config.autoReload = c.getInt(c.getColumnIndexOrThrow("autoReload")) == 1;
                config.autoReloadInterval = c.getInt(c.getColumnIndexOrThrow("autoReloadInterval"));
                config.height = c.getInt(c.getColumnIndexOrThrow("height"));
                config.lastUpdateTime = c.getLong(c.getColumnIndexOrThrow("lastUpdateTime"));
            }
        } catch (IllegalArgumentException e) {
            config = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return config;
    }

    public static void insertConfig(Context context, Config config) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // Rows are written as onAddToDatabase lays them out; nothing here checks that the instance
        // id is new.
        config.onAddToDatabase(cv);
        cr.insert(StockProvider.CONFIG_CONTENT_URI, cv);
    }

    /**
     * Updates the row with the config's instance id; it never creates one.
     */
    public static void saveConfig(Context context, Config config) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // For a loaded config the values carry its own _id, so updating by instanceId writes the
        // same key back.
        config.onAddToDatabase(cv);
        cr.update(StockProvider.CONFIG_CONTENT_URI, cv, "instanceId=?",
                new String[] { String.valueOf(config.instanceId) });
    }

    public static void deleteConfig(Context context, int instanceId) {
        ContentResolver cr = context.getContentResolver();
        // Removes every row of this instance, duplicates included.
        cr.delete(StockProvider.CONFIG_CONTENT_URI, "instanceId=?",
                new String[] { String.valueOf(instanceId) });
    }

    /**
     * The last stored quote of the symbol, matched whatever its case, or null.
     */
    public static Quote getQuote(Context context, String symbol) {
        ContentResolver cr = context.getContentResolver();
        Quote quote = null;

        Cursor c = cr.query(StockProvider.QUOTE_CONTENT_URI, null, "symbol=?",
                new String[] { symbol }, null);
        try {
            // Only the first matching row is read.
            if (c.moveToFirst()) {
                quote = new Quote();
                quote.symbol = c.getString(c.getColumnIndexOrThrow("symbol"));
                quote.name = c.getString(c.getColumnIndexOrThrow("name"));
                quote.exchange = c.getString(c.getColumnIndexOrThrow("exchange"));
                quote.timeStamp = c.getString(c.getColumnIndexOrThrow("timeStamp"));
                quote.price = c.getString(c.getColumnIndexOrThrow("price"));
                quote.change = c.getString(c.getColumnIndexOrThrow("change"));
                quote.changePercent = c.getString(c.getColumnIndexOrThrow("changePercent"));
                quote.open = c.getString(c.getColumnIndexOrThrow("open"));
                quote.high = c.getString(c.getColumnIndexOrThrow("high"));
                quote.low = c.getString(c.getColumnIndexOrThrow("low"));
                quote.volume = c.getString(c.getColumnIndexOrThrow("volume"));
                quote.marketCap = c.getString(c.getColumnIndexOrThrow("marketCap"));
                quote.peratio = c.getString(c.getColumnIndexOrThrow("peratio"));
                quote.dividendYield = c.getString(c.getColumnIndexOrThrow("dividendYield"));
                quote.link = c.getString(c.getColumnIndexOrThrow("link"));
            }
        } catch (IllegalArgumentException e) {
            quote = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return quote;
    }

    /**
     * Each quote replaces the stored one of its symbol.
     */
    public static void saveQuotes(Context context, List<Quote> quotes) {
        ContentResolver cr = context.getContentResolver();
        // One ContentValues per quote, in list order; an empty list sends an empty array.
        ContentValues[] values = new ContentValues[quotes.size()];
        int i = 0;
        for (Quote quote : quotes) {
            values[i] = new ContentValues();
            quote.onAddToDatabase(values[i]);
            i++;
        }
        cr.bulkInsert(StockProvider.QUOTE_CONTENT_URI, values);
    }

    /**
     * Bulk-inserts raw config rows; true only when every row went in.
     */
    public static boolean insertAll(Context context, ContentValues[] values) {
        ContentResolver cr = context.getContentResolver();
        // bulkInsert returns the number of rows inserted, so three values with two inserted gives
        // false.
        return cr.bulkInsert(StockProvider.CONFIG_CONTENT_URI, values) == values.length;
    }

    /**
     * Deletes every config row.
     */
    public static boolean deleteAll(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Any non-negative count, zero included, gives true.
        return cr.delete(StockProvider.CONFIG_CONTENT_URI, null, null) >= 0;
    }
}
