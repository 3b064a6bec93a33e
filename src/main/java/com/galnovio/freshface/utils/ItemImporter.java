/*
 * Fills the launcher's item table from a favorites XML document, which comes either from an app
 * resource or from a string. Each favorite element becomes one row on the desktop container,
 * inserted without notification. A row is a built-in widget, a live folder, or an application
 * shortcut resolved through the PackageManager. The two public entry points only build a parser
 * and pass it to the private importItems, which does all the parsing and error handling.
 */
package com.galnovio.freshface.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.provider.LiveFolders;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.provider.AHomeProvider;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ItemImporter {
    private static final String TAG_FAVORITES = "favorites";
    private static final String TAG_FAVORITE = "favorite";
    private static final String ATTRIBUTE_CLASS = "class";
    private static final String ATTRIBUTE_PACKAGE = "package";
    private static final String ATTRIBUTE_X = "x";
    private static final String ATTRIBUTE_Y = "y";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_SUB_TYPE = "subType";
    private static final String ATTRIBUTE_SCREEN = "screen";
    private static final String ATTRIBUTE_URI = "uri";
    private static final String ATTRIBUTE_TITLE_REF = "title_ref";
    private static final String ATTRIBUTE_DISPLAY_MODE = "displayMode";
    private static final String ATTRIBUTE_SPAN_X = "spanX";
    private static final String ATTRIBUTE_SPAN_Y = "spanY";
    
    /**
     * Reads favorite elements under the favorites root until the next element has another name or
     * the document ends. A favorite whose activity is not installed is logged and skipped. A parse
     * or read error ends the whole import, and rows already inserted stay.
     */
    private static void importItems(Context context, XmlPullParser parser) {
		ContentResolver contentResolver = context.getContentResolver();
		PackageManager packageManager = context.getPackageManager();
		// One launcher intent is reused for every application item. Its component is replaced each
		// time before it is serialized.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Reused across items and cleared at the start of each one, so no column carries over from
		// the previous favorite.
		ContentValues values = new ContentValues();

		try {
			XmlUtils.beginDocument(parser, TAG_FAVORITES);
			while (true) {
				XmlUtils.nextElement(parser);
				String name = parser.getName();
				if (!TAG_FAVORITE.equals(name)) {
					break;
				}

				try {
					values.clear();
					String type = parser
							.getAttributeValue(null, ATTRIBUTE_TYPE);
					// The widget's subType name is matched against the built-in name table. A name
					// that matches none leaves the row without a subType column.
					if ("widget".equals(type)) {
						values.put("itemType", Constants.ITEM_TYPE_WIDGET);
						String subType = parser.getAttributeValue(null,
								ATTRIBUTE_SUB_TYPE);
						if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_WEATHER]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_WEATHER);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_PHOTO_FRAME]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_PHOTO_FRAME);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_ANALOG_TIME]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_ANALOG_CLOCK);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_DIGITAL_TIME]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_DIGITAL_CLOCK);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_SEARCH_BAR]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_SEARCH);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_ESPN]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_ESPN);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_RSS_READER]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_RSS_READER);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_QUICK_NOTE]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_QUICK_NOTE);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_QUICK_TWEET]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_QUICK_TWEET);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_STOCK]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_STOCK);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_MUSIC]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_MUSIC);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_SHOWTIMES]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_SHOWTIMES);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_CALENDAR]
								.equals(subType)) {
							values.put("subType", Constants.SUB_TYPE_WIDGET_CALENDAR);
						} else if (Constants.BUILTIN_SUB_TYPE_NAME[Constants.WIDGET_FACEBOOK]
								.equals(subType)) {
							values.put("subType", 17);
						}
					} else if ("live_folder".equals(type)) {
						values.put("itemType", Constants.ITEM_TYPE_LIVE_FOLDER);
						String uri = parser.getAttributeValue(null,
								ATTRIBUTE_URI);
						String titleRef = parser.getAttributeValue(null,
								ATTRIBUTE_TITLE_REF);
						String displayMode = parser.getAttributeValue(null,
								ATTRIBUTE_DISPLAY_MODE);

						// A live folder without a uri is skipped by continue, before anything is
						// inserted for it.
						if (TextUtils.isEmpty(uri)) {
							continue;
						}
						values.put("uri", uri);
						String title = titleRef;
						// title_ref is looked up as a string resource of this package. When no
						// resource matches, the raw attribute text becomes the title; without one
						// the folder has no title.
						int identifier = titleRef == null ? 0 : context
								.getResources()
								.getIdentifier(titleRef, "string",
										context.getPackageName());
						if (identifier != 0) {
							title = context.getString(identifier);
						}
						values.put("title", title);

						// Only "list" selects list mode; any other value, or no value, gives grid.
						if ("list".equals(displayMode)) {
							values.put("displayMode", LiveFolders.DISPLAY_MODE_LIST);
						} else {
							values.put("displayMode", LiveFolders.DISPLAY_MODE_GRID);
						}
					} else {
						String className = parser.getAttributeValue(null,
								ATTRIBUTE_CLASS);
						String packageName = parser.getAttributeValue(null,
								ATTRIBUTE_PACKAGE);
						ComponentName component = new ComponentName(
								packageName, className);
						// Throws NameNotFoundException when the activity is not installed; the
						// catch below turns that into a skipped item. Otherwise the loaded label
						// becomes the title.
						ActivityInfo info = packageManager.getActivityInfo(
								component, 0);
						intent.setComponent(component);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						values.put("itemType", Constants.ITEM_TYPE_APPLICATION);
						values.put("intent",
								intent.toURI());
						values.put("title", info.loadLabel(
								packageManager).toString());
					}
					// cellX and cellY are stored as the raw attribute strings. The spans and the
					// screen go through Utilities.getInt with 1 and -1 as its second argument.
					values.put("cellX",
							parser.getAttributeValue(null, ATTRIBUTE_X));
					values.put("cellY",
							parser.getAttributeValue(null, ATTRIBUTE_Y));
					values.put("spanX", Utilities.getInt(parser
							.getAttributeValue(null, ATTRIBUTE_SPAN_X), 1));
					values.put("spanY", Utilities.getInt(parser
							.getAttributeValue(null, ATTRIBUTE_SPAN_Y), 1));
					// Every imported item is placed in the desktop container, whatever its type.
					values.put("container_id", Constants.CONTAINER_DESKTOP);
					values.put("screen",
							Utilities.getInt(parser.getAttributeValue(
									null, ATTRIBUTE_SCREEN), -1));
					contentResolver.insert(
							AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("FreshFace", "Unable to add favorite." + e);
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("FreshFace", "Got exception parsing favorites.", e);
		} catch (IOException e) {
			Log.e("FreshFace", "Got exception parsing favorites.", e);
		}
	}
    
    /**
     * Parses the given XML resource and inserts its items into the database.
     */
    public static void importItems(Context context, int itemsResouceId) {
		// The parser is closed after importItems returns, because the private method catches parse
		// and IO errors itself.
		XmlResourceParser parser = context.getResources().getXml(itemsResouceId);
		importItems(context, parser);
		parser.close();
	}
    
    /**
     * Builds a pull parser over the string. If creating or feeding the parser fails, the error is
     * caught here and the call returns with nothing inserted.
     */
    public static void importItems(Context context, String content) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(content));
			importItems(context, parser);
		} catch (XmlPullParserException e) {

		}
	}
}
