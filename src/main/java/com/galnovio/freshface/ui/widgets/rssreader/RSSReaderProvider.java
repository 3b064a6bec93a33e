/*
 * Defines the content provider behind the RSS reader widget's SQLite database. Its nested helper
 * creates the config, feed and item tables on first open, then fills the feed table from a raw XML
 * resource. An upgrade drops all three tables and repeats that creation. The provider itself only
 * passes the three table names to TableProvider's constructor and returns a new helper from
 * createOpenHelper.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galnovio.freshface.provider.TableProvider;

import com.galnovio.freshface.R;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * rss_reader.db: one config row per widget instance, the stored feeds (seeded from R.raw.default_rss)
 * and each instance's fetched items.
 */
public class RSSReaderProvider extends TableProvider {

	private static final String TAG = "RSSReaderProvider";

	public static final String AUTHORITY = "com.galnovio.freshface.rssreader";

	/**
	 * Each URI's path is the name of one of the three tables below.
	 */
	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
	public static final Uri FEED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed");
	public static final Uri ITEM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");

	private static final String DATABASE_NAME = "rss_reader.db";
	/**
	 * Raising this number makes onUpgrade run, which discards every stored config, feed and item.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CONFIG = "config";
	private static final String TABLE_FEED = "feed";
	private static final String TABLE_ITEM = "item";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Needed only to open the raw resource while seeding feeds.
		 */
		private final Context mContext;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE config (" +
					"_id INTEGER PRIMARY KEY," +
					"instanceId INTEGER," +
					"bgcolor INTEGER," +
					"textColor INTEGER," +
					"autoReload INTEGER," +
					"autoReloadInterval INTEGER," +
					"height INTEGER," +
					"lastUpdateTime INTEGER," +
					"feedIds TEXT" +
					");");
			db.execSQL("CREATE TABLE feed (" +
					"_id INTEGER PRIMARY KEY," +
					"name TEXT," +
					"link TEXT" +
					");");
			db.execSQL("CREATE TABLE item (" +
					"_id INTEGER PRIMARY KEY," +
					"instanceId INTEGER," +
					"feedId INTEGER," +
					"itemTitle TEXT," +
					"link TEXT," +
					"description TEXT," +
					"unread INTEGER" +
					");");
			// Seeding follows the CREATE statements so the feed table exists when its rows go in.
			loadDefaultFeeds(db);
		}

		/**
		 * default_rss is a list of &lt;feed id="" name="" link=""/&gt; elements; the ids are kept
		 * because new widgets name their default feed by id.
		 */
		private void loadDefaultFeeds(SQLiteDatabase db) {
			InputStream in = null;
			try {
				in = mContext.getResources().openRawResource(R.raw.default_rss);
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(in, "UTF-8");
				// Walks every parse event to the end of the document; only start tags named feed
				// make rows, and any other element is passed over.
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
						.next()) {
					if (type == XmlPullParser.START_TAG && "feed".equals(parser.getName())) {
						ContentValues values = new ContentValues();
						// A missing or non-numeric id throws here, which ends the loop through the
						// catch below; feeds inserted before it stay.
						values.put("_id", Integer.parseInt(parser.getAttributeValue(null, "id")));
						values.put("name", parser.getAttributeValue(null, "name"));
						values.put("link", parser.getAttributeValue(null, "link"));
						db.insert(TABLE_FEED, null, values);
					}
				}
			} catch (Exception e) {
				// Failures are only logged, so the database is still created, with some or no
				// default feeds.
				Log.w(TAG, "can't load default feeds", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops everything whatever oldVersion is, then rebuilds and reseeds the same schema.
			db.execSQL("DROP TABLE IF EXISTS config");
			db.execSQL("DROP TABLE IF EXISTS feed");
			db.execSQL("DROP TABLE IF EXISTS item");
			onCreate(db);
		}
	}

	public RSSReaderProvider() {
		super(TABLE_CONFIG, TABLE_FEED, TABLE_ITEM);
	}

	@Override
	protected SQLiteOpenHelper createOpenHelper(Context context) {
		return new DatabaseHelper(context);
	}
}
