/*
 * Lets the user edit one digital clock instance's 24-hour mode, text color, square style and time
 * zone on a preference screen. The instance id comes from the launching intent, and the Config is
 * loaded through DCDBUtil. Each change edits only the in-memory Config and sets one of two flags.
 * In onDestroy, the Config is saved once if either flag is set. A reload broadcast and, for a
 * style change, a resize broadcast then carry the instance id to DigitalClockView.
 */
package com.galnovio.freshface.ui.widgets.digitalclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.dialogs.ColorPickerDialog;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.ui.widgets.util.TimeZonePicker;

import java.util.TimeZone;

public class DigitalClockSettings extends PreferenceActivity implements ColorClickWheel.OnColorChangedListener {
	
	static final String P_BG_COLOR = "pref.background.color";
	static final String P_TEXT_COLOR = "pref.text.color";
	static final String P_24_HOURS = "pref.24.hours";
	static final String P_SQUARE_STYLE = "pref.square.style";
	static final String P_TIME_ZONE = "pref.time.zone";
	
	private static final int COLOR_TARGET_TEXT_COLOR = 2;
	
	private int mColorTarget;
	private Config mConfig;
	private int mInstanceId;
	private boolean mReloadClock = false;
	private boolean mSizeChanged = false;
	
	private static final int REQ_SELECT_TIME_ZONE = 1; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.digital_clock_settings);
		
		Intent intent = getIntent();
		// Without an instance id there is nothing to edit, so the activity finishes. mConfig stays
		// null and both flags stay false, so onDestroy writes nothing.
		mInstanceId = intent.getIntExtra(DigitalClockView.KEY_INSTANCE_ID, -1);
		if (mInstanceId == -1) {
			finish();
		} else {
			mConfig = DCDBUtil.getConfig(this, mInstanceId);
			if (mConfig == null) {
				finish();
			} else {
				CheckBoxPreference pref = (CheckBoxPreference) findPreference(P_24_HOURS);
				pref.setChecked(mConfig.use24Hours);
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The 24-hour, text color and time zone changes set mReloadClock. Only the
						// square style sets mSizeChanged.
						mReloadClock = true;
						mConfig.use24Hours = (Boolean) newValue;
						return true;
					}
				});
				
				Preference textColor = findPreference(P_TEXT_COLOR);
				textColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						mColorTarget = COLOR_TARGET_TEXT_COLOR;
						new ColorPickerDialog(DigitalClockSettings.this, DigitalClockSettings.this, mConfig.textColor, 0xffffffff).show();
						return true;
					}
				});
				
				pref = (CheckBoxPreference) findPreference(P_SQUARE_STYLE);
				pref.setChecked(mConfig.squareStyle);
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						mSizeChanged = true;
						mConfig.squareStyle = (Boolean) newValue;
						return true;
					}
				});
				
				Preference ps = findPreference(P_TIME_ZONE);
				setTimeZoneSummary();
				ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(DigitalClockSettings.this, TimeZonePicker.class);
						startActivityForResult(intent, REQ_SELECT_TIME_ZONE);
						return true;
					}
				});
			}
		}
	}

	private void setTimeZoneSummary() {
        PreferenceScreen ps = (PreferenceScreen) findPreference(P_TIME_ZONE);
        // A zone without '/', such as "UTC", has only one of the names; the summary shows that one.
        ps.setSummary(mConfig.countryName == null ? mConfig.cityName : mConfig.cityName == null ? mConfig.countryName
                : mConfig.countryName + '/' + mConfig.cityName);
	}
	
	@Override
	public void colorChanged(int newColor) {
		// Only the text color target acts; any other value of mColorTarget leaves the Config
		// unchanged.
		switch (mColorTarget) {
		case COLOR_TARGET_TEXT_COLOR:
			mReloadClock = true;
			mConfig.textColor = newColor;
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// A single save covers both flags before either broadcast goes out.
		if (mReloadClock || mSizeChanged) {
			DCDBUtil.saveConfig(this, mConfig);
		}
		
		if (mReloadClock) {
			Intent intent = new Intent(DigitalClockView.BROADCAST_RELOAD_DIGITAL_CLOCK);
			intent.putExtra(DigitalClockView.KEY_INSTANCE_ID, mInstanceId);
			sendBroadcast(intent);
		}
		
		if (mSizeChanged) {
			Intent intent = new Intent(DigitalClockView.BROADCAST_CHANGE_WIDGET_SIZE);
			intent.putExtra(DigitalClockView.KEY_INSTANCE_ID, mInstanceId);
			// The square style sends width 2 and height 2; the other style sends width 4 and
			// height 1.
			intent.putExtra(DigitalClockView.KEY_WIDTH, mConfig.squareStyle ? 2 : 4);
			intent.putExtra(DigitalClockView.KEY_HEIGHT, mConfig.squareStyle ? 2 : 1);
			sendBroadcast(intent);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_SELECT_TIME_ZONE:
			if (resultCode == Activity.RESULT_OK) {
				TimeZone tz = (TimeZone) data.getSerializableExtra("time_zone");
				if (tz != null) {
					String tzId = tz.getID();
					// Splits the zone id at its first '/' and turns underscores into spaces.
					// "America/New_York" gives country "America" and city "New York", so the
					// summary reads "America/New York". "UTC" gives country "UTC" and a null city.
					int index = tzId.indexOf('/');
					if (index == -1) {
						mConfig.countryName = tzId;
						mConfig.cityName = null;
					} else {
						mConfig.countryName = tzId.substring(0, index);
						mConfig.cityName = tzId.substring(index + 1).replace('_', ' ');
					}
					mConfig.timeZoneId = tzId;
					mReloadClock = true;
					setTimeZoneSummary();
					((BaseAdapter) getListView().getAdapter()).notifyDataSetInvalidated();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

}
