/*
 * Writes launcher item rows through AHomeProvider's content URIs and keeps ItemInfo objects in
 * step with those rows. Positions arrive as physical screen numbers and are stored as the logical
 * screen returned by Workspace.physical2Logic.
 */
package com.galnovio.freshface.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galnovio.freshface.provider.AHomeProvider;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.models.UserFolderInfo;
import com.galnovio.freshface.ui.views.Workspace;

public class DBUtil {

	/**
	 * Passing -1 for both spans keeps the item's current size.
	 */
	public static boolean moveItem(Context context, ItemInfo info, int container, int physicalScreen, int x, int y) {
		return moveItem(context, info, container, physicalScreen, x, y, -1, -1);
    }

	/**
	 * Updates the in-memory fields first, then writes all six columns from them. Returns true only
	 * when exactly one row, the item's own, was updated.
	 */
	public static boolean moveItem(Context context, ItemInfo info, int container, int physicalScreen, int x, int y,
								   int spanX, int spanY) {
		info.container = container;
		info.logicalScreen = Workspace.physical2Logic(physicalScreen);
		info.cellX = x;
		info.cellY = y;
		if (spanX != -1) {
			info.spanX = spanX;
		}
		if (spanY != -1) {
			info.spanY = spanY;
		}
		
		ContentValues values = new ContentValues();
		ContentResolver cr = context.getContentResolver();
		values.put("container_id", info.container);
		values.put("cellX", info.cellX);
		values.put("cellY", info.cellY);
		values.put("spanX", info.spanX);
		values.put("spanY", info.spanY);
		values.put("screen", info.logicalScreen);

		return cr.update(AHomeProvider.getContentUri(info.id, false), values, null, null) == 1;
	}

	public static boolean insertAll(Context context, ContentValues[] values) {
		ContentResolver cr = context.getContentResolver();
		// True only when the inserted count equals the array length, so a partial insert gives
		// false.
		return cr.bulkInsert(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values) == values.length;
    }

	public static int getItemCount(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Only _id is projected, because the row count is all that is used.
		Cursor c = cr.query(AHomeProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);
	    int count = c.getCount();
		c.close();
		return count;
    }
    
    /**
     * A container of -1 marks an item that is not yet stored; it is inserted without notification.
     * Any other container is treated as an existing row and moved.
     */
    public static boolean addOrMoveItem(Context context, ItemInfo info, int container, int physicalScreen, int x, int y) {
    	if (info.container == -1) {
    		return addItem(context, info, container, physicalScreen, x, y, false);
    	} else {
    		return moveItem(context, info, container, physicalScreen, x, y);
    	}
    }
    
    public static boolean addItem(Context context, ItemInfo info, int container, int physicalScreen, int x, int y, boolean notify) {
		info.container = container;
		info.logicalScreen = Workspace.physical2Logic(physicalScreen);
		info.cellX = x;
		info.cellY = y;
		
		ContentValues values = new ContentValues();
		ContentResolver cr = context.getContentResolver();
		// Runs after the position fields are set, so the values carry the new placement.
		info.onAddToDatabase(values);

		boolean result = true;
		Uri uri = cr.insert(notify ? AHomeProvider.CONTENT_URI : 
			AHomeProvider.CONTENT_URI_NO_NOTIFICATION, values);
		if (uri != null) {
		    // The new row's id is the second path segment of the returned URI; for example, a
		    // segment "42" sets info.id to 42.
		    info.id = Integer.parseInt(uri.getPathSegments().get(1));
		} else {
			result = false;
		}
		
		return result;
	}
    
    public static boolean deleteItem(Context context, ItemInfo info) {
		ContentResolver cr = context.getContentResolver();
		return cr.delete(AHomeProvider.getContentUri(info.id, false), null, null) > 0;
    }

    public static boolean deleteUserFolderContents(Context context, UserFolderInfo folderInfo) {
		ContentResolver cr = context.getContentResolver();
		// The child rows are deleted only if the folder row was. The result is false when the
		// folder had no children, even if the folder itself was removed.
		return cr.delete(AHomeProvider.getContentUri(folderInfo.id, false), null, null) > 0 &&
			   cr.delete(AHomeProvider.CONTENT_URI, "container_id=" + folderInfo.id, null) > 0;
    }

    public static void updateItem(Context context, ItemInfo info) {
		ContentValues values = new ContentValues();
		ContentResolver cr = context.getContentResolver();
		info.onAddToDatabase(values);
		cr.update(AHomeProvider.getContentUri(info.id, false), values, null, null);
    }

    public static boolean deleteAll(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Deleting zero rows still returns true.
		return cr.delete(AHomeProvider.CONTENT_URI_NO_NOTIFICATION, null, null) >= 0;
	}

	public static void deleteAllAtScreen(Context context, int physicalScreen) {
		ContentResolver cr = context.getContentResolver();
		// The screen column holds logical numbers, so the physical screen is converted before
		// matching.
		cr.delete(AHomeProvider.CONTENT_URI_NO_NOTIFICATION,
				  "screen=" + Workspace.physical2Logic(physicalScreen), null);
	}

}
