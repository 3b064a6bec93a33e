/*
 * Widget item that carries an edit intent and a screen icon; when stored, it adds the intent as a
 * URI string to the values the parent writes.
 */
package com.galnovio.freshface.ui.models;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.galnovio.freshface.Constants;

public class ExternalWidget extends Widget {
	/**
	 * Represents a intent for modify external widget
	 */
	public Intent intent;
	/**
	 * Reprensents screen icon
	 */
	public Drawable icon;
	
	/**
	 * Typed as an app widget, the same item and sub type AppWidgetInfo sets.
	 */
	public ExternalWidget() {
		itemType = Constants.ITEM_TYPE_WIDGET;
		subType = Constants.SUB_TYPE_APP_WIDGET;
	}
	
	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("intent", intent.toURI());
	}

}
