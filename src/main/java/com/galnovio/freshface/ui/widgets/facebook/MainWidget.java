/*
 * Shows up to five friend statuses in a list and drives their refresh. A refresh is requested by
 * broadcasting BaseContent.BROADCAST_FACEBOOK_UPDATE. While the view is attached, its receiver
 * shows the loading text and calls update. Update logs in on a background thread through DoLogin
 * and posts the result back through a Handler. The posted code replaces listfriends and notifies
 * FriendAdapter, which splits each entry into name, status and time. The isLoging flag is static,
 * so every instance in the process shares it.
 */
package com.galnovio.freshface.ui.widgets.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class MainWidget extends RelativeLayout implements View.OnClickListener {
	/**
	 * Ignores other actions; isLoging is set before update runs and update clears it, so the check
	 * skips a nested start.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BaseContent.BROADCAST_FACEBOOK_UPDATE)) {
				ly03.setVisibility(View.GONE);
				load.setVisibility(View.VISIBLE);
				load.setText("Loading...");
				if (isLoging != true) {
					isLoging = true;
					update();
				}
			}
		}

	};
	private boolean mBroadcastRegistered;
	/**
	 * Static, so shared by all MainWidget instances.
	 */
	private static boolean isLoging = false;
	private RelativeLayout ly03;
	private TextView load;
	private ImageButton setting;
	private ListView lv_friendList;
	/**
	 * Starts empty so the adapter shows no rows before the first load; update swaps in a new list
	 * reference rather than changing this one.
	 */
	private ArrayList<String> listfriends = new ArrayList<String>();
	/**
	 * Bound to the thread that constructs the view, and used to carry worker-thread results back
	 * to it.
	 */
	private Handler handler = new Handler();

	public MainWidget(Context context) {
		super(context);
	}

	public MainWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		SharedPreferences settings = this.getContext().getSharedPreferences(BaseContent.ACCOUNT, Context.MODE_PRIVATE);
		String userName = settings.getString(BaseContent.username, null);
		String passWord = settings.getString(BaseContent.password, null);
		// Set true up front so the first update tries to log in; other code, such as GetIndexPage
		// on a non-200 reply, sets it false.
		BaseContent.isLogin = true;
		ly03 = (RelativeLayout) findViewById(R.id.RelativeLayout03);
		load = (TextView) findViewById(R.id.faceBookLoading);
		setting = (ImageButton) findViewById(R.id.faceBookSetting);
		lv_friendList = (ListView) findViewById(R.id.friend_list);
		setAdapterWithoutRequestFocus(new FriendAdapter());
		final Context context = getContext();
		lv_friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every row opens the same screen, whatever the position. The NEW_TASK flag is
				// needed to start an activity from a context that is not an Activity.
				Intent intent = new Intent(context,FriendsStatusActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				
			}

		});

		ly03.setVisibility(View.GONE);
		load.setVisibility(View.VISIBLE);
		load.setText("Loading...");
		// Both stored credentials must be present to request a refresh; otherwise the account
		// setup screen is opened and the text changes to a prompt.
		if (userName != null && passWord != null) {
			Intent intent = new Intent(BaseContent.BROADCAST_FACEBOOK_UPDATE);
			this.getContext().sendBroadcast(intent);
		} else {
			load.setText("Setting Account");
			Intent goSetting=new Intent(this.getContext(),ConfigActivity.class);
			goSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getContext().startActivity(goSetting);
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag keeps repeated attaches from registering the receiver twice;
		// onDetachedFromWindow clears it.
		if (!mBroadcastRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BaseContent.BROADCAST_FACEBOOK_UPDATE);
			this.getContext().registerReceiver(mBroadcastReceiver,
					intentFilter);
			mBroadcastRegistered = true;
		}
		// Every attach also requests a refresh, even when the receiver was already registered.
		Intent intent = new Intent(BaseContent.BROADCAST_FACEBOOK_UPDATE);
		this.getContext().sendBroadcast(intent);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mBroadcastRegistered) {
			this.getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Forwards the listener to the list so that long presses on rows also reach it. lv_friendList
	 * is set in onFinishInflate, so this relies on inflation having finished.
	 */
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		lv_friendList.setOnLongClickListener(l);
	}

	public void setTag(Object tag) {
		super.setTag(tag);
		lv_friendList.setTag(tag);

	}

	/**
	 * When logged in, reads the stored credentials and runs DoLogin off the UI thread. Results
	 * reach the view only through handler.post. A null or empty result shows a network error, and
	 * a timeout shows a timeout message; both clear GetFriendsStatus.list. When not logged in, the
	 * login prompt is shown at once.
	 */
	private void update() {
		if (BaseContent.isLogin) {
			SharedPreferences settings = this.getContext().getSharedPreferences(BaseContent.ACCOUNT, Context.MODE_PRIVATE);
			final String userName = settings.getString(BaseContent.username, null);
			final String passWord = settings.getString(BaseContent.password, null);
			new Thread() {

				public void run() {
					try {
						final ArrayList<String> list = (ArrayList<String>) DoLogin.getInstance().doLogin(userName, passWord);
						if (list != null && list.size() > 0) {
							// The first entry is dropped before display; e.g. a three-entry result
							// yields two rows.
							list.remove(0);
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Assigned on the handler's thread, the same thread on which the
								// adapter reads listfriends.
								listfriends = list;
								updateView();
								if (listfriends != null && listfriends.size() > 0) {
									ly03.setVisibility(View.VISIBLE);
									load.setVisibility(View.GONE);
									reloadDataSetWithoutRequestFocus();
								} else {
									ly03.setVisibility(View.GONE);
									load.setVisibility(View.VISIBLE);
									load.setText("NetWork error,Please Reload...");
									GetFriendsStatus.list = null;
								}
							}
						});
					} catch (SocketTimeoutException e) {
						handler.post(new Runnable() {
							public void run() {
								updateView();
								ly03.setVisibility(View.GONE);
								load.setVisibility(View.VISIBLE);
								load.setText("Connect time out! Please reload.");
								GetFriendsStatus.list = null;
							}
						});
					}
				};
			}.start();
		} else {
			updateView();
			ly03.setVisibility(View.GONE);
			load.setVisibility(View.VISIBLE);
			load.setText("Please Login");
		}
		// Cleared as soon as the worker thread has been started, so the next broadcast can begin
		// another load.
		isLoging = false;
	}

	/**
	 * Binds the settings button to open SettingActivity; every result path calls it.
	 */
	private void updateView() {
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(getContext(), SettingActivity.class);
				settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(settingIntent);
			}

		});

	}

	private final class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Caps the rows at five; e.g. 8 entries give 5 rows, and 3 give 3.
			return listfriends.size() >= 5 ? 5 : listfriends.size();
		}

		public Object getItem(int position) {
			return listfriends.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainWidget.this.getContext()).inflate(R.layout.list_item_facebook, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.faceBookName);
			TextView tv_time = (TextView) convertView.findViewById(R.id.faceBookTime);
			TextView tv_statue = (TextView) convertView.findViewById(R.id.faceBookStatue);
			String user = (String) this.getItem(position);
			// An empty entry is replaced by a placeholder message so the row is not blank.
			if(user.equals("")){
				user = "Access to data anomalies please refresh...";
			}
			// name, status and time are split by a marker, otherwise by line breaks
			String [] userstatus =user.split("\ufffd\ufffd");
			// An entry that does not yield exactly two parts on the marker is split on newlines
			// instead; e.g. "Ann\nHello\n5 min" gives name, status and time.
			if(userstatus.length!=2){
				userstatus =user.split("\n");
			}
			// Status and time are cleared first because a recycled convertView may still show
			// another row's values.
			tv_statue.setText("");
			tv_time.setText("");
			if(userstatus!=null){
				tv_name.setText(userstatus[0]);
				tv_name.setTag(userstatus[0]);
				if(userstatus.length>=2){
					tv_statue.setText(userstatus[1]);
					tv_statue.setTag(userstatus[1]);
				}
				if(userstatus.length>=3){
					tv_time.setText(userstatus[2]);
					tv_time.setTag(userstatus[2]);
				}
			}else{
				tv_name.setText(user);
				tv_name.setTag(user);
			}
			return convertView;
		}
	}

	/**
	 * Blocks descendant focus while notifying so refreshed rows do not take focus, then restores
	 * the previous setting.
	 */
	private void reloadDataSetWithoutRequestFocus() {
		if (lv_friendList.getAdapter() != null) {
			int oldDescendantFocusability = getDescendantFocusability();
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			((BaseAdapter) lv_friendList.getAdapter()).notifyDataSetChanged();
			setDescendantFocusability(oldDescendantFocusability);
		}

	}

	private void setAdapterWithoutRequestFocus(ListAdapter adapter) {
		int oldDescendantFocusability = getDescendantFocusability();
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		lv_friendList.setAdapter(adapter);
		setDescendantFocusability(oldDescendantFocusability);
	}

}
