/*
 * A three-entry menu whose row positions map to actions: 0 opens the status screen, 1 broadcasts
 * the widget's update action, 2 opens the account form. The menu closes after any choice.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The widget's settings menu: post my status, refresh, change account.
 */
public class SettingActivity extends ListActivity {
	/**
	 * The order of these labels must match the positions handled in onListItemClick.
	 */
	private String[] mItems = { "Post my status", "Refresh", "Change account" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mItems));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case 0:
			Intent status = new Intent(this, MyStatusActivity.class);
			status.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(status);
			break;
		case 1:
			sendBroadcast(new Intent(BaseContent.BROADCAST_FACEBOOK_UPDATE));
			break;
		case 2:
			Intent account = new Intent(this, ConfigActivity.class);
			account.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(account);
			break;
		}
		finish();
	}
}
