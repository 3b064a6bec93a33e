/*
 * Holds one RSS reader instance's settings: colours, auto-reload, height, last update time and the
 * chosen feeds as a comma-separated id string. getFeedIds and addFeedId read and append that
 * string, and onAddToDatabase copies every field into ContentValues under its column name.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

public class Config {

	/**
	 * -1 means no database row yet, and onAddToDatabase then leaves out "_id".
	 */
	public int id = -1;
	public int instanceId;
	/**
	 * ARGB values: a mostly opaque dark background and opaque white text.
	 */
	public int bgColor = 0xeb191919;
	public int textColor = 0xffffffff;
	public boolean autoReload = false;
	public int autoReloadInterval;
	public int height = PrefUtil.getDefaultRSSReaderWidgetHeight();
	public long lastUpdateTime;
	public String feedIds;

	public boolean hasFeed() {
		return !TextUtils.isEmpty(feedIds);
	}

	/**
	 * Splits on commas, so "3,5" gives {3, 5}; null or "" gives an empty array.
	 */
	public int[] getFeedIds() {
		if (!TextUtils.isEmpty(feedIds)) {
			String[] ids = feedIds.split(",");
			int[] fIds = new int[ids.length];
			int i = 0;
			for (String id : ids) {
				fIds[i++] = Utilities.getInt(id);
			}
			return fIds;
		}

		return new int[0];
	}

	public void addFeedId(int id) {
		// The first id is written without a comma; after that each id is appended after one, for
		// example "3" then "3,5".
		if (TextUtils.isEmpty(feedIds)) {
			feedIds = String.valueOf(id);
		} else {
			feedIds = new StringBuilder(feedIds).append(",").append(id)
					.toString();
		}
	}

	public void onAddToDatabase(ContentValues values) {
		if (id != -1) {
			values.put("_id", id);
		}

		values.put("instanceId", instanceId);
		values.put("bgcolor", bgColor);
		values.put("textColor", textColor);
		values.put("autoReload", autoReload);
		values.put("autoReloadInterval",
				autoReloadInterval);
		values.put("height", height);
		values.put("lastUpdateTime", lastUpdateTime);
		values.put("feedIds", feedIds);
	}

}
