/*
 * Imports a preferences file: it decodes the file as UTF-8, parses it as an XML map of typed
 * entries, and writes each entry into the editor from PrefUtil. Entries are committed only after
 * the whole document parses, so a malformed file commits nothing. An empty file or a missing
 * editor reports success without writing anything. Any exception turns the result into false.
 */
package com.galnovio.freshface.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PreferenceImporter {

	/**
	 * Moves the parser forward until it reaches the END_TAG whose name matches the current start
	 * tag, so the require after an unrecognised element still holds.
	 */
	private static void skipUnknownTag(XmlPullParser parser) throws Exception {
		final String name = parser.getName();
		while (true) {
			if (parser.next() > 0) {
				if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equals(name)) {
						break;
					}
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Returns an empty string for a missing attribute and trims whitespace, so callers never see
	 * null; for example, value=" true " becomes "true".
	 */
	private static String getAttributeValue(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue("", name);
		if (value == null) {
			value = "";
		}
		value = value.trim();
		return value;
	}

	public static boolean importPreference(File preftxtfile) {
		byte[] data = Utilities.dataOfFile(preftxtfile);
		String xml = Utilities.getUTF8String(data);
		// An empty file counts as a successful import with nothing written.
		if (TextUtils.isEmpty(xml)) {
			return true;
		}

		boolean result = false;

		try {
			SharedPreferences.Editor editor = PrefUtil.getEditor();
			if (editor == null) {
				return true;
			}

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(new StringReader(xml));
			// Skips any leading whitespace or declaration to reach the root start tag; if the root
			// is not map, require throws and the method returns false.
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, "", "map");
			// Each pass handles one child element, and the loop ends when nextTag reaches the
			// closing map tag.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				final String name = parser.getName();
				parser.require(XmlPullParser.START_TAG, "", name);
				if ("boolean".equals(name)) {
					String key = getAttributeValue(parser, "name");
					String value = getAttributeValue(parser, "value");
					// parseBoolean yields false for anything other than "true" in any letter case,
					// including an empty value.
					final boolean b = Boolean.parseBoolean(value);
					editor.putBoolean(key, b);
					// Entries that carry their value in an attribute are empty elements, so this
					// moves onto their own end tag.
					parser.nextTag();
				} else if ("string".equals(name)) {
					String key = getAttributeValue(parser, "name");
					// A string's value is the element text, and nextText already leaves the parser
					// on the end tag, so no nextTag follows here.
					String value = parser.nextText();
					editor.putString(key, value);
				} else if ("int".equals(name)) {
					String key = getAttributeValue(parser, "name");
					String value = getAttributeValue(parser, "value");
					final int i = Utilities.getInt(value);
					editor.putInt(key, i);
					parser.nextTag();
				} else if ("long".equals(name)) {
					String key = getAttributeValue(parser, "name");
					String value = getAttributeValue(parser, "value");
					final long l = Utilities.getLong(value);
					editor.putLong(key, l);
					parser.nextTag();
				} else if ("float".equals(name)) {
					String key = getAttributeValue(parser, "name");
					String value = getAttributeValue(parser, "value");
					final float f = Utilities.getFloat(value);
					editor.putFloat(key, f);
					parser.nextTag();
				} else {
					skipUnknownTag(parser);
				}
				parser.require(XmlPullParser.END_TAG, "", name);
			}
			parser.require(XmlPullParser.END_TAG, "", "map");

			// Reached only after the closing map tag has been verified, so a partial parse never
			// commits.
			editor.commit();
			result = true;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

}
