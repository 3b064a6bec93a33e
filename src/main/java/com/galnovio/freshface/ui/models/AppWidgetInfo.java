package com.galnovio.freshface.ui.models;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;

import com.galnovio.freshface.Constants;

/**
 * Represents a widget defined by an AppWidget.
 * 
 */
public class AppWidgetInfo extends ItemInfo {
	/**
	 * Identifier for this widget when talking with
	 * {@link android.appwidget.AppWidgetManager} for updates.
	 */
	public int appWidgetId;

	public AppWidgetHostView hostView = null;

	/**
	 * Item type 3 with sub-type 8 is the same pair that ExternalWidget sets.
	 */
	public AppWidgetInfo(int appWidgetId) {
		itemType = Constants.ITEM_TYPE_WIDGET;
		subType = Constants.SUB_TYPE_APP_WIDGET;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// Saved next to the base item columns under the key "appWidgetId".
		values.put("appWidgetId", appWidgetId);
	}

	@Override
	public String toString() {
		// Gives only the widget id, e.g. "42".
		return Integer.toString(appWidgetId);
	}
}
