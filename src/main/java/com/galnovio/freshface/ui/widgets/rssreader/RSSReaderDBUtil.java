/*
 * Static helpers that turn Config, Feed and RSSChannel objects into content-resolver calls on the
 * reader provider's three URIs and back. Config rows are read and written by instanceId, feed rows
 * by _id, and item rows by instanceId with feedId. The item queries select through itemSelection,
 * which builds one placeholder per feed id the config lists, so their results follow the config's
 * current feed list.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrappers over the provider's config, feed and item tables. Configs and items are scoped by
 * instanceId; feeds are shared by every instance.
 */
public class RSSReaderDBUtil {

	/**
	 * Returns null when the instance has no stored row.
	 */
	public static Config getConfig(Context ctx, int id) {
		ContentResolver cr = ctx.getContentResolver();
		// The column indices read below follow this projection's order.
		Cursor c = cr.query(RSSReaderProvider.CONFIG_CONTENT_URI, new String[] {
				"_id",
				"instanceId",
				"bgcolor",
				"textColor",
				"autoReload",
				"autoReloadInterval",
				"height",
				"lastUpdateTime",
				"feedIds",
		},
		"instanceId=?",
		new String[] { String.valueOf(id) },
		null
		);

		Config info = null;
		try {
			// If several rows share the instance id, only the first is read.
			if (c.moveToFirst()) {
				info = new Config();
				info.id = c.getInt(0);
				info.instanceId = c.getInt(1);
				info.bgColor = c.getInt(2);
				info.textColor = c.getInt(3);
				// Only a stored 1 counts as enabled.
				info.autoReload = c.getInt(4) == 1;
				info.autoReloadInterval = c.getInt(5);
				info.height = c.getInt(6);
				info.lastUpdateTime = c.getLong(7);
				info.feedIds = c.getString(8);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return info;
	}

	public static void insertConfig(Context ctx, Config info) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		// No existing row is checked, so a second insert for the same instance adds another row,
		// of which getConfig reads only the first.
		info.onAddToDatabase(cv);

		cr.insert(RSSReaderProvider.CONFIG_CONTENT_URI, cv);
	}

	public static void saveConfig(Context ctx, Config info) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		info.onAddToDatabase(cv);

		// Updates only rows already stored for info.instanceId; with none, nothing is written, so
		// insertConfig must come first.
		cr.update(RSSReaderProvider.CONFIG_CONTENT_URI,
				cv,
				"instanceId=?",
				new String[] { String.valueOf(info.instanceId) });
	}

