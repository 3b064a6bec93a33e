/*
 * Shows one instance's current weather as a home-screen widget view and drives the whole cycle of
 * locating, configuring, fetching and redrawing it. Attaching registers a receiver, loads or
 * creates the instance's Config and then either shows cached weather or starts a reload through
 * AccuweatherClient, whose weatherUpdated callback stores the results and updates the views.
 * Locating runs through LocationManager; the fix goes to LocateTask, and the no-provider path
 * broadcasts BROADCAST_RELOAD_WEATHER so the receiver reloads the config. mReloading, mLocating
 * and the progress bar's visibility track the work in flight, and mId ties every config lookup and
 * broadcast to this instance.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.api.LifeCycleSupport;
import com.galnovio.freshface.api.MultiInstanceSupport;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeatherView extends RelativeLayout implements AccuweatherListener,
		LifeCycleSupport, MultiInstanceSupport, DialogUtil.ListDialogListener,
		View.OnClickListener, LocationListener {

	private LinearLayout mBgLayout;

	private LinearLayout mInnerLayout;

	private LinearLayout mInfoArea;

	private ImageView mIconView;

	private TextView mTemperatureText;

	private TextView mLowHighTemperatureText;

	private TextView mCityText;

	private TextView mDateText;

	private TextView mWeekdayText;

	private TextView mHintText;

	private ProgressBar mProgressBar;

	private AccuweatherClient mClient;

	private Config mConfig;

	/**
	 * Cached results for the configured city; element 0 is the one shown, and the list is handed
	 * to the forecast screen.
	 */
	private List<Weather> mWeathers;

	/**
	 * Instance id set through setInstanceId; it keys the stored Config and filters reload
	 * broadcasts, so it needs to be set before the view attaches.
	 */
	private int mId;

	/**
	 * Guards reloadWeather against overlapping requests; it is cleared when the zipcode is empty
	 * or once the posted weatherUpdated runnable finishes.
	 */
	private boolean mReloading;

	/** Set while a location request waits for its fix; a detach drops it and the next attach asks again. */
	private boolean mLocating;

	/**
	 * Keeps onAttachedToWindow from registering mBroadcastReceiver twice and onDetachedFromWindow
	 * from unregistering it when it is not registered.
	 */
	private boolean mBroadcastRegistered = false;

	private Drawable mPortraitBg;

	private Drawable mLandscapeBg;

	private Drawable mInnerBg;

	public WeatherView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initWidget();
	}

	public WeatherView(Context context) {
		this(context, null);
	}

	protected void initWidget() {
		mReloading = false;
	}

	/**
	 * Clears each drawable's callback before dropping it, so the old backgrounds stop pointing
	 * back at the views that drew them.
	 */
	private void releaseThemeIcons() {
		if (mPortraitBg != null) {
			mPortraitBg.setCallback(null);
			mPortraitBg = null;
		}

		if (mLandscapeBg != null) {
			mLandscapeBg.setCallback(null);
			mLandscapeBg = null;
		}

		if (mInnerBg != null) {
			mInnerBg.setCallback(null);
			mInnerBg = null;
		}
	}

	/**
	 * Needs mBgLayout and mInnerLayout bound, so it runs at the end of onFinishInflate; the two
	 * outer loads differ only in their boolean flag, and the orientation check picks between them
	 * once, at this call.
	 */
	private void updateThemeIcons() {
		Context context = getContext();

		releaseThemeIcons();

		mPortraitBg = Utilities.loadThemeNinePatch(context,
				"widget_weather_bg", true, R.drawable.widget_weather_bg);
		mLandscapeBg = Utilities.loadThemeNinePatch(context,
				"widget_weather_bg", false, R.drawable.widget_weather_bg);
		mInnerBg = Utilities.loadThemeNinePatch(context,
				"widget_weather_inner", R.drawable.widget_weather_inner_dither);

		mBgLayout
				.setBackgroundDrawable(Utilities.isPortrait(context) ? mPortraitBg
						: mLandscapeBg);

		mInnerLayout.setBackgroundDrawable(mInnerBg);
	}

	@Override
	public void onDestory() {
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mIconView = (ImageView) findViewById(R.id.iv_weather_icon);
		mInnerLayout = (LinearLayout) findViewById(R.id.ll_inner);
		mInfoArea = (LinearLayout) findViewById(R.id.ll_info);
		mBgLayout = (LinearLayout) findViewById(R.id.ll_bg);

		mTemperatureText = (TextView) findViewById(R.id.tv_temperature);
		mDateText = (TextView) findViewById(R.id.tv_date);
		mCityText = (TextView) findViewById(R.id.tv_city);
		mWeekdayText = (TextView) findViewById(R.id.tv_weekday);
		mLowHighTemperatureText = (TextView) findViewById(R.id.tv_low_high_temperature);
		mHintText = (TextView) findViewById(R.id.tv_hint);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);

		// Binding must come first because updateThemeIcons sets backgrounds on mBgLayout and
		// mInnerLayout.
		setOnClickListener(this);

		updateThemeIcons();
	}

	private static final int ITEM_RELOAD = 0;
	private static final int ITEM_FORCAST = 1;
	private static final int ITEM_SETTINGS = 2;
	private static final int ITEM_LOCATE = 3;

	@Override
	public void onClick(View v) {
		// Taps are ignored while the progress bar shows, since isLoading reads its visibility.
		if (!isLoading()) {
			Context context = getContext();
			// The forecast entry is offered only when cached weather exists, because that path
			// passes mWeathers to the forecast screen; values carries each entry's id, so the
			// order of items does not have to follow the constant values.
			if (mWeathers != null && !mWeathers.isEmpty()) {
				String message = context.getString(R.string.choose_operation);
				String[] items = new String[] {
						context.getString(R.string.reload),
						context.getString(R.string.forecast),
						context.getString(R.string.locate),
						context.getString(R.string.settings) };
				int[] values = new int[] { ITEM_RELOAD, ITEM_FORCAST,
						ITEM_LOCATE, ITEM_SETTINGS };

				DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
						message, items, values, -1, this).show();
			} else {
				String message = context.getString(R.string.choose_operation);
				String[] items = new String[] {
						context.getString(R.string.reload),
						context.getString(R.string.locate),
						context.getString(R.string.settings) };
				int[] values = new int[] { ITEM_RELOAD, ITEM_LOCATE,
						ITEM_SETTINGS };

				DialogUtil.createListDialog(context, DIALOG_OPERATION_LIST,
						message, items, values, -1, this).show();
			}
		}
	}

	private static final int DIALOG_OPERATION_LIST = 1;

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {

	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedId,
			int selectedIndex) {

		// Dispatches on the id carried in values, not on the row index, so both menu layouts share
		// this switch.
		switch (id) {
		case DIALOG_OPERATION_LIST:
			switch (selectedId) {
			case ITEM_RELOAD:
				reloadWeather();
				break;
			case ITEM_FORCAST:
				Intent intent = new Intent(getContext(), WeatherForecast.class);
				intent.putExtra(KEY_INSTANCE_ID, mId);
				// The cast means mWeathers must be an ArrayList at this point for it to travel as
				// an intent extra.
				intent.putExtra(KEY_WEATHER_LIST, (ArrayList<Weather>) mWeathers);
				getContext().startActivity(intent);
				break;
			case ITEM_LOCATE:
				showLoadingHint();
				locate();
				break;
			case ITEM_SETTINGS:
				intent = new Intent(getContext(), WeatherSettings.class);
				intent.putExtra(KEY_INSTANCE_ID, mId);
				getContext().startActivity(intent);
				break;
			}
			break;
		}
	}

	/**
	 * Asks the best enabled provider for updates; onLocationChanged removes them after the first
	 * fix. With no provider, it fills a fallback city if the config has no zipcode and broadcasts
	 * a reload for this instance, which the receiver handles without KEY_RELOAD_WEATHER, so it
	 * reloads the config and shows cached weather.
	 */
	private void locate() {
		Context context = getContext();

		// Get Location
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		String bestProvider = locationManager.getBestProvider(new Criteria(),
				true);
		mLocating = bestProvider != null;
		if (bestProvider != null) {
			// In the LocationManager API the 3600000 is the minimum time between updates in
			// milliseconds and 20000 the minimum distance in meters.
			locationManager.requestLocationUpdates(bestProvider, 3600000,
					20000, this);
		} else {
			if (!validateConfig(mConfig)) {
				mConfig.countryName = context
						.getString(R.string.united_states);
				mConfig.cityName = context.getString(R.string.los_angeles);
				mConfig.cityZipcode = "90001";
				WeatherDBUtil.saveConfig(context, mConfig);
			}

			Intent intent = new Intent(BROADCAST_RELOAD_WEATHER);
			intent.putExtra(KEY_INSTANCE_ID, mId);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Saves the update time before the request starts, so reloadIfNecessary and the auto-reload
	 * check measure from the attempt rather than from its outcome; an empty zipcode releases the
	 * guard at once and shows nothing.
	 */
	private void reloadWeather() {
		if (!mReloading) {
			mReloading = true;

			if (TextUtils.isEmpty(mConfig.cityZipcode)) {
				mReloading = false;
			} else {
				showLoadingHint();

				mConfig.lastWeatherUpdateTime = System.currentTimeMillis();
				WeatherDBUtil.saveConfig(getContext(), mConfig);

				if (mClient == null) {
					mClient = new AccuweatherClient();
				}

				// The listener is set on every call because weatherUpdated and onDestory clear it
				// and drop the client.
				mClient.setListener(this);
				mClient.updateWeather(mConfig);
			}
		}
	}

	/**
	 * A config updated within 345600000 ms (four days) shows cached data, taken from memory or
	 * else from the database, and reloads only when both are empty; an older config always
	 * reloads.
	 */
	private void reloadIfNecessary() {
		if (mConfig != null && !mReloading) {
			if (System.currentTimeMillis() - mConfig.lastWeatherUpdateTime <= 345600000L) {
				Context context = getContext();
				if (mWeathers == null || mWeathers.isEmpty()) {
					mWeathers = WeatherDBUtil.getWeatherInfo(context, mConfig);
				}

				// If we don't have existent data, initiate reloading action.
				if (mWeathers.isEmpty()) {
					reloadWeather();
				} else {
					showTodayWeather(mWeathers.get(0));
				}
			} else {
				reloadWeather();
			}
		}
	}

	/**
	 * An invalid stored config (missing or without a zipcode) is deleted and replaced by a fresh
	 * one for mId. A last known fix then goes straight to LocateTask; with no provider or no fix
	 * it falls back to locate().
	 */
	private void loadOrCreateConfig() {
		Context context = getContext();
		mConfig = WeatherDBUtil.getConfig(context, mId);
		if (!validateConfig(mConfig)) {
			WeatherDBUtil.deleteConfig(context, mId);

			mConfig = new Config();
			mConfig.instanceId = mId;
			WeatherDBUtil.insertConfig(context, mConfig);

			// If there is no config, first try to locate.
			showLoadingHint();

			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			String provider = locationManager.getBestProvider(new Criteria(),
					true);
			Location location = provider == null ? null : locationManager
					.getLastKnownLocation(provider);
			if (location == null) {
				locate();
			} else {
				new LocateTask(context, mConfig)
						.execute(new LocationQuery(location));
			}
		}

		postInvalidate();
	}

	private boolean validateConfig(Config config) {
		if (config == null)
			return false;
		else
			return !TextUtils.isEmpty(config.cityZipcode);
	}

	/**
	 * Makes onAttachedToWindow load the config only on the first attach, or again when mConfig is
	 * null.
	 */
	private boolean mDataLoaded = false;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every instance receives the reload action, so only the one whose id matches acts; a
			// missing id reads as -1.
			if (action.equals(BROADCAST_RELOAD_WEATHER)) {
				int id = intent.getIntExtra(KEY_INSTANCE_ID, -1);
				if (id == mId) {
					loadOrCreateConfig();

					boolean reload = intent.getBooleanExtra(KEY_RELOAD_WEATHER,
							false);
					if (reload) {
						reloadWeather();
					} else {
						if (mWeathers != null && !mWeathers.isEmpty()) {
							showTodayWeather(mWeathers.get(0));
						}
					}

					invalidate();
				}
			} else {
				// The other action is the system time tick; the check is posted so it runs on the
				// view's thread, and it reloads only when auto reload is on, the network is
				// connected and enough time has passed.
				post(new Runnable() {
					@Override
					public void run() {
						if (mConfig != null && mConfig.autoReload) {
							if (mConfig.autoReloadInterval > 0) {
								// Check network state, attempt to load data
								// accordingly.
								ConnectivityManager cm = (ConnectivityManager) getContext()
										.getSystemService(
												Context.CONNECTIVITY_SERVICE);
								if (cm != null) {
									NetworkInfo ni = cm.getActiveNetworkInfo();
									if (ni != null && ni.isConnected()) {
										long interval = System
												.currentTimeMillis()
												- mConfig.lastWeatherUpdateTime;
										// The interval setting is multiplied by 3590000 ms: a
										// setting of 2 reloads once 7180000 ms have passed since
										// the last update.
										if (interval >= (mConfig.autoReloadInterval * 3590000)) {
											reloadWeather();
										}
									}
								}
							}
						}
					}
				});
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registers for both the instance reload action and ACTION_TIME_TICK, which drives the
		// periodic auto-reload check.
		if (!mBroadcastRegistered) {
			IntentFilter filter = new IntentFilter(BROADCAST_RELOAD_WEATHER);
			filter.addAction(Intent.ACTION_TIME_TICK);
			getContext().registerReceiver(mBroadcastReceiver, filter);
			mBroadcastRegistered = true;
		}

		if (mLocating) {
			locate();
		}

		if (!mDataLoaded || mConfig == null) {
			loadOrCreateConfig();
			mDataLoaded = true;
		}

		reloadIfNecessary();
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

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int left = mInfoArea.getLeft();
		int right = mInnerLayout.getRight();
		int top = mInnerLayout.getTop();
		int bottom = mInnerLayout.getBottom();

		mInfoArea.measure(
				MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
		mInfoArea.layout(left, top, right, bottom);
	}

	/**
	 * Hint, progress bar and info area take turns; each of these helpers leaves exactly one of the
	 * three visible.
	 */
	private void showHint(String hint) {
		mInfoArea.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mHintText.setVisibility(View.VISIBLE);
		mHintText.setText(hint);
	}

	private void showLoadingHint() {
		mInfoArea.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mHintText.setVisibility(View.GONE);
	}

	private boolean isLoading() {
		return mProgressBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void cityUpdated(List<City> cities) {

	}

	@Override
	public void weatherUpdated(final List<Weather> weathers) {
		// Clear the listener, release client.
		if (mClient != null) {
			mClient.setListener(null);
			mClient = null;
		}

		if (weathers != null && !weathers.isEmpty()) {
			mWeathers = weathers;

			WeatherDBUtil.updateWeathers(getContext(), mWeathers, mConfig);
		}

		post(new Runnable() {
			@Override
			public void run() {
				if (weathers != null && !weathers.isEmpty()) {
					Weather info = weathers.get(0);
					showTodayWeather(info);
				} else {
					// Loading failed; let the user retry.
					showHint(getContext().getString(R.string.hint_click_to_retry));
				}

				// Allow the next reload.
				mReloading = false;
			}
		});
	}

	private void showTodayWeather(Weather info) {
		// Indexes without an entry hold 0, and for those the previous icon stays in place; iconId
		// must lie within the 45-slot table.
		int resId = WEATHER_ICONS[info.iconId];
		if (resId != 0) {
			Drawable icon = Utilities.loadThemeDrawable(getContext(),
					WEATHER_ICON_NAMES[info.iconId], resId, false, true);
			mIconView.setImageDrawable(icon);
		}

		// Set text color
		mTemperatureText.setTextColor(mConfig.textColor);
		mHintText.setTextColor(mConfig.textColor);
		mLowHighTemperatureText.setTextColor(mConfig.textColor);
		mDateText.setTextColor(mConfig.textColor);
		mCityText.setTextColor(mConfig.textColor);
		mWeekdayText.setTextColor(mConfig.textColor);

		// Set Info area.
		int low = info.lowTemp;
		int high = info.highTemp;
		// Integer.MIN_VALUE marks a missing current temperature, which is replaced by the integer
		// mean of low and high, for example low 50 and high 61 give 55; values are treated as
		// Fahrenheit and converted only when the config uses Celsius.
		int temperature = info.curTemp == Integer.MIN_VALUE ? ((low + high) / 2)
				: info.curTemp;
		if (mConfig.useCelsius()) {
			low = WeatherUtil.Fah2Cel(low);
			high = WeatherUtil.Fah2Cel(high);
			temperature = WeatherUtil.Fah2Cel(temperature);
		}

		String unit = mConfig.useCelsius() ? "℃" : "℉";

		// A date with three slash-separated parts is read as month/day/year: the deprecated Date
		// constructor counts years from 1900 and months from 0, hence the subtractions; any other
		// form falls back to the current date.
		String[] datePart = info.date.split("/");
		Date date = datePart.length == 3 ? new Date(
				Utilities.getInt(datePart[2]) - 1900,
				Utilities.getInt(datePart[0]) - 1,
				Utilities.getInt(datePart[1])) : new Date();
		mTemperatureText.setText(String.format("%d%s", temperature, unit));
		mLowHighTemperatureText.setText(String.format("H:%d%s L:%d%s", high,
				unit, low, unit));
		mWeekdayText.setText(DateFormat.format("EEEE", date));
		mCityText.setText(mConfig.cityName);
		mDateText.setText(DateFormat.format("MMM dd, yyyy", date));

		mInfoArea.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void setInstanceId(int id) {
		mId = id;
	}

	@Override
	public void onLocationChanged(Location location) {
		Context context = getContext();

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		mLocating = false;

		if (location != null) {
			new LocateTask(context, mConfig).execute(new LocationQuery(
					location));
		} else {
			if (!validateConfig(mConfig)) {
				mConfig.countryName = context
						.getString(R.string.united_states);
				mConfig.cityName = context.getString(R.string.los_angeles);
				mConfig.cityZipcode = "90001";
				WeatherDBUtil.saveConfig(context, mConfig);
			}

			Intent intent = new Intent(BROADCAST_RELOAD_WEATHER);
			intent.putExtra(KEY_INSTANCE_ID, mId);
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
	 * Table from the weather's icon id to its fallback drawable; 45 slots, and ids with no entry
	 * keep 0, which showTodayWeather treats as no icon.
	 */
	static final int[] WEATHER_ICONS = new int[45];
	static {
		WEATHER_ICONS[1] = R.drawable.weather_sun;
		WEATHER_ICONS[2] = R.drawable.weather_sun;
		WEATHER_ICONS[3] = R.drawable.weather_partlycloudy;
		WEATHER_ICONS[4] = R.drawable.weather_partlycloudy;
		WEATHER_ICONS[5] = R.drawable.weather_haze;
		WEATHER_ICONS[6] = R.drawable.weather_partlycloudy;
		WEATHER_ICONS[7] = R.drawable.weather_cloudy;
		WEATHER_ICONS[8] = R.drawable.weather_cloudy;
		WEATHER_ICONS[11] = R.drawable.weather_fog;
		WEATHER_ICONS[12] = R.drawable.weather_rain;
		WEATHER_ICONS[13] = R.drawable.weather_rain;
		WEATHER_ICONS[14] = R.drawable.weather_rain_sun;
		WEATHER_ICONS[15] = R.drawable.weather_lightening;
		WEATHER_ICONS[16] = R.drawable.weather_lightening;
		WEATHER_ICONS[17] = R.drawable.weather_lightening;
		WEATHER_ICONS[18] = R.drawable.weather_rain;
		WEATHER_ICONS[19] = R.drawable.weather_snow;
		WEATHER_ICONS[20] = R.drawable.weather_snow;
		WEATHER_ICONS[21] = R.drawable.weather_snow;
		WEATHER_ICONS[22] = R.drawable.weather_snow;
		WEATHER_ICONS[23] = R.drawable.weather_snow;
		WEATHER_ICONS[24] = R.drawable.weather_snow;
		WEATHER_ICONS[25] = R.drawable.weather_hail;
		WEATHER_ICONS[26] = R.drawable.weather_hail;
		WEATHER_ICONS[29] = R.drawable.weather_hail;
		WEATHER_ICONS[30] = R.drawable.weather_hot;
		WEATHER_ICONS[31] = R.drawable.weather_cold;
		WEATHER_ICONS[32] = R.drawable.weather_sun;
		WEATHER_ICONS[33] = R.drawable.weather_moon;
		WEATHER_ICONS[34] = R.drawable.weather_moon;
		WEATHER_ICONS[35] = R.drawable.weather_moon_partlycloudy;
		WEATHER_ICONS[36] = R.drawable.weather_moon_partlycloudy;
		WEATHER_ICONS[37] = R.drawable.weather_moon_haze;
		WEATHER_ICONS[38] = R.drawable.weather_moon_partlycloudy;
		WEATHER_ICONS[39] = R.drawable.weather_rain;
		WEATHER_ICONS[40] = R.drawable.weather_rain;
		WEATHER_ICONS[41] = R.drawable.weather_lightening;
		WEATHER_ICONS[42] = R.drawable.weather_lightening;
		WEATHER_ICONS[43] = R.drawable.weather_snow;
		WEATHER_ICONS[44] = R.drawable.weather_snow;
	}

	/**
	 * Theme resource names parallel to WEATHER_ICONS, index for index, so a themed icon can
	 * replace the default drawable.
	 */
	static final String[] WEATHER_ICON_NAMES = new String[45];
	static {
		WEATHER_ICON_NAMES[1] = "weather_sun";
		WEATHER_ICON_NAMES[2] = "weather_sun";
		WEATHER_ICON_NAMES[3] = "weather_partlycloudy";
		WEATHER_ICON_NAMES[4] = "weather_partlycloudy";
		WEATHER_ICON_NAMES[5] = "weather_haze";
		WEATHER_ICON_NAMES[6] = "weather_partlycloudy";
		WEATHER_ICON_NAMES[7] = "weather_cloudy";
		WEATHER_ICON_NAMES[8] = "weather_cloudy";
		WEATHER_ICON_NAMES[11] = "weather_fog";
		WEATHER_ICON_NAMES[12] = "weather_rain";
		WEATHER_ICON_NAMES[13] = "weather_rain";
		WEATHER_ICON_NAMES[14] = "weather_rain_sun";
		WEATHER_ICON_NAMES[15] = "weather_lightening";
		WEATHER_ICON_NAMES[16] = "weather_lightening";
		WEATHER_ICON_NAMES[17] = "weather_lightening";
		WEATHER_ICON_NAMES[18] = "weather_rain";
		WEATHER_ICON_NAMES[19] = "weather_snow";
		WEATHER_ICON_NAMES[20] = "weather_snow";
		WEATHER_ICON_NAMES[21] = "weather_snow";
		WEATHER_ICON_NAMES[22] = "weather_snow";
		WEATHER_ICON_NAMES[23] = "weather_snow";
		WEATHER_ICON_NAMES[24] = "weather_snow";
		WEATHER_ICON_NAMES[25] = "weather_hail";
		WEATHER_ICON_NAMES[26] = "weather_hail";
		WEATHER_ICON_NAMES[29] = "weather_hail";
		WEATHER_ICON_NAMES[30] = "weather_hot";
		WEATHER_ICON_NAMES[31] = "weather_cold";
		WEATHER_ICON_NAMES[32] = "weather_sun";
		WEATHER_ICON_NAMES[33] = "weather_moon";
		WEATHER_ICON_NAMES[34] = "weather_moon";
		WEATHER_ICON_NAMES[35] = "weather_moon_partlycloudy";
		WEATHER_ICON_NAMES[36] = "weather_moon_partlycloudy";
		WEATHER_ICON_NAMES[37] = "weather_moon_haze";
		WEATHER_ICON_NAMES[38] = "weather_moon_partlycloudy";
		WEATHER_ICON_NAMES[39] = "weather_rain";
		WEATHER_ICON_NAMES[40] = "weather_rain";
		WEATHER_ICON_NAMES[41] = "weather_lightening";
		WEATHER_ICON_NAMES[42] = "weather_lightening";
		WEATHER_ICON_NAMES[43] = "weather_snow";
		WEATHER_ICON_NAMES[44] = "weather_snow";
	}

	/**
	 * Sent by locate and onLocationChanged and received by every attached instance, which filters
	 * it by KEY_INSTANCE_ID.
	 */
	static final String BROADCAST_RELOAD_WEATHER = "com.galnovio.freshface.broadcast.RELOAD_WEATHER";

	static final String KEY_INSTANCE_ID = "instance_id";

	static final String KEY_WEATHER_LIST = "weather_list";

	/**
	 * Boolean extra; true makes the receiver start a fresh reload instead of only showing cached
	 * weather.
	 */
	static final String KEY_RELOAD_WEATHER = "reload_weather";
}
