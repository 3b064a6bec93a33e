/*
 * Holds an app or shortcut item and writes it to the launcher database as ContentValues. It adds
 * title, intent and icon columns after the placement columns that ItemInfo writes. customIcon
 * decides whether the icon is stored as image bytes or as a resource reference.
 */
package com.galnovio.freshface.ui.models;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.utils.FastBitmapDrawable;

import java.io.ByteArrayOutputStream;

/**
 * An application or a shortcut, in the drawer, on the desktop or in a user folder.
 */
public class ApplicationInfo extends ItemInfo {

	public Intent intent;

	public Drawable icon;

	/**
	 * The icon has already been made into a thumbnail.
	 */
	public boolean filtered;

	/**
	 * The icon is the item's own bitmap, stored in the database.
	 */
	public boolean customIcon;

	public Intent.ShortcutIconResource iconResource;

	public ApplicationInfo() {
		itemType = Constants.ITEM_TYPE_APPLICATION;
	}

	/**
	 * A copy that is not in the database yet.
	 */
	public ApplicationInfo(ApplicationInfo info) {
		super(info);
		id = -1;
		container = -1;
		// A new Intent, so changing the copy's intent leaves the source's intent alone. The icon
		// and iconResource objects are shared, not copied.
		intent = new Intent(info.intent);
		icon = info.icon;
		filtered = info.filtered;
		customIcon = info.customIcon;
		iconResource = info.iconResource;
	}

	/**
	 * Launches the component as the launcher does.
	 */
	public void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		// setFlags replaces any flags already on the intent rather than adding to them.
		intent.setFlags(launchFlags);
		// Whatever the item was before, it becomes an application.
		itemType = Constants.ITEM_TYPE_APPLICATION;
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", title == null ? null : title.toString());
		values.put("intent", intent == null ? null : intent.toURI());
		if (customIcon) {
			values.put("iconType", 1);
			// Only these two drawable kinds yield a bitmap. Any other icon leaves bitmap null, and
			// then no icon column is written even though iconType is 1.
			Bitmap bitmap = icon instanceof FastBitmapDrawable ? ((FastBitmapDrawable) icon).getBitmap()
					: icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
			if (bitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				values.put("icon", out.toByteArray());
			}
		} else {
			values.put("iconType", 0);
			// Without a resource reference, only iconType 0 is written.
			if (iconResource != null) {
				values.put("iconPackage", iconResource.packageName);
				values.put("iconResource", iconResource.resourceName);
			}
		}
	}
}
