/*
 * Preference screen that edits one clock instance, chosen by the instance id in the launching
 * intent. onCreate loads that instance's Config and closes at once if the id is absent or no row
 * exists. The checkbox listeners and the time zone picker result change only the in-memory Config
 * and set mReloadClock. Nothing is written until onDestroy, which saves the Config and broadcasts
 * a reload carrying the instance id so the matching AnalogClockView rereads it.
 */
package com.galnovio.freshface.ui.widgets.analogclock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.widgets.util.TimeZonePicker;

import java.util.TimeZone;

public class AnalogClockSettings extends PreferenceActivity {
	/**
	 * These keys must match preferences in the analog_clock_settings XML, because onCreate looks
	 * them up and casts them.
	 */
	static final String P_TIME_ZONE = "pref.time.zone";
	static final String P_SHOW_DATE_LABEL = "pref.show.date.label";
	static final String P_SHOW_TIME_ZONE_LABEL = "pref.show.time.zone.label";

	private static final int REQ_SELECT_TIME_ZONE = 1;

	private int mInstanceId;
	private Config mConfig;
	/**
	 * Set by any edit; it decides whether onDestroy saves and broadcasts.
	 */
	private boolean mReloadClock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.analog_clock_settings);

		// -1 marks a launch without an instance id.
		mInstanceId = getIntent().getIntExtra(AnalogClockView.KEY_INSTANCE_ID, -1);
		if (mInstanceId == -1) {
			finish();
			return;
		}

		mConfig = ACDBUtil.getConfig(this, mInstanceId);
		if (mConfig == null) {
			finish();
			return;
		}

		CheckBoxPreference showDateLabelPref = (CheckBoxPreference) findPreference(P_SHOW_DATE_LABEL);
		showDateLabelPref.setChecked(mConfig.showDateLabel);
		showDateLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mReloadClock = true;
				mConfig.showDateLabel = (Boolean) newValue;
				// Returning true accepts the change, so the checkbox shows the new state.
				return true;
			}
		});

		CheckBoxPreference showTZLabelPref = (CheckBoxPreference) findPreference(P_SHOW_TIME_ZONE_LABEL);
		showTZLabelPref.setChecked(mConfig.showTimeZoneLabel);
		showTZLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mReloadClock = true;
				mConfig.showTimeZoneLabel = (Boolean) newValue;
				return true;
			}
		});

		Preference timeZonePref = findPreference(P_TIME_ZONE);
		setTimeZoneSummary();
		timeZonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(AnalogClockSettings.this, TimeZonePicker.class);
				// The chosen zone comes back through onActivityResult under REQ_SELECT_TIME_ZONE.
				startActivityForResult(intent, REQ_SELECT_TIME_ZONE);
				return true;
			}
		});
	}

	private void setTimeZoneSummary() {
		// Example: "America/New_York" was stored as country "America" and city "New York", so the
		// summary reads "America/New York".
		PreferenceScreen tzPref = (PreferenceScreen) findPreference(P_TIME_ZONE);
		// A zone without '/', such as "UTC", has only one of the names; the summary shows that one.
		tzPref.setSummary(mConfig.countryName == null ? mConfig.cityName : mConfig.cityName == null ? mConfig.countryName
				: new StringBuilder(mConfig.countryName).append('/').append(mConfig.cityName).toString());
	}

	@Override
	protected void onDestroy() {
		// Opening and closing the screen without edits writes nothing and sends no broadcast.
		if (mReloadClock) {
			ACDBUtil.saveConfig(this, mConfig);

			Intent intent = new Intent(AnalogClockView.BROADCAST_RELOAD_ANALOG_CLOCK);
			intent.putExtra(AnalogClockView.KEY_INSTANCE_ID, mInstanceId);
			sendBroadcast(intent);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_SELECT_TIME_ZONE:
			if (resultCode == RESULT_OK) {
				// The picker returns a TimeZone under "time_zone"; a missing one leaves the Config
				// unchanged.
				TimeZone tz = (TimeZone) data.getSerializableExtra("time_zone");
				if (tz != null) {
					String tzId = tz.getID();
					// The split is at the first '/': "America/Argentina/Buenos_Aires" gives
					// country "America" and city "Argentina/Buenos Aires". "UTC" gives country
					// "UTC" and a null city, so the clock's zone label, which needs a city, is not
					// drawn.
					int index = tzId.indexOf('/');
					if (index == -1) {
						mConfig.countryName = tzId;
						mConfig.cityName = null;
					} else {
						mConfig.countryName = tzId.substring(0, index);
						mConfig.cityName = tzId.substring(index + 1).replace('_', ' ');
					}
					// The raw id is what the clock passes to TimeZone.getTimeZone; the two names
					// are only for labels.
					mConfig.timeZoneId = tzId;

					mReloadClock = true;

					// The summary text changes in place, so the list adapter is invalidated to
					// redraw it.
					setTimeZoneSummary();
					((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
