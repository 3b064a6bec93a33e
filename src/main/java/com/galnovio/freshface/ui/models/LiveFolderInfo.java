/*
 * Holds a live folder's query uri, base intent and display mode, and writes them to the database
 * alongside ItemInfo's placement columns.
 */
package com.galnovio.freshface.ui.models;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.galnovio.freshface.Constants;

/**
 * A folder whose rows come from a content provider.
 */
public class LiveFolderInfo extends FolderInfo {

	public Uri uri;

	public Intent baseIntent;

	/**
	 * 1 grid, 2 list.
	 */
	public int displayMode;

	/**
	 * Set by AHomeLiveFolders.mapBridge; -1 when the folder's own provider is queried.
	 */
	public int bridgeId = -1;

	public Drawable icon;

	public Intent.ShortcutIconResource iconResource;

	public LiveFolderInfo() {
		itemType = Constants.ITEM_TYPE_LIVE_FOLDER;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title == null ? null : title.toString());
		values.put("uri", uri == null ? null : uri.toString());
		// With no base intent, the intent column is left out of values rather than set to null.
		if (baseIntent != null) {
			values.put("intent", baseIntent.toURI());
		}
		values.put("displayMode", displayMode);
		// iconType is always 0 here. The icon drawable is never stored, only the resource
		// reference when one is set, and bridgeId is not written at all.
		values.put("iconType", 0);
		if (iconResource != null) {
			values.put("iconPackage", iconResource.packageName);
			values.put("iconResource", iconResource.resourceName);
		}
	}
}
