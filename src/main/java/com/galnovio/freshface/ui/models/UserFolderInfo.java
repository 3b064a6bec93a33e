/*
 * Keeps a user folder's items in memory only; onAddToDatabase writes just its title and placement.
 */
package com.galnovio.freshface.ui.models;

import android.content.ContentValues;

import java.util.ArrayList;

import com.galnovio.freshface.Constants;

/**
 * A folder the user made, holding apps and shortcuts.
 */
public class UserFolderInfo extends FolderInfo {

	public ArrayList<ApplicationInfo> contents = new ArrayList<ApplicationInfo>();

	public UserFolderInfo() {
		itemType = Constants.ITEM_TYPE_USER_FOLDER;
	}

	public void add(ApplicationInfo item) {
		// Duplicates are allowed: an item added twice appears twice.
		contents.add(item);
	}

	public void remove(ApplicationInfo item) {
		// ItemInfo and ApplicationInfo do not override equals, so only this same instance is
		// removed (its first occurrence). An absent item is ignored.
		contents.remove(item);
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title == null ? null : title.toString());
	}
}