	public static void deleteConfig(Context ctx, int id) {
		ContentResolver cr = ctx.getContentResolver();
		// Only the config row goes; the instance's items are removed through deleteItems.
		cr.delete(RSSReaderProvider.CONFIG_CONTENT_URI,
				"instanceId=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Returns true only when every row was inserted.
	 */
	public static boolean insertAll(Context ctx, ContentValues[] values) {
		ContentResolver cr = ctx.getContentResolver();
		// bulkInsert reports how many rows went in: 3 values with 2 inserted gives false, and an
		// empty array gives true.
		return cr.bulkInsert(RSSReaderProvider.CONFIG_CONTENT_URI, values) == values.length;
	}

	public static boolean deleteAll(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		// Removes every instance's config; any row count, zero included, yields true.
		return cr.delete(RSSReaderProvider.CONFIG_CONTENT_URI, null, null) >= 0;
	}

	/**
	 * Every stored feed in id order; the list may be changed by the caller.
	 */
	public static List<Feed> getFeedList(Context ctx) {
		List<Feed> feeds = new ArrayList<Feed>();
		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(RSSReaderProvider.FEED_CONTENT_URI, new String[] {
				"_id", "name", "link"
		}, null, null, "_id");

		try {
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				Feed f = new Feed();
				f.id = c.getInt(0);
				f.name = c.getString(1);
				f.link = c.getString(2);
				feeds.add(f);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return feeds;
	}

	/**
	 * Stores a new feed and returns its id, or -1 when the insert fails. With select set, the feed is also added to the config's feed list (in memory).
	 */
	public static int addFeed(Context ctx, Config config, String name, String link, boolean select) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("link", link);
		// A null URI means the provider stored no row.
		Uri uri = cr.insert(RSSReaderProvider.FEED_CONTENT_URI, cv);
		if (uri == null) {
			return -1;
		}

		// The new id is the URI's last segment: a URI ending in /7 yields 7.
		int id = Integer.parseInt(uri.getLastPathSegment());
		if (select) {
			// Only the in-memory config changes; saveConfig must follow for the selection to be
			// stored.
			config.addFeedId(id);
		}
		return id;
	}

	/**
	 * A null name or link keeps the stored value.
	 */
	public static boolean updateFeed(Context ctx, int feedId, String name, String link) {
		ContentValues cv = new ContentValues();
		if (name != null) {
			cv.put("name", name);
		}
		if (link != null) {
			cv.put("link", link);
		}
		// Nothing to change, so no query is made and the result is false.
		if (cv.size() == 0) {
			return false;
		}

		ContentResolver cr = ctx.getContentResolver();
		// True when at least one row was updated.
		return cr.update(RSSReaderProvider.FEED_CONTENT_URI, cv, "_id=?",
				new String[] { String.valueOf(feedId) }) > 0;
	}

	/**
	 * Deletes the feed and every instance's items of it.
	 */
	public static boolean deleteFeed(Context ctx, int feedId) {
		ContentResolver cr = ctx.getContentResolver();
		int count = cr.delete(RSSReaderProvider.FEED_CONTENT_URI, "_id=?",
				new String[] { String.valueOf(feedId) });
		// Items are removed whether or not a feed row existed; the result reflects only the feed
		// row.
		cr.delete(RSSReaderProvider.ITEM_CONTENT_URI, "feedId=?",
				new String[] { String.valueOf(feedId) });
		return count > 0;
	}

	/**
	 * Returns null when the feed is unknown.
	 */
	public static String getFeedLink(Context ctx, int feedId) {
		return getLink(ctx, RSSReaderProvider.FEED_CONTENT_URI, feedId);
	}

	/**
	 * The link of the row with the id, or null.
	 */
	private static String getLink(Context ctx, Uri table, int id) {
		// Both the feed and item tables have _id and link, so one query serves both.
		Cursor c = ctx.getContentResolver().query(table, new String[] { "link" }, "_id=?",
				new String[] { String.valueOf(id) }, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Deletes this instance's items of one feed.
	 */
	public static void deleteItems(Context ctx, Config config, int feedId) {
		ContentResolver cr = ctx.getContentResolver();
		// Both ids must match, so other instances' items of the same feed remain.
		cr.delete(RSSReaderProvider.ITEM_CONTENT_URI, "instanceId=? AND feedId=?",
				new String[] { String.valueOf(config.instanceId), String.valueOf(feedId) });
	}

	/**
	 * Deletes all of this instance's items.
	 */
	public static void deleteItems(Context ctx, Config config) {
		ContentResolver cr = ctx.getContentResolver();
		cr.delete(RSSReaderProvider.ITEM_CONTENT_URI, "instanceId=?",
				new String[] { String.valueOf(config.instanceId) });
	}

	/**
	 * Stores the channel's items in channel order as new rows for this instance and feed, each
	 * keeping its unread flag. Older rows are not removed here; calling deleteItems for the feed
	 * first replaces them.
	 */
	public static void saveItems(Context ctx, RSSChannel ch, Config config, int feedId) {
		int size = ch.items.size();
		ContentValues[] valuesArray = new ContentValues[size];
		for (int i = 0; i < size; i++) {
			RSSItem item = ch.items.get(i);
			ContentValues cv = new ContentValues();
			cv.put("instanceId", config.instanceId);
			cv.put("feedId", feedId);
			cv.put("itemTitle", item.title);
			cv.put("link", item.link);
			cv.put("description", item.description);
			cv.put("unread", item.unread ? 1 : 0);
			valuesArray[i] = cv;
		}

		ContentResolver cr = ctx.getContentResolver();
		cr.bulkInsert(RSSReaderProvider.ITEM_CONTENT_URI, valuesArray);
	}

	/**
	 * Selection over this instance's items of the feeds the config lists, with its arguments in
	 * args.
	 */
	private static String itemSelection(Config config, List<String> args) {
		// Example: instance 5 with feed ids 3 and 7 gives "instanceId=? AND feedId IN (?,?)" with
		// args 5, 3, 7; placeholders and args are added in the same order, the instance first.
		// With no feed ids the list is IN (), which SQLite accepts and which matches no row.
		StringBuilder buf = new StringBuilder("instanceId=? AND feedId IN (");
		args.add(String.valueOf(config.instanceId));
		int[] ids = config.getFeedIds();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append('?');
			args.add(String.valueOf(ids[i]));
		}
		return buf.append(')').toString();
	}

	/**
	 * Cursor with _id, itemTitle and unread of the items of the config's feeds, in stored order.
	 */
	public static Cursor getAllItemCursor(Context ctx, Config config) {
		List<String> args = new ArrayList<String>();
		String selection = itemSelection(config, args);

		ContentResolver cr = ctx.getContentResolver();
		// Sorting by _id keeps insertion order; the caller owns the cursor and must close it.
		return cr.query(RSSReaderProvider.ITEM_CONTENT_URI, new String[] {
				"_id", "itemTitle", "unread"
		}, selection, args.toArray(new String[args.size()]), "_id");
	}

	public static int getUnreadItemCount(Context ctx, Config config) {
		List<String> args = new ArrayList<String>();
		// The appended condition has no placeholder, so args stay as itemSelection left them.
		String selection = itemSelection(config, args) + " AND unread=1";

		ContentResolver cr = ctx.getContentResolver();
		Cursor c = cr.query(RSSReaderProvider.ITEM_CONTENT_URI, new String[] {
				"_id"
		}, selection, args.toArray(new String[args.size()]), null);

		int count = 0;
		// A null cursor counts as zero.
		if (c != null) {
			// Counts the matching rows by fetching only their ids.
			count = c.getCount();
			c.close();
		}
		return count;
	}

	public static String getItemLink(Context ctx, int itemId) {
		return getLink(ctx, RSSReaderProvider.ITEM_CONTENT_URI, itemId);
	}

	public static void setItemUnread(Context ctx, int itemId, boolean unread) {
		ContentResolver cr = ctx.getContentResolver();
		ContentValues cv = new ContentValues();
		// Stores the flag as 1 or 0, the form getUnreadItemCount tests with unread=1.
		cv.put("unread", unread ? 1 : 0);
		cr.update(RSSReaderProvider.ITEM_CONTENT_URI, cv, "_id=?",
				new String[] { String.valueOf(itemId) });
	}
}
