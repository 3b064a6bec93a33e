/*
 * Describes a placed widget: its type codes, cell span and position, layout resource, and an
 * optional photo. The static make methods each return a new widget with fixed type, span and
 * layout; stock, ESPN and RSS reader heights come from PrefUtil. The copy constructor takes the
 * layout fields from another widget and then reapplies those preference heights. writePhoto and
 * deletePhoto keep the photo in a file named by id, so both do nothing while id is -1.
 */
package com.galnovio.freshface.ui.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Represents a widget.
 * 
 */
public class Widget extends ItemInfo {

	/**
	 * Layout resource inflated for this widget, set by each factory.
	 */
	public int layoutResource;
	/**
	 * Photo kept in memory; writePhoto stores it to disk.
	 */
	public Bitmap photo;

	public Widget() {
		
	}
	
	/**
	 * Copies type, span, layout and cell position only; id and photo stay at their defaults.
	 */
	public Widget(Widget widget) {
		itemType = widget.itemType;
		subType = widget.subType;
		spanX = widget.spanX;
		spanY = widget.spanY;
		layoutResource = widget.layoutResource;
		cellX = widget.cellX;
		cellY = widget.cellY;

		// Stock, ESPN and RSS reader widgets take their height from preferences
		switch (subType) {
		case Constants.SUB_TYPE_WIDGET_STOCK:
			spanY = PrefUtil.getDefaultStockWidgetHeight();
			break;
		case Constants.SUB_TYPE_WIDGET_ESPN:
			spanY = PrefUtil.getDefaultESPNWidgetHeight();
			break;
		case Constants.SUB_TYPE_WIDGET_RSS_READER:
			spanY = PrefUtil.getDefaultRSSReaderWidgetHeight();
			break;
		}

	}
	
	/**
	 * Each factory fills in item type, sub type, span and layout; spans are in cells, here 2 by 2.
	 */
	public static Widget makePhotoFrame() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_PHOTO_FRAME;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_photo_frame;
		return w;
	}
	
	public static Widget makeAnalogClock() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_analog_clock;
		return w;
	}

	/**
	 * Full width of 4 cells, height read from preferences at creation time.
	 */
	public static Widget makeESPN() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_ESPN;
		w.spanX = 4;
		w.spanY = PrefUtil.getDefaultESPNWidgetHeight();
		w.layoutResource = R.layout.widget_espn;
		return w;
	}

	public static Widget makeRSSReader() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_RSS_READER;
		w.spanX = 4;
		w.spanY = PrefUtil.getDefaultRSSReaderWidgetHeight();
		w.layoutResource = R.layout.widget_rss_reader;
		return w;
	}


	public static Widget makeQuickNote() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_QUICK_NOTE;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_quick_note;
		return w;
	}

	public static Widget makeQuickTweet() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_QUICK_TWEET;
		w.spanX = 4;
		w.spanY = 1;
		w.layoutResource = R.layout.widget_quick_tweet;
		return w;
	}

	public static Widget makeMusic() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_MUSIC;
		w.spanX = 4;
		w.spanY = 1;
		w.layoutResource = R.layout.widget_music;
		return w;
	}

	public static Widget makeShowtimes() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_SHOWTIMES;
		w.spanX = 4;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_showtimes;
		return w;
	}

	public static Widget makeCalendar() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_CALENDAR;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_calendar;
		return w;
	}

	public static Widget makeFacebook() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = 17;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.facebook_widget_main;
		return w;
	}

	public static Widget makeStock() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_STOCK;
		w.spanX = 4;
		w.spanY = PrefUtil.getDefaultStockWidgetHeight();
		w.layoutResource = R.layout.widget_stock;
		return w;
	}

	public static Widget makeDigitalClock() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK;
		w.spanX = 4;
		w.spanY = 1;
		w.layoutResource = R.layout.widget_digital_clock;
		return w;
	}

	/**
	 * Shares the digital clock sub type and differs only in its 2 by 2 span and layout.
	 */
	public static Widget makeSquareDigitalClock() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK;
		w.spanX = 2;
		w.spanY = 2;
		w.layoutResource = R.layout.widget_square_digital_clock;
		return w;
	}

	public static Widget makeSearch() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_SEARCH;
		w.spanX = 4;
		w.spanY = 1;
		w.layoutResource = R.layout.widget_search;
		return w;
	}
	
	public static Widget makeWeather() {
		Widget w = new Widget();
		w.itemType = Constants.ITEM_TYPE_WIDGET;
		w.subType = Constants.SUB_TYPE_WIDGET_WEATHER;
		w.spanX = 4;
		w.spanY = 1;
		w.layoutResource = R.layout.widget_weather;
		return w;
	}
	
	/**
	 * Skips when there is no photo or id is -1, because the file name is built from id.
	 */
	public void writePhoto() {
		if (photo != null && id != -1) {
			// Starting buffer capacity at 4 bytes per pixel, so a 200 by 150 photo reserves 120000
			// bytes.
			int size = photo.getWidth() * photo.getHeight() * 4;
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			try {
				// JPEG at quality 100; the buffer is filled first, then saved to the file in one
				// call.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				File f = new File(getPhotoFileName());
				Utilities.saveFile(out.toByteArray(), f, true);
			} catch (IOException e) {
				// A failed write is only logged; the in-memory photo is kept.
				Log.w("FreshFace", "Could not write photo");
			}
		}
	}
	
	public void deletePhoto() {
		// Deletes only an existing file, and only once an id has been assigned.
		if (id != -1) {
			File f = new File(getPhotoFileName());
			if (f.exists()) {
				f.delete();
			}
		}
	}
	
	public String getPhotoFileName() {
		// Id 5 gives photoframe_5.jpg in the app's files folder.
		return "/data/data/com.galnovio.freshface/files/photoframe_" + id + ".jpg";
	}
}
