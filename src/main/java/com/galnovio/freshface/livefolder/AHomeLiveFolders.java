/*
 * Routes live folder content either to built-in bridges over browser bookmarks and SMS or to the
 * folder's own live-folder provider URI. mapBridge must run first, since it sets folder.bridgeId
 * and every other method switches on that id. mapQuery then opens the matching cursor, and
 * mapColumnIndex stores that cursor's column indexes in the ViewHolder. mapDescription and
 * mapIntent read rows through those stored indexes, so mapColumnIndex must run on the same cursor
 * before them.
 */
package com.galnovio.freshface.livefolder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Browser;
import android.provider.Contacts;
import android.provider.LiveFolders;
import android.text.TextUtils;

import com.galnovio.freshface.ui.models.LiveFolderInfo;

import java.net.URISyntaxException;

public class AHomeLiveFolders {

	/**
	 * Bridge ids stored in folder.bridgeId; mapBridge writes -1 for any other URI, and every
	 * switch below sends -1 to its default branch.
	 */
	private static final int BRIDGE_ALL_BOOKMARKS = 1;

	private static final int BRIDGE_MOST_VISITED_BOOKMARKS = 2;

	private static final int BRIDGE_RECENTLY_VISITED_BOOKMARKS = 3;

	private static final int BRIDGE_ALL_SMS = 4;

	private static final int BRIDGE_SMS_INBOX = 5;

	private static final int BRIDGE_SMS_SENT = 6;

	private static final int BRIDGE_SMS_UNREAD = 7;

	/**
	 * Maps the URI passed to the live folder to one of the built-in bridges or
	 * -1 if the URI is not internally managed
	 */
	public static void mapBridge(LiveFolderInfo folder) {
		if (AllBookmarks.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_ALL_BOOKMARKS;
		} else if (MostVisitedBookmarks.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_MOST_VISITED_BOOKMARKS;
		} else if (RecentlyVisitedBookmarks.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_RECENTLY_VISITED_BOOKMARKS;
		} else if (AllSms.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_ALL_SMS;
		} else if (SmsInbox.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_SMS_INBOX;
		} else if (SmsSent.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_SMS_SENT;
		} else if (SmsUnread.CONTENT_URI.equals(folder.uri)) {
			folder.bridgeId = BRIDGE_SMS_UNREAD;
		} else {
			folder.bridgeId = -1;
		}
	}

