/*
 * Holds the stock widget settings of one instance and copies them into ContentValues under the
 * column names that StockDBUtil reads back.
 */
package com.galnovio.freshface.ui.widgets.stock;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galnovio.freshface.utils.PrefUtil;

import java.util.List;

/**
 * Per-instance settings row of the stock widget. An id of -1 means the row has not been stored
 * yet, so onAddToDatabase leaves out _id and the provider assigns one.
 */
public class Config {

    public int id = -1;

    public int instanceId;
    /**
     * Opaque white in ARGB.
     */
    public int textColor = 0xffffffff;
    /**
     * Stored comma-joined in the symbols column, e.g. "^DJI,^IXIC".
     */
    public List<String> symbols;
    public boolean showChangePercent = false;
    public boolean showStockName = false;
    public boolean autoReload = false;
    /**
     * In minutes.
     */
    public int autoReloadInterval;
    /**
     * Read from PrefUtil each time a Config is built.
     */
    public int height = PrefUtil.getDefaultStockWidgetHeight();
    public long lastUpdateTime;

    public void onAddToDatabase(ContentValues cv) {
        if (id != -1) {
            cv.put("_id", id);
        }
        cv.put("instanceId", instanceId);
        cv.put("textColor", textColor);
        // A null list stores null and an empty one an empty string; getConfig turns both back into
        // an empty list.
        cv.put("symbols", symbols == null ? null : TextUtils.join(",", symbols));
        // The booleans are stored as 1 or 0, which getConfig compares with 1.
        cv.put("showChangePercent", showChangePercent);
        cv.put("showStockName", showStockName);
        cv.put("autoReload", autoReload);
        cv.put("autoReloadInterval", autoReloadInterval);
        cv.put("height", height);
        cv.put("lastUpdateTime", lastUpdateTime);
    }
}
