/*
 * Edits the Config of one weather widget instance through a preference screen and a set of managed
 * dialogs. The instance id comes from the launching Intent. Each listener writes straight into
 * mConfig and sets mSettingsChanged, and nothing is stored until onDestroy saves the config and
 * broadcasts for that instance. Picking a city is a chain of steps: keyword input, then a progress
 * dialog while AccuweatherClient searches, then either a failure warning or a result list. The
 * chosen result fills in country, city and zipcode and sets mReloadWeather.
 */
package com.galnovio.freshface.ui.widgets.weather;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.dialogs.ColorPickerDialog;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

import java.util.List;

public class WeatherSettings extends PreferenceActivity implements
        DialogUtil.InputDialogListener, ColorClickWheel.OnColorChangedListener, AccuweatherListener,
        DialogUtil.ProgressDialogListener, DialogUtil.ListDialogListener2 {

    private static final String P_USE_CELSIUS = "pref.use.celsius";
    private static final String P_SCREEN_COUNTRY = "pref.screen.country.city";
    private static final String P_TEXT_COLOR = "pref.text.color";
    private static final String P_AUTO_RELOAD = "pref.auto.reload";
    private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
    private static final int DIALOG_INPUT_CITY_KEYWORD = 1;
    private static final int DIALOG_SEARCHING_CITY = 2;
    private static final int DIALOG_FAILED_TO_GET_CITIES = 3;
    private static final int DIALOG_SELECT_CITY = 4;
    private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 5;
    private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 6;
    private static final int DIALOG_INTERVAL_INVALID = 7;

    /**
     * This is the only target colorChanged handles. mColorTarget is set just before the picker
     * opens so the callback knows which Config field to write.
     */
    private static final int COLOR_TARGET_TEXT_COLOR = 2;

    private int mInstanceId;
    private Config mConfig;
    private int mColorTarget;
    private List<City> mCities;
    private AccuweatherClient mClient;
    /**
     * Set by any edit; onDestroy saves the config and sends the broadcast only when this is true.
     */
    private boolean mSettingsChanged = false;
    /**
     * Set only by a city pick and cleared by restoreConfig; it decides whether KEY_RELOAD_WEATHER
     * is added to the broadcast.
     */
    private boolean mReloadWeather = false;

    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_CITY_NAME = "city_name";
    public static final String KEY_COUNTRY_NAME = "country_name";
    public static final String KEY_CITY_LONGTITUDE = "city_longtitude";
    public static final String KEY_CITY_LATITUDE = "city_latitude";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        // The default -1 marks a missing extra.
        mInstanceId = getIntent().getIntExtra(
                WeatherView.KEY_INSTANCE_ID, -1);
        // Without a valid instance or a stored config there is nothing to edit, so the activity
        // closes, and the return keeps the listeners below from touching a null mConfig.
        if (mInstanceId == -1) {
            finish();
            return;
        }
        mConfig = WeatherDBUtil.getConfig(this, mInstanceId);
        if (mConfig == null) {
            finish();
            return;
        }

        // configure based on pref
        CheckBoxPreference p = (CheckBoxPreference) findPreference(P_USE_CELSIUS);
        // The checked state is read from WeatherDBUtil rather than from mConfig, while a toggle
        // writes mConfig.unitSystem, mapping checked to "SI" and unchecked to "US".
        p.setChecked(WeatherDBUtil.isUseCelsius(this, mInstanceId));
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                boolean b = (Boolean) newValue;
                mSettingsChanged = true;
                mConfig.unitSystem = b ? "SI"
                        : "US";
                return true;
            }
        });

        PreferenceScreen ps = (PreferenceScreen) findPreference(P_SCREEN_COUNTRY);
        // Shows the stored location as the summary before any edit.
        updateCountryScreenSummary(mConfig);
        ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts the city search chain; the search itself begins in onInputDialogOK once a
                // keyword is entered.
                showDialog(DIALOG_INPUT_CITY_KEYWORD);
                return true;
            }
        });

        Preference pref = findPreference(P_TEXT_COLOR);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                mColorTarget = COLOR_TARGET_TEXT_COLOR;
                // The picker is given the current text color and opaque white, and it reports back
                // through colorChanged.
                new ColorPickerDialog(WeatherSettings.this,
                        WeatherSettings.this,
                        mConfig.textColor, 0xFFFFFFFF).show();
                return true;
            }
        });

        CheckBoxPreference c = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
        c.setChecked(mConfig.autoReload);
        c.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                boolean b = (Boolean) newValue;
                mConfig.autoReload = b;
                mSettingsChanged = true;
                // The battery warning appears only when auto reload is turned on, not when it is
                // turned off.
                if (mConfig.autoReload) {
                    showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
                }
                return true;
            }
        });

        pref = findPreference(P_AUTO_RELOAD_INTERVAL);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_INPUT_AUTO_RELOAD_INVERVAL);
                return true;
            }
        });
    }

    /**
     * Leaves the summary unchanged when no country is set; otherwise it prefers the city name,
     * then the zipcode, then the country alone, e.g. empty city with zipcode "75001" gives
     * "France, 75001".
     */
    private void updateCountryScreenSummary(Config info) {
        PreferenceScreen ps = (PreferenceScreen) findPreference(P_SCREEN_COUNTRY);
        if (TextUtils.isEmpty(info.countryName)) {
            return;
        }
        if (!TextUtils.isEmpty(info.cityName)) {
            ps.setSummary(info.countryName + ", " + info.cityName);
        } else {
            if (!TextUtils.isEmpty(info.cityZipcode)) {
                ps.setSummary(info.countryName + ", " + info.cityZipcode);
            } else {
                ps.setSummary(info.countryName);
            }
        }
    }

    @Override
    public void colorChanged(int color) {
        switch (mColorTarget) {
        case COLOR_TARGET_TEXT_COLOR:
            mSettingsChanged = true;
            mConfig.textColor = color;
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DIALOG_INPUT_CITY_KEYWORD:
            result = DialogUtil.createInputDialog(this, id,
                    getString(R.string.hint_search_city), null, false, this);
            break;

        case DIALOG_SEARCHING_CITY:
            result = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_searching_city), true, this);
            break;

        case DIALOG_FAILED_TO_GET_CITIES:
            result = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_failed_to_get_cities), null);
            break;

        case DIALOG_SELECT_CITY:
            // Needs mCities to be set. The items are copied in when the dialog is built, which is
            // why cityUpdated removes the dialog before showing it again.
            result = DialogUtil.createListDialog2(this, id,
                    getString(R.string.hint_select_city),
                    mCities.toArray(new Object[mCities.size()]), -1, this);
            break;

        case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:
            result = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_auto_reload_may_drain_battery),
                    null);
            break;
        case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
            // Pre-fills the field with the current interval only when it is positive; otherwise
            // the field starts empty.
            result = DialogUtil.createInputDialog(this, id,
                    getString(R.string.hint_input_auto_reload_interval_in_hours),
                    mConfig.autoReloadInterval > 0 ? String
                            .valueOf(mConfig.autoReloadInterval) : null, false,
                    this);
            break;

        case DIALOG_INTERVAL_INVALID:
            result = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_auto_reload_interval_invalid),
                    null);
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @Override
    public void onListDialogCancel2(int id, Object[] items) {
        switch (id) {
        case DIALOG_SELECT_CITY:
            break;

        default:
            break;
        }
    }

    @Override
    public void onListDialogOK2(int id, Object[] items, int which) {
        switch (id) {
        case DIALOG_SELECT_CITY:
            // items holds the City objects from mCities, so which indexes straight into the search
            // results.
            City city = (City) items[which];
            mConfig.countryName = city.country;
            mConfig.cityName = city.name;
            mConfig.cityZipcode = city.zipcode;
            mSettingsChanged = true;
            mReloadWeather = true;
            updateCountryScreenSummary(mConfig);
            break;

        default:
            break;
        }

    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
        case DIALOG_SEARCHING_CITY:
            if (mClient != null) {
                mClient.setListener(null);
                mClient = null;
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onInputDialogCancel(int id) {
        switch (id) {
        case DIALOG_INPUT_CITY_KEYWORD:
            // Cancelling the keyword input reloads the location fields from the database, which
            // also discards a city picked earlier in this session but not yet saved.
            restoreConfig();
            break;

        default:
            break;
        }

    }

    private void restoreConfig() {
        // Only the location fields are copied back; other unsaved edits, such as color or
        // interval, stay in mConfig.
        Config info = WeatherDBUtil.getConfig(this, mInstanceId);
        mConfig.countryName = info.countryName;
        mConfig.cityName = info.cityName;
        mConfig.cityZipcode = info.cityZipcode;
        // The discarded city no longer needs fresh weather, nor shows in the summary.
        mReloadWeather = false;
        updateCountryScreenSummary(mConfig);
    }

    @Override
    public void onInputDialogOK(int id, String value) {
        switch (id) {
        case DIALOG_INPUT_CITY_KEYWORD:
            // The client is created lazily and set to null again in cityUpdated,
            // onProgressDialogCancel and onDestroy.
            if (mClient == null) {
                mClient = new AccuweatherClient();
                mClient.setListener(this);
            }
            // The progress dialog stays up while the search runs; cityUpdated removes it.
            showDialog(DIALOG_SEARCHING_CITY);
            mClient.updateCity(value);
            break;

        case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
            int oldInterval = mConfig.autoReloadInterval;
            // Any value at or below zero, e.g. "0" or "-3", shows the invalid-interval warning and
            // keeps the old interval.
            int newInterval = Utilities.getInt(value);
            if (newInterval <= 0) {
                showDialog(DIALOG_INTERVAL_INVALID);
                break;
            }
            // Entering the same value again, e.g. 6 over 6, leaves mSettingsChanged untouched, so
            // nothing is saved for it.
            if (oldInterval != newInterval) {
                mConfig.autoReloadInterval = newInterval;
                mSettingsChanged = true;
            }
            break;

        default:
            break;
        }

    }

    @Override
    protected void onDestroy() {
        // Detaching first stops a pending search from calling back into a destroyed activity.
        if (mClient != null) {
            mClient.setListener(null);
            mClient = null;
        }

        mCities = null;

        if (mSettingsChanged) {
            WeatherDBUtil.saveConfig(this, mConfig);
            Intent broadcast = new Intent(WeatherView.BROADCAST_RELOAD_WEATHER);
            // The broadcast always carries the instance id; the reload flag is added only after a
            // city was picked and not later cancelled.
            broadcast.putExtra(WeatherView.KEY_INSTANCE_ID, mInstanceId);
            if (mReloadWeather) {
                broadcast.putExtra(WeatherView.KEY_RELOAD_WEATHER, true);
            }
            sendBroadcast(broadcast);
        }
        super.onDestroy();
    }

    @Override
    public void weatherUpdated(List<Weather> weathers) {
    }

    @Override
    public void cityUpdated(final List<City> cities) {
        // Each client serves one search: after its result it is released, and the next keyword
        // creates a new one.
        if (mClient != null) {
            mClient.setListener(null);
            mClient = null;
        }

        // The callback may arrive off the UI thread, so all dialog work is posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_SEARCHING_CITY);
                // A null list and an empty list are both treated as a failed search.
                if (cities == null || cities.isEmpty()) {
                    showDialog(DIALOG_FAILED_TO_GET_CITIES);
                } else {
                    mCities = cities;
                    // Removing the dialog first forces onCreateDialog to rebuild it from the new
                    // mCities; otherwise the cached dialog would list the previous search's
                    // cities.
                    removeDialog(DIALOG_SELECT_CITY);
                    showDialog(DIALOG_SELECT_CITY);
                }
            }
        });
    }

}