	/**
	 * The cursor comes from ContentResolver.query and may be null; the three bookmark bridges all
	 * query Browser.BOOKMARKS_URI and differ only in their filter and sort order.
	 */
	public static Cursor mapQuery(Context context, LiveFolderInfo folder) {
		Cursor cursor;
		switch (folder.bridgeId) {
			case BRIDGE_ALL_BOOKMARKS:
				cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI, null,
						"bookmark == 1", null, "title ASC");
				break;
			case BRIDGE_MOST_VISITED_BOOKMARKS:
				cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI, null,
						"visits != 0", null, "visits DESC");
				break;
			case BRIDGE_RECENTLY_VISITED_BOOKMARKS:
				cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI, null,
						"visits > 0", null, "date DESC");
				break;
			case BRIDGE_ALL_SMS:
				cursor = context.getContentResolver().query(AllSms.CONTENT_URI, null, null, null,
						"date DESC");
				break;
			case BRIDGE_SMS_INBOX:
				cursor = context.getContentResolver().query(SmsInbox.CONTENT_URI, null, null, null,
						"date DESC");
				break;
			case BRIDGE_SMS_SENT:
				cursor = context.getContentResolver().query(SmsSent.CONTENT_URI, null, null, null,
						"date DESC");
				break;
			// Unread messages are read from the AllSms URI with a read == 0 filter, not from the
			// SmsUnread URI.
			case BRIDGE_SMS_UNREAD:
				cursor = context.getContentResolver().query(AllSms.CONTENT_URI, null, "read == 0",
						null, "date DESC");
				break;
			default:
				// Default branch treats folder.uri as a standard live folder provider and sorts by
				// its name column.
				cursor = context.getContentResolver().query(folder.uri, null, null, null,
						LiveFolders.NAME + " ASC");
				break;
		}
		return cursor;
	}

	/**
	 * The id and name columns use getColumnIndexOrThrow, so a cursor lacking them throws
	 * IllegalArgumentException; the other columns use getColumnIndex, which yields -1 when absent.
	 */
	public static void mapColumnIndex(Cursor cursor, LiveFolderAdapter.ViewHolder holder,
			LiveFolderInfo folder) {
		switch (folder.bridgeId) {
			case BRIDGE_ALL_BOOKMARKS:
			case BRIDGE_MOST_VISITED_BOOKMARKS:
			case BRIDGE_RECENTLY_VISITED_BOOKMARKS:
				holder.idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				holder.nameIndex = cursor.getColumnIndexOrThrow(Browser.BookmarkColumns.TITLE);
				holder.descriptionIndex = cursor.getColumnIndex(Browser.BookmarkColumns.URL);
				// Bridged rows carry no icon columns, so all three icon indexes are forced to -1.
				holder.iconBitmapIndex = -1;
				holder.iconResourceIndex = -1;
				holder.iconPackageIndex = -1;
				break;
			case BRIDGE_ALL_SMS:
			case BRIDGE_SMS_INBOX:
			case BRIDGE_SMS_SENT:
			case BRIDGE_SMS_UNREAD:
				holder.idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				holder.nameIndex = cursor.getColumnIndexOrThrow("body");
				holder.descriptionIndex = cursor.getColumnIndex("address");
				holder.iconBitmapIndex = -1;
				holder.iconResourceIndex = -1;
				holder.iconPackageIndex = -1;
				// personIdIndex is set only for SMS bridges; the other branches leave whatever
				// value the holder already had.
				holder.personIdIndex = cursor.getColumnIndex("person");
				break;
			default:
				holder.idIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				holder.nameIndex = cursor.getColumnIndexOrThrow(LiveFolders.NAME);
				holder.descriptionIndex = cursor.getColumnIndex(LiveFolders.DESCRIPTION);
				holder.iconBitmapIndex = cursor.getColumnIndex(LiveFolders.ICON_BITMAP);
				holder.iconResourceIndex = cursor.getColumnIndex(LiveFolders.ICON_RESOURCE);
				holder.iconPackageIndex = cursor.getColumnIndex(LiveFolders.ICON_PACKAGE);
				break;
		}
	}

	public static String mapDescription(Context context, Cursor cursor,
			LiveFolderAdapter.ViewHolder holder, LiveFolderInfo folder) {
		String description;

		switch (folder.bridgeId) {
			case BRIDGE_ALL_SMS:
			case BRIDGE_SMS_INBOX:
			case BRIDGE_SMS_SENT:
			case BRIDGE_SMS_UNREAD:
				StringBuilder buffer = new StringBuilder();

				// Builds a sender name by looking up this row's person id in Contacts.People and
				// asking only for the NAME column.
				final int personId = cursor.getInt(holder.personIdIndex);
				final Uri personUri = Uri.withAppendedPath(Contacts.People.CONTENT_URI,
						String.valueOf(personId));

				Cursor personCursor = null;
				try {
					personCursor = context.getContentResolver().query(personUri,
							new String[] { Contacts.People.NAME }, null, null, null);

					// The name is used only when the lookup returns exactly one row; any other
					// result leaves the buffer empty.
					if (personCursor != null && personCursor.getCount() == 1
							&& personCursor.moveToFirst()) {
						buffer.append(personCursor.getString(0));
					}
				} finally {
					// Closed in finally so the lookup cursor is released even if reading it
					// throws.
					if (personCursor != null) {
						personCursor.close();
					}
				}

				// With name N and address A the result is "N <A>"; with no name it is just "A";
				// with neither it is an empty string, not null.
				if (holder.descriptionIndex != -1) {
					final String address = cursor.getString(holder.descriptionIndex);
					if (!TextUtils.isEmpty(address)) {
						if (buffer.length() > 0) {
							buffer.append(" <").append(address).append('>');
						} else {
							buffer.append(address);
						}
					}
				}

				description = buffer.toString();
				break;
			default:
				// Non-SMS folders return the raw description column, or null when the cursor has
				// none.
				description = holder.descriptionIndex == -1 ? null : cursor
						.getString(holder.descriptionIndex);
		}

		return description;
	}

	public static Intent mapIntent(Cursor cursor, LiveFolderAdapter.ViewHolder holder,
			LiveFolderInfo folder) {
		Intent intent;

		switch (folder.bridgeId) {
			case BRIDGE_ALL_BOOKMARKS:
			case BRIDGE_MOST_VISITED_BOOKMARKS:
			case BRIDGE_RECENTLY_VISITED_BOOKMARKS:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(cursor.getString(holder.descriptionIndex)));
				break;
			case BRIDGE_ALL_SMS:
			case BRIDGE_SMS_INBOX:
			case BRIDGE_SMS_SENT:
			case BRIDGE_SMS_UNREAD:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("smsto://" + cursor.getString(holder.descriptionIndex)));
				break;
			default:
				// The intent column is looked up afresh on each call and parsed with
				// Intent.getIntent; a missing column or an unparsable string both yield null.
				final int intentIndex = cursor.getColumnIndex(LiveFolders.INTENT);
				if (intentIndex != -1) {
					intent = null;
					try {
						intent = Intent.getIntent(cursor.getString(intentIndex));
					} catch (URISyntaxException e) {
						// Ignore, intent is null
					}
				} else {
					intent = null;
				}
		}

		return intent;
	}

	/**
	 * The three bookmark URIs serve only as keys in mapBridge; mapQuery never queries them and
	 * uses Browser.BOOKMARKS_URI instead.
	 */
	public static class AllBookmarks {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Browser.BOOKMARKS_URI,
				"all");
	}

	public static class MostVisitedBookmarks {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Browser.BOOKMARKS_URI,
				"most_visited");
	}

	public static class RecentlyVisitedBookmarks {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(Browser.BOOKMARKS_URI,
				"recently_visited");
	}

	public static class AllSms {
		public static final Uri CONTENT_URI = Uri.parse("content://sms");
	}

	public static class SmsInbox {
		public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
	}

	public static class SmsSent {
		public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
	}

	/**
	 * This URI is matched only in mapBridge; unread rows are actually fetched from AllSms with a
	 * read == 0 filter.
	 */
	public static class SmsUnread {
		public static final Uri CONTENT_URI = Uri.parse("content://sms/unread");
	}
}
