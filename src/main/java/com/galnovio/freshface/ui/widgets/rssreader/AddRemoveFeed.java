/*
 * Lets the user choose which feeds one RSS reader instance shows, and add, rename, relink or
 * delete feeds. onCreate finishes at once without an instance id extra or a stored Config;
 * otherwise it lists every feed from RSSReaderDBUtil.getFeedList with a checkbox backed by
 * mSelectedFeedIds. Adding a feed chains two input dialogs, the URL first and then the name, while
 * edits and deletion act on the row index saved in onCreateContextMenu. Feed rows are written to
 * the database right away, but the selection is saved into the Config only in onDestroy, and only
 * when mChanged is set; a reload broadcast then follows.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class AddRemoveFeed extends ListActivity
		implements DialogUtil.InputDialogListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Dialog ids 1 to 4 must stay distinct because onCreateDialog and onInputDialogOK both switch
	 * on the same id.
	 */
	private static final int DIALOG_INPUT_FEED_URL = 1; // input new feed url
	private static final int DIALOG_INPUT_FEED_NAME = 2; // input new feed name

	/**
	 * Menu ids may repeat dialog ids because they are handled in a separate switch.
	 */
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_EDIT_NAME = 2;
	private static final int MENU_ITEM_EDIT_LINK = 3;

	private static final int DIALOG_EDIT_LINK = 3; // input new feed link
	private static final int DIALOG_EDIT_NAME = 4; // input new feed name

	/**
	 * -1 is the missing-extra value, which makes onCreate finish.
	 */
	private int mInstanceId;

	private Config mConfig;
	private List<Feed> mFeeds;
	/**
	 * Order here becomes the order of the saved id string in onDestroy.
	 */
	private List<Integer> mSelectedFeedIds;
	// flag for changes made
	private boolean mChanged;

	/**
	 * Row position from the context menu; it equals an index in mFeeds because the adapter's
	 * getItem(position) returns mFeeds.get(position).
	 */
	private int mLongPressedFeedIndex;
	/**
	 * Holds the URL between the URL dialog and the name dialog, since the feed is created only
	 * when the name is confirmed.
	 */
	private String mFeedUrlToBeAdded; // when add feed, save the input feed url

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_remove_feed);

		mInstanceId = getIntent().getIntExtra(RSSReaderView.KEY_INSTANCE_ID,
				-1);
		if (mInstanceId == -1) {
			finish();
			return;
		}

		mConfig = RSSReaderDBUtil.getConfig(this, mInstanceId);
		if (mConfig == null) {
			finish();
			return;
		}

		Button btn = (Button) findViewById(R.id.btn_add_feed);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonAddFeed();
			}
		});

		// load feeds
		mFeeds = RSSReaderDBUtil.getFeedList(this);
		// load config feeds
		mSelectedFeedIds = new ArrayList<Integer>();
		// Copies the parsed config ids into a mutable list; for example, feedIds "4,7" gives [4,
		// 7].
		for (int id : mConfig.getFeedIds()) {
			mSelectedFeedIds.add(id);
		}

		getListView().setAdapter(new FeedAdatper());
		// Registering this activity lets a long press on a row reach onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the feed id that getView stores on the checkbox.
		onFeedCheckedChanged(((Integer) buttonView.getTag()), isChecked);
	}

	private void onButtonAddFeed() {
		showDialog(DIALOG_INPUT_FEED_URL);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_INPUT_FEED_URL:
				dialog = DialogUtil.createInputDialog(this, id,
						getString(R.string.hint_input_feed_url), null,
						false, this);
				break;
			case DIALOG_INPUT_FEED_NAME:
				dialog = DialogUtil.createInputDialog(this, id,
						getString(R.string.hint_input_feed_name), null,
						false, this);
				break;
			case DIALOG_EDIT_LINK: {
				// The edit dialogs are prefilled from the long-pressed feed, which is why the menu
				// handlers remove them before showing them again.
				Feed f = mFeeds.get(mLongPressedFeedIndex);
				dialog = DialogUtil.createInputDialog(this, id,
						getString(R.string.hint_edit_feed_url), f.link, false,
						this);
				break;
			}
			case DIALOG_EDIT_NAME: {
				Feed f = mFeeds.get(mLongPressedFeedIndex);
				dialog = DialogUtil.createInputDialog(this, id,
						getString(R.string.hint_edit_feed_name), f.name, false,
						this);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onInputDialogCancel(int id) {

	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
			case DIALOG_INPUT_FEED_URL:
				// The URL step writes nothing; it only stores the text and opens the name dialog.
				mFeedUrlToBeAdded = value;
				showDialog(DIALOG_INPUT_FEED_NAME);
				break;
			case DIALOG_INPUT_FEED_NAME: {
				// A return value of -1 means nothing was added; on success the new feed is
				// appended to the list and selected.
				int fId = RSSReaderDBUtil.addFeed(this, mConfig, value,
						mFeedUrlToBeAdded, true);
				if (fId != -1) {
					Feed f = new Feed();
					f.id = fId;
					f.name = value;
					f.link = mFeedUrlToBeAdded;
					mFeeds.add(f);
					mSelectedFeedIds.add(fId);
					mChanged = true;
					((BaseAdapter) getListView().getAdapter())
							.notifyDataSetInvalidated();
				}
				break;
			}
			case DIALOG_EDIT_LINK: {
				Feed f = mFeeds.get(mLongPressedFeedIndex);
				// The local link changes only when the database update reports success.
				if (RSSReaderDBUtil.updateFeed(this, f.id, null, value)) {
					f.link = value;
					mChanged = true;
					((BaseAdapter) getListView().getAdapter())
							.notifyDataSetInvalidated();
				}
				break;
			}
			case DIALOG_EDIT_NAME: {
				Feed f = mFeeds.get(mLongPressedFeedIndex);
				// A rename does not set mChanged, so a rename alone leads to no config save and no
				// reload broadcast in onDestroy.
				if (RSSReaderDBUtil.updateFeed(this, f.id, value, null)) {
					f.name = value;
					((BaseAdapter) getListView().getAdapter())
							.notifyDataSetInvalidated();
				}
				break;
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list view gets the delete and edit menu; any other view falls back to the
		// default.
		if (v == getListView()) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			mLongPressedFeedIndex = acmi.position;
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
			menu.add(0, MENU_ITEM_EDIT_NAME, 0, R.string.edit_name);
			menu.add(0, MENU_ITEM_EDIT_LINK, 0, R.string.edit_link);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_DELETE:
				onMenuItemDelete();
				break;
			case MENU_ITEM_EDIT_NAME:
				onMenuItemEditName();
				break;
			case MENU_ITEM_EDIT_LINK:
				onMenuItemEditLink();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private void onMenuItemEditLink() {
		// built anew each time, so it is prefilled with the long-pressed feed's link
		removeDialog(DIALOG_EDIT_LINK);
		showDialog(DIALOG_EDIT_LINK);
	}

	private void onMenuItemEditName() {
		// Removed before showing so the name dialog is rebuilt with the current feed's name.
		removeDialog(DIALOG_EDIT_NAME);
		showDialog(DIALOG_EDIT_NAME);
	}

	private void onMenuItemDelete() {
		// The feed is read before removal because removal goes by index and its id is still
		// needed.
		Feed f = mFeeds.get(mLongPressedFeedIndex);
		if (RSSReaderDBUtil.deleteFeed(this, f.id)) {
			// The list loses the feed only once it is gone from the database.
			mFeeds.remove(mLongPressedFeedIndex);
			// Boxing the id makes remove work by value; remove(int) would treat the id as a list
			// position.
			mSelectedFeedIds.remove(new Integer(f.id));
			mChanged = true;
			((BaseAdapter) getListView().getAdapter())
					.notifyDataSetInvalidated();
		}
	}

	protected void onFeedCheckedChanged(int id, boolean isChecked) {
		if (isChecked) {
			// The contains check keeps ids unique, so a repeated check does not add a duplicate.
			if (!mSelectedFeedIds.contains(id)) {
				mChanged = true;
				mSelectedFeedIds.add(id);
			}
		} else {
			// Boxed for the same reason: remove by value, not by position.
			mChanged = mSelectedFeedIds.remove(new Integer(id));
		}
	}

	@Override
	protected void onDestroy() {

		// Joins the ids with commas: [4, 7] becomes "4,7", and an empty selection becomes "",
		// which Config.hasFeed treats as no feeds.
		if (mChanged) {
			StringBuilder buf = new StringBuilder();
			for (int id : mSelectedFeedIds) {
				buf.append(id).append(',');
			}
			// Drops the trailing comma; the length check covers the empty list.
			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}

			mConfig.feedIds = buf.toString();
			RSSReaderDBUtil.saveConfig(this, mConfig);

			// send broadcast to update views
			Intent intent = new Intent(RSSReaderView.BROADCAST_RELOAD_RSS_READER);
			intent.putExtra(RSSReaderView.KEY_INSTANCE_ID, mInstanceId);
			intent.putExtra(RSSReaderView.KEY_RELOAD_ITEM, true);
			sendBroadcast(intent);
		}

		super.onDestroy();
	}

	/**
	 * Adapter over mFeeds in which each item id is simply its position.
	 */
	private final class FeedAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			return mFeeds.size();
		}

		@Override
		public Object getItem(int position) {
			return mFeeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when there is one and inflates a new one only otherwise.
			if (view == null) {
				view = LayoutInflater.from(AddRemoveFeed.this).inflate(
						R.layout.list_item_checkbox_textview, null);
			}

			Feed f = (Feed) getItem(position);
			view.setTag(f);
			TextView tv = (TextView) view.findViewById(R.id.tv_name);
			tv.setText(f.name);

			CheckBox cb = (CheckBox) view.findViewById(R.id.cb_selected);
			// The listener is cleared before setChecked so that setting a recycled row's state
			// does not fire onCheckedChanged; it is attached again after the new tag is set.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(mSelectedFeedIds.contains(f.id));
			cb.setTag(f.id);
			cb.setOnCheckedChangeListener(AddRemoveFeed.this);

			return view;
		}

	}

}
