package com.galnovio.freshface.ui.widgets.rssreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galnovio.freshface.R;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * rss_reader.db: one config row per widget instance, the stored feeds (seeded from R.raw.default_rss)
 * and each instance's fetched items.
 */
public class RSSReaderProvider extends ContentProvider {

	private static final String TAG = "RSSReaderProvider";

	public static final String AUTHORITY = "com.galnovio.freshface.rssreader";

	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
	public static final Uri FEED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed");
	public static final Uri ITEM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");

	private static final String DATABASE_NAME = "rss_reader.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_CONFIG = "config";
	private static final String TABLE_FEED = "feed";
	private static final String TABLE_ITEM = "item";

	private static final int CONFIG = 1;
	private static final int FEED = 2;
	private static final int ITEM = 3;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, TABLE_CONFIG, CONFIG);
		sURIMatcher.addURI(AUTHORITY, TABLE_FEED, FEED);
		sURIMatcher.addURI(AUTHORITY, TABLE_ITEM, ITEM);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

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
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
						.next()) {
					if (type == XmlPullParser.START_TAG && "feed".equals(parser.getName())) {
						ContentValues values = new ContentValues();
						values.put("_id", Integer.parseInt(parser.getAttributeValue(null, "id")));
						values.put("name", parser.getAttributeValue(null, "name"));
						values.put("link", parser.getAttributeValue(null, "link"));
						db.insert(TABLE_FEED, null, values);
					}
				}
			} catch (Exception e) {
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
			db.execSQL("DROP TABLE IF EXISTS config");
			db.execSQL("DROP TABLE IF EXISTS feed");
			db.execSQL("DROP TABLE IF EXISTS item");
			onCreate(db);
		}
	}

	private static String getTable(Uri uri) {
		switch (sURIMatcher.match(uri)) {
			case CONFIG:
				return TABLE_CONFIG;
			case FEED:
				return TABLE_FEED;
			case ITEM:
				return TABLE_ITEM;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.freshface.rssreader." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(getTable(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(getTable(uri), null, values);
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(rowId));
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTable(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (db.insert(table, null, v) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(getTable(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// a null selection deletes every row; "1" makes SQLite report how many
		int count = db.delete(getTable(uri), selection != null ? selection : "1", selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
