/*
 * Holds where a desktop item sits and writes those placement fields to a ContentValues row whose
 * keys are the database column names. Subclasses call onAddToDatabase here first, then add their
 * own columns.
 */
package com.galnovio.freshface.ui.models;

import android.content.ContentValues;

/**
 * Base of every desktop item: its type, where it sits and how many cells it takes.
 */
public class ItemInfo {

	/**
	 * Row id in the launcher database; -1 while the item is not stored.
	 */
	public int id = -1;

	/**
	 * 0 app, 1 shortcut, 2 user folder, 3 widget, 4 live folder.
	 */
	public int itemType;

	public int subType;

	/**
	 * -2 is the desktop, another value the id of the user folder holding the item, -1 not stored.
	 */
	public int container = -1;

	public int logicalScreen = -1;

	public int cellX = -1;

	public int cellY = -1;

	public int spanX = 1;

	public int spanY = 1;

	public CharSequence title;

	public ItemInfo() {
	}

	/**
	 * Copies every field, id and container included; ApplicationInfo's copy constructor then
	 * resets those two to -1.
	 */
	ItemInfo(ItemInfo info) {
		id = info.id;
		itemType = info.itemType;
		subType = info.subType;
		container = info.container;
		logicalScreen = info.logicalScreen;
		cellX = info.cellX;
		cellY = info.cellY;
		spanX = info.spanX;
		spanY = info.spanY;
		title = info.title;
	}

	/**
	 * Writes the columns every item has.
	 */
	public void onAddToDatabase(ContentValues values) {
		// title is not written here; each subclass writes it itself.
		values.put("itemType", itemType);
		values.put("subType", subType);
		values.put("container_id", container);
		values.put("screen", logicalScreen);
		values.put("cellX", cellX);
		values.put("cellY", cellY);
		values.put("spanX", spanX);
		values.put("spanY", spanY);
	}
}
