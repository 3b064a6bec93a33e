/*
 * Builds the four rows of the add-item dialog once, from string and drawable resources, and binds
 * each row to a TextView with its icon on the left. A row's position is its index in mItems, so
 * the position a click reports names the row chosen.
 */
package com.galnovio.freshface.ui.dialogs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;

import java.util.ArrayList;

/**
 * The rows of the add-item dialog, in the order AddShortcutDialog expects: shortcut, widget,
 * folder, wallpaper.
 */
public class AddAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	/**
	 * Filled only in the constructor, so its size is always 4.
	 */
	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();

	private static class ListItem {
		final CharSequence text;
		final Drawable image;

		ListItem(Resources res, int textResourceId, int imageResourceId) {
			text = res.getString(textResourceId);
			image = res.getDrawable(imageResourceId);
		}
	}

	public AddAdapter(AHome home) {
		mInflater = LayoutInflater.from(home);
		Resources res = home.getResources();
		mItems.add(new ListItem(res, R.string.group_shortcuts, R.drawable.ic_launcher_shortcut));
		mItems.add(new ListItem(res, R.string.group_widgets, R.drawable.ic_launcher_appwidget));
		mItems.add(new ListItem(res, R.string.group_folders, R.drawable.ic_launcher_folder));
		mItems.add(new ListItem(res, R.string.group_wallpapers, R.drawable.ic_launcher_wallpapers));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem) getItem(position);
		if (convertView == null) {
			// The layout's root must be a TextView, because the row is cast to one below. A
			// recycled row is reused as it is, and only its text and icon are replaced.
			convertView = mInflater.inflate(R.layout.list_create_shortcut, parent, false);
		}
		TextView textView = (TextView) convertView;
		textView.setText(item.text);
		// The icon sits at the start edge, sized to its own bounds.
		textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
		return convertView;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Rows have no id of their own, so the position serves as the id.
		return position;
	}
}
