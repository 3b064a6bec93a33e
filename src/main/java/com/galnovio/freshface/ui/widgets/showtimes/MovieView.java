/*
 * A widget view that shows one theater's movies for the configured zip code. On attach it
 * registers for the reload broadcast and loads the saved Config. Without a zip it finds one from
 * the last known location, a fresh fix or a fixed fallback; LocateTask then saves it and
 * broadcasts a reload that re-enters loadOrCreateConfig. With a zip, reloadShowtimes asks
 * YahooMovieClient for theaters, and theaterUpdated shows the first one. The progress bar's
 * visibility doubles as the loading flag that blocks clicks, and the receiver also takes a chosen
 * zip or theater from other screens.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.List;

public class MovieView extends RelativeLayout implements LifeCycleSupport, View.OnClickListener,
		LocationListener, YahooMovieClientListener, DialogUtil.ListDialogListener {

	/**
	 * Keeps repeated attach and detach from registering or unregistering the receiver twice.
	 */
	private boolean mBroadcastRegistered = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reload request re-reads the config and stops there; otherwise a new zip is only
			// saved, and only a theater extra changes what is shown.
			if (intent.getAction()
					.equals(MovieView.BROADCAST_RELOAD_SHOWTIMES)) {
				boolean reload = intent.getBooleanExtra(
						EXTRA_RELOAD_SHOWTIMES, false);
				if (reload) {
					loadOrCreateConfig();
					return;
				}
				String zipcode = intent.getStringExtra(EXTRA_ZIP_CODE);
				Theater theater = (Theater) intent
						.getSerializableExtra(EXTRA_SELECTED_THEATER);

				if (!TextUtils.isEmpty(zipcode)) {
					mConfig.zipCode = zipcode;
					ShowtimesUtil.saveConfig(context, mConfig);
				}
				if (theater != null) {
					mCurrentTheater = theater;
				}
				showCurrentTheater();
			}
		}
	};
	private OnLongClickListener mOnLongClickListener;

	/**
	 * Package-private so LocateTask and other screens in this package can build matching intents.
	 */
	static final String BROADCAST_RELOAD_SHOWTIMES = "com.galnovio.freshface.broadcast.RELOAD_SHOWTIMES";
	static final String EXTRA_SELECTED_THEATER = "selected_theater";
	static final String EXTRA_ZIP_CODE = "zipcode";
	static final String EXTRA_RELOAD_SHOWTIMES = "reload_showtimes";

	private YahooMovieClient mClient;

	private TextView mTheaterNameText;
	private ListView mListView;

	private ProgressBar mProgressBar;

	private LinearLayout mInnerLayout;

	private ImageButton mInfoButton;

	private ImageButton mSearchButton;

	private Drawable mBg;

	private Drawable mInnerBg;

	private Drawable mInfoButtonImage;

	private Drawable mSearchButtonImage;

	private Theater mCurrentTheater;

	private Config mConfig;
	
	/**
	 * Set by reloadShowtimes and cleared only in theaterUpdated's posted runnable, so a request
	 * made while one is pending is dropped.
	 */
	private boolean mReloading;

	/** Set while a location request waits for its fix; a detach drops it and the next attach asks again. */
	private boolean mLocating;

	public MovieView(Context context) {
		this(context, null);
	}

	public MovieView(Context context, AttributeSet attrSet) {
		this(context, attrSet, 0);
	}

	public MovieView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	/**
	 * Unhooks this view from the client and drops it.
	 */
	@Override
	public void onDestory() {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
	}

	/**
	 * Clearing each drawable's callback stops it from keeping a reference to this view.
	 */
	private void releaseThemeIcons() {
		if (mBg != null) {
			mBg.setCallback(null);
			mBg = null;
		}
		if (mInnerBg != null) {
			mInnerBg.setCallback(null);
			mInnerBg = null;
		}
		if (mInfoButtonImage != null) {
			mInfoButtonImage.setCallback(null);
			mInfoButtonImage = null;
		}
		if (mSearchButtonImage != null) {
			mSearchButtonImage.setCallback(null);
			mSearchButtonImage = null;
		}
	}

	/**
	 * Needs onFinishInflate to have found the inner layout and buttons; each themed drawable falls
	 * back to the bundled resource named beside it.
	 */
	private void updateThemeIcons() {
		final Context context = getContext();
		releaseThemeIcons();
		mBg = Utilities.loadThemeNinePatch(context, "widget_showtimes_bg",
				R.drawable.widget_showtimes_bg);
		mInnerBg = Utilities.loadThemeNinePatch(context, "widget_showtimes_inner",
				R.drawable.widget_showtimes_inner_dither);
		mInfoButtonImage = Utilities.loadTheme3StateDrawable(context, "btn_info",
				R.drawable.btn_info);
		mSearchButtonImage = Utilities.loadTheme3StateDrawable(context,
				"btn_search", R.drawable.btn_search);
		setBackgroundDrawable(mBg);
		mInnerLayout.setBackgroundDrawable(mInnerBg);
		mInfoButton.setImageDrawable(mInfoButtonImage);
		mSearchButton.setImageDrawable(mSearchButtonImage);

	}

	/**
	 * Clicks are ignored while the progress bar shows; the info button works only when a theater
	 * is shown, and search passes the current zip on.
	 */
	@Override
	public void onClick(View v) {
		if (isLoading()) {
			return;
		}
		switch (v.getId()) {
		case R.id.btn_info:
			if (mCurrentTheater != null) {
				Intent intent = new Intent(getContext(),
						TheaterInfoActivity.class);
				intent.putExtra("theater", mCurrentTheater);
				getContext().startActivity(intent);
			}
			break;
		case R.id.btn_search:
			Intent intent = new Intent(getContext(), SelectTheater.class);
			intent.putExtra(EXTRA_ZIP_CODE, mConfig.zipCode);
			getContext().startActivity(intent);
			break;
		}
	}

	/**
	 * Reads mCurrentTheater on every call, so replacing that field and notifying the adapter is
	 * all a refresh needs; a null theater gives an empty list.
	 */
	private final class MovieAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCurrentTheater == null ? 0 : mCurrentTheater.movies.size();
		}

		@Override
		public Object getItem(int position) {
			return mCurrentTheater == null ? null : mCurrentTheater.movies
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_movie, null);
			}
			// The row layout's root must be a TextView; its tag holds the Movie, which the
			// long-click handler later swaps out and restores.
			Movie m = (Movie) getItem(position);
			TextView tv = (TextView) convertView;
			tv.setTag(m);
			tv.setText(m.toString());
			return convertView;
		}

	}

	/**
	 * Ids that tie the dialog built in showEmptyOperationList to the switch in onListDialogOK.
	 */
	private static final int DIALOG_OPERATION_LIST = 1;
	private static final int ITEM_RELOAD_ALL = 0;

	/**
	 * An empty zip clears the flag and returns without a request, leaving whatever the view showed
	 * before.
	 */
	private void reloadShowtimes() {
		if (mReloading) {
			return;
		}
		mReloading = true;
		if (TextUtils.isEmpty(mConfig.zipCode)) {
			mReloading = false;
			return;
		}
		showLoadingHint();
		if (mClient == null) {
			mClient = new YahooMovieClient();
		}
		// Set on every call because theaterUpdated and onDestory clear the listener and drop the
		// client.
		mClient.setListener(this);
		mClient.updateTheaters(mConfig, 1);
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {

	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items,
			int selectedId, int selectedIndex) {
		switch (id) {
		case DIALOG_OPERATION_LIST:
			switch (selectedId) {
			case ITEM_RELOAD_ALL:
				forceReload();
				break;
			}
			break;
		}
	}

	/**
	 * Clearing the theater first empties the list, so old movies are gone while the new request
	 * loads.
	 */
	private void forceReload() {
		mCurrentTheater = null;
		reloadDataSetWithoutRequestFocus();
		reloadShowtimes();
	}

	/**
	 * Hiding the progress bar also ends the loading state that isLoading reports.
	 */
	private void showCurrentTheater() {
		mProgressBar.setVisibility(GONE);
		mTheaterNameText.setVisibility(VISIBLE);
		if (mCurrentTheater != null) {
			mTheaterNameText.setText(mCurrentTheater.name);
		} else {
			showHint(getContext().getString(R.string.hint_no_theater_found));
		}
		reloadDataSetWithoutRequestFocus();
	}

	private void showHint(String hint) {
		mProgressBar.setVisibility(GONE);
		mTheaterNameText.setVisibility(VISIBLE);
		mTheaterNameText.setText(hint);

	}

	private void showLoadingHint() {
		mProgressBar.setVisibility(VISIBLE);
		mTheaterNameText.setVisibility(GONE);

	}

	/**
	 * Replaces mConfig with the saved one; if it has no zip, the last known fix from the best
	 * enabled provider goes to LocateTask, and without one locate() waits for a fresh fix.
	 */
	private void loadOrCreateConfig() {
		final Context context = getContext();
		mConfig = ShowtimesUtil.loadConfig(context);
		if (!validateConfig(mConfig)) {
			showLoadingHint();
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			String provider = manager.getBestProvider(new Criteria(), true);
			Location location;
			if (provider == null) {
				location = null;
			} else {
				location = manager.getLastKnownLocation(provider);
			}
			if (location == null) {
				locate();
			} else {
				new LocateTask(context, mConfig)
						.execute(new LocationQuery(location));
			}
		} else {
			reloadShowtimes();
		}
	}

	/**
	 * Asks for updates at most every 30 * 60 * 1000 = 1,800,000 ms or 1000 m moved, and
	 * onLocationChanged stops them after the first fix. With no enabled provider, it stores the
	 * fallback zip and broadcasts a reload, and loadOrCreateConfig then finds a valid config.
	 */
	private void locate() {
		Context context = getContext();
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		String provider = manager.getBestProvider(new Criteria(), true);
		mLocating = provider != null;
		if (provider != null) {
			manager.requestLocationUpdates(provider, 30 * 60 * 1000, 1000, this);
		} else {
			if (!validateConfig(mConfig)) {
				mConfig.zipCode = "90001";
				ShowtimesUtil.saveConfig(context, mConfig);
			}
			Intent intent = new Intent(MovieView.BROADCAST_RELOAD_SHOWTIMES);
			intent.putExtra(EXTRA_RELOAD_SHOWTIMES, true);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Valid means non-null with a non-empty zip.
	 */
	private boolean validateConfig(Config config) {
		return config == null ? false : !TextUtils.isEmpty(config.zipCode);
	}

	/**
	 * The layout must contain every id looked up here, since later code uses these views without
	 * null checks.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTheaterNameText = (TextView) (findViewById(R.id.tv_theater));
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
		mInfoButton = (ImageButton) findViewById(R.id.btn_info);
		mSearchButton = (ImageButton) findViewById(R.id.btn_search);
		mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
		mListView = (ListView) findViewById(R.id.lv_showtimes);

		setAdapterWithoutRequestFocus(new MovieAdapter());
		mInfoButton.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (!isLoading()) {
					showEmptyOperationList();
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The row's tag, its Movie, is swapped for the widget tag kept on mTheaterNameText
				// while the outer listener runs, then restored.
				boolean flag = false;
				if (mOnLongClickListener != null) {
					Object tag = v.getTag();
					v.setTag(mTheaterNameText.getTag());
					mOnLongClickListener.onLongClick(v);
					v.setTag(tag);
					flag = true;
				}
				return flag;
			}
		});
		mListView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoading()) {
					showEmptyOperationList();
				}
			}
		});
		updateThemeIcons();
	}

	private boolean isLoading() {
		return mProgressBar.getVisibility() == VISIBLE;
	}

	private void showEmptyOperationList() {
		Context context = getContext();
		DialogUtil
				.createListDialog(
						context,
						DIALOG_OPERATION_LIST,
						context.getString(R.string.choose_operation),
						new String[] { context
								.getString(R.string.reload_all) },
						new int[] { ITEM_RELOAD_ALL }, -1, this).show();
	}

	/**
	 * Must run after inflation, since it reaches into child views; the stored copy serves the
	 * list's item long-click.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		mOnLongClickListener = l;
		mTheaterNameText.setOnLongClickListener(l);
		mListView.setOnLongClickListener(l);
	}

	/**
	 * The copy on mTheaterNameText is what the item long-click handler hands to the outer
	 * listener.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		mTheaterNameText.setTag(tag);
		mListView.setTag(tag);
	}

	/**
	 * A pending location request is resumed, and the config is loaded only on the first attach;
	 * later attaches keep the current theater.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_SHOWTIMES);
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}
		if (mLocating) {
			locate();
		}
		if (mConfig == null) {
			loadOrCreateConfig();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mBroadcastRegistered) {
			getContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastRegistered = false;
		}
		if (mLocating) {
			((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * One-shot: updates stop on the first callback, and a null location falls back to the fixed
	 * zip and a reload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Context context = getContext();
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		manager.removeUpdates(this);
		mLocating = false;
		if (location != null) {
			new LocateTask(context, mConfig)
					.execute(new LocationQuery(location));
		} else {
			if (!validateConfig(mConfig)) {
				mConfig.zipCode = "90001";
				ShowtimesUtil.saveConfig(context, mConfig);
			}
			Intent intent = new Intent(MovieView.BROADCAST_RELOAD_SHOWTIMES);
			intent.putExtra(EXTRA_RELOAD_SHOWTIMES, true);
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * The client is dropped before post, which moves the list update onto the view's UI thread; a
	 * null or empty list shows the no-theater hint, otherwise the first theater is shown.
	 */
	@Override
	public void theaterUpdated(final List<Theater> theaters) {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
		post(new Runnable() {

			@Override
			public void run() {
				if (theaters == null || theaters.isEmpty()) {
					showHint(getContext()
							.getString(R.string.hint_no_theater_found));
					mCurrentTheater = null;
					reloadDataSetWithoutRequestFocus();
				} else {
					mCurrentTheater = theaters.get(0);
					showCurrentTheater();
				}
				mReloading = false;
			}
		});
	}

	/**
	 * Blocks descendant focus while the adapter notifies, so the refresh does not pull focus into
	 * the list, then restores the previous setting; it does nothing before an adapter is set.
	 */
	private void reloadDataSetWithoutRequestFocus() {
		if (mListView.getAdapter() == null) {
			return;
		}
		int descendants = getDescendantFocusability();
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		setDescendantFocusability(descendants);
	}

	private void setAdapterWithoutRequestFocus(ListAdapter adapter) {
		int descendants = getDescendantFocusability();
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		mListView.setAdapter(adapter);
		setDescendantFocusability(descendants);
	}

}
