/*
 * Turns a live folder's cursor into row views. newView inflates one of two layouts, depending on
 * the display mode, and has AHomeLiveFolders record the cursor's column indexes in a ViewHolder
 * once per view. bindView then reads the current row through those indexes and fills the name,
 * description and icon. It also keeps the row's id and click intent on the holder, where the
 * folder's item-click listener finds them. The adapter is built with auto-requery on, so changes
 * in the cursor's source refresh the rows.
 */
package com.galnovio.freshface.livefolder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.LiveFolders;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.models.LiveFolderInfo;

/**
 * The rows of a live folder, as a grid of icons (displayMode 1) or a list with descriptions (2).
 * Column indexes, descriptions and click intents come from AHomeLiveFolders.
 */
public class LiveFolderAdapter extends CursorAdapter {
	/**
	 * True only for DISPLAY_MODE_LIST; every other mode, grid included, gets the boxed layout with
	 * no description or separate icon view.
	 */
	private final boolean mIsList;
	private final LayoutInflater mInflater;
	private final LiveFolderInfo mInfo;

	public LiveFolderAdapter(Context context, LiveFolderInfo info, Cursor cursor) {
		super(context, cursor, true);
		mIsList = info.displayMode == LiveFolders.DISPLAY_MODE_LIST;
		mInflater = LayoutInflater.from(context);
		mInfo = info;
	}

	/**
	 * Cached on each row view as its tag; an index of -1 means the cursor has no such column, and
	 * loadIcon and the mapping code test for it before reading.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView description;
		public ImageView icon;
		public Intent intent;
		public long id;

		public int idIndex;
		public int nameIndex;
		public int descriptionIndex = -1;
		public int iconBitmapIndex = -1;
		public int iconResourceIndex = -1;
		public int iconPackageIndex = -1;
		public int personIdIndex = -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view;
		final ViewHolder holder = new ViewHolder();
		if (mIsList) {
			view = mInflater.inflate(R.layout.application_list, parent, false);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
		} else {
			view = mInflater.inflate(R.layout.application_boxed, parent, false);
			// In grid mode the inflated root is itself the TextView, so the icon is drawn as its
			// top compound drawable and description and icon stay null.
			holder.name = (TextView) view;
		}
		// All rows of one cursor share their columns, so the indexes are mapped once per new view
		// and bindView only reads them.
		AHomeLiveFolders.mapColumnIndex(cursor, holder, mInfo);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Kept so that a click on the row can launch its intent, or build one from the folder's
		// base intent and this id.
		holder.id = cursor.getLong(holder.idIndex);
		holder.intent = AHomeLiveFolders.mapIntent(cursor, holder, mInfo);
		holder.name.setText(cursor.getString(holder.nameIndex));

		final Drawable icon = loadIcon(context, cursor, holder);
		if (mIsList) {
			final String description = AHomeLiveFolders.mapDescription(context, cursor, holder, mInfo);
			holder.description.setText(description);
			// A null description hides the second line, so the name takes the whole row.
			holder.description.setVisibility(description == null ? View.GONE : View.VISIBLE);
			holder.icon.setImageDrawable(icon);
			holder.icon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		} else {
			// Grid cells always show an icon: a row without one falls back to the generic
			// live-folder drawable.
			holder.name.setCompoundDrawablesWithIntrinsicBounds(null,
					icon != null ? icon : context.getResources().getDrawable(R.drawable.ic_launcher_folder_live), null, null);
		}
	}

	/**
	 * Tries the bitmap blob column first, then a resource named in another package, and answers
	 * null when neither yields a drawable; for example, with no bitmap column and both resource
	 * columns present, the resource is looked up by name in that package.
	 */
	private static Drawable loadIcon(Context context, Cursor cursor, ViewHolder holder) {
		if (holder.iconBitmapIndex != -1) {
			final byte[] data = cursor.getBlob(holder.iconBitmapIndex);
			// A null blob falls through to the resource columns instead of returning.
			if (data != null) {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
			}
		}
		if (holder.iconResourceIndex != -1 && holder.iconPackageIndex != -1) {
			final String resource = cursor.getString(holder.iconResourceIndex);
			try {
				final PackageManager packageManager = context.getPackageManager();
				Resources resources = packageManager.getResourcesForApplication(cursor.getString(holder.iconPackageIndex));
				// With null type and package, getIdentifier needs a fully qualified name string; 0
				// means not found, which also ends in null.
				final int id = resources.getIdentifier(resource, null, null);
				if (id != 0) {
					return resources.getDrawable(id);
				}
			} catch (Exception e) {
				// Ignore
			}
		}
		return null;
	}
}
