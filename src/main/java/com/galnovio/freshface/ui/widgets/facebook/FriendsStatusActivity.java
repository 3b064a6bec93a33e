/*
 * Shows the friend statuses last parsed by GetFriendsStatus as rows of name, status and time. Each
 * stored string is split on newlines into the three row views. A parsed list always starts with
 * BaseContent.userinfo, so that text is the first row. When not logged in, nothing is set up; when
 * no list has been parsed yet, a dialog offers only a way back.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.galnovio.freshface.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsStatusActivity extends ListActivity {

	private String[] mStrings = { "No friends, please add a friend..." };
	ArrayList<String> list = new ArrayList<String>();
	static ArrayList<String> listfriends = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BaseContent.isLogin) {
			// Reads the static list set by the last GetFriendsStatus.getFriendsStatus call; it is
			// null until that method has run in this process.
			list = GetFriendsStatus.getListfriends();
			if (list != null) {
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				for (int i = 0; i < list.size(); i++) {
					Map<String, String> item = new HashMap<String, String>();
					// For example, "name\nstatus\ntime" gives text1 "name:\n", text2 "status\n"
					// and text3 "time\n". With two parts the name gets no colon and text3 is left
					// out, which SimpleAdapter shows as empty text. Parts beyond the third are
					// dropped.
					if (list.get(i).indexOf("\n") >= 0) {
						String[] temp = list.get(i).split("\n");
						if (temp.length >= 3)
							item.put("text1", temp[0] + ":" + "\n");
						else
							item.put("text1", temp[0] + "\n");
						if (temp.length >= 2)
							item.put("text2", temp[1] + "\n");
						if (temp.length >= 3)
							item.put("text3", temp[2] + "\n");
					} else {
						item.put("text1", list.get(i));
						item.put("text2", "");
						item.put("text3", "");
					}
					items.add(item);
				}
				// The keys map in order to the name, status and time views of the row layout.
				ListAdapter adapter = new SimpleAdapter(this, items,
						R.layout.facebook_widget_listview, new String[] {
								"text1", "text2", "text3" }, new int[] {
								R.id.facebook_friendlist_name,
								R.id.facebook_friendlist_statue,
								R.id.facebook_friendlist_time });
				setListAdapter(adapter);
			} else {
				// Without a parsed list there is nothing to show, so the dialog's only button
				// closes the activity.
				new AlertDialog.Builder(this).setTitle("No Friends List")
						.setPositiveButton("Back",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).show();
			}
		}
	}
}
