/*
 * Holds one scores widget instance's settings as public fields, with defaults for colors and
 * height, and copies them into ContentValues under the column names ESPNDBUtil reads back.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.content.ContentValues;

import com.galnovio.freshface.utils.PrefUtil;

public class Config {

    public int id = -1;

    public int instanceId;
    public int panel;
    public int bgColor = 0xeb191919;
    public int textColor = 0xff000000;
    public String league;
    public int height = PrefUtil.getDefaultESPNWidgetHeight();
    public long lastUpdateTime;

    public boolean autoReload = false;
    public int autoReloadInterval;

    public void onAddToDatabase(ContentValues cv) {
        // -1 marks an unsaved config, which leaves the _id column out.
        if (id != -1) {
            cv.put("_id", id);
        }
        cv.put("instanceId", instanceId);
        cv.put("currentPanel", panel);
        cv.put("bgcolor", bgColor);
        cv.put("textColor", textColor);
        cv.put("league", league);
        cv.put("height", height);
        cv.put("lastUpdateTime", lastUpdateTime);

        cv.put("autoReload", autoReload);
        cv.put("autoReloadInterval", autoReloadInterval);
    }
}
