/*
 * Settings screen for one ESPN widget instance. It reads the instance id from the launching
 * intent, loads that instance's Config and binds preference listeners that edit the config in
 * memory: text colour through a colour picker, height, the auto-reload flag, and the reload
 * interval through an input dialog. Each edit sets flags instead of saving at once. In onDestroy,
 * if anything changed, the config is saved and one broadcast tells the widget view to reload and,
 * if flagged, to resize or reload.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.dialogs.ColorPickerDialog;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

public class ESPNSettings extends PreferenceActivity implements ColorClickWheel.OnColorChangedListener,
        DialogUtil.InputDialogListener {
    
    /**
     * Ids handed to showDialog, built in onCreateDialog and passed back to onInputDialogOK so the
     * callback knows which dialog answered.
     */
    private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
    private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
    private static final int DIALOG_INTERVAL_INVALID = 3;
    
    /**
     * Value for mColorTarget, which tells colorChanged which setting a picked colour belongs to.
     * Text colour is the only target handled.
     */
    private static final int COLOR_TARGET_TEXT_COLOR = 2;
    
    private static final String P_TEXT_COLOR = "pref.text.color";
    private static final String P_AUTO_RELOAD = "pref.auto.reload";
    private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
    private static final String P_HEIGHT = "pref.stock.widget.height";
    
    /**
     * Package-visible, unlike the other keys, and not bound to any listener in this class.
     */
    static final String P_SPORT = "pref.sport";
    
    private int mColorTarget;
    
    private Config mConfig;
    private int mInstanceId;
    
    private boolean mReloadESPN;
    private boolean mResizeESPN;
    /**
     * Gates the save and broadcast in onDestroy. The resize and reload flags only add extras to
     * that broadcast, so they have an effect only when this flag is also set.
     */
    private boolean mSettingsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.espn_setting);
        
        // Without a valid id there is no config to edit, so the activity closes before binding any
        // listener.
        mInstanceId = getIntent().getIntExtra(ESPNView.KEY_INSTANCE_ID, -1);
        if (mInstanceId == -1) {
            finish();
        } else {
            // A null config also closes the activity. mSettingsChanged then stays false, so
            // onDestroy never touches the null mConfig.
            mConfig = ESPNDBUtil.getConfig(this, mInstanceId);
            if (mConfig == null) {
                finish();
            } else {
                Preference textColorPref = findPreference(P_TEXT_COLOR);
                textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The target must be set before the picker opens, because colorChanged
                        // only sees the colour and not which setting asked for it.
                        mColorTarget = COLOR_TARGET_TEXT_COLOR;
                        new ColorPickerDialog(ESPNSettings.this, ESPNSettings.this, mConfig.textColor, Color.WHITE).show();
                        return true;
                    }
                });
                
                final ListPreference heightPref = (ListPreference) findPreference(P_HEIGHT);
                // Seeds the list with this instance's stored height so it shows the current
                // choice.
                heightPref.setValue(String.valueOf(mConfig.height));
                heightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The new string is parsed with 3 as the second argument to
                        // Utilities.getInt. The edit also marks a resize and stores the height
                        // through PrefUtil as a default.
                        mConfig.height = Utilities.getInt((String) newValue, 3);
                        mSettingsChanged = true;
                        mResizeESPN = true;
                        PrefUtil.setDefaultESPNWidgetHeight(mConfig.height);
                        return true;
                    }
                });
                
                CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
                // The checkbox mirrors the stored flag. Returning true in the listener lets the
                // checkbox accept the change.
                autoReloadPref.setChecked(mConfig.autoReload);
                autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object value) {
                        mConfig.autoReload = (Boolean) value;
                        mSettingsChanged = true;
                        if (mConfig.autoReload) {
                            // The battery warning appears only when auto-reload is switched on,
                            // not when it is switched off.
                            showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
                        }
                        return true;
                    }
                });
                
                Preference autoReloadIntervalPref = findPreference(P_AUTO_RELOAD_INTERVAL);
                autoReloadIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_INPUT_AUTO_RELOAD_INVERVAL);
                        return true;
                    }
                });
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_AUTO_RELOAD_DRAIN_BATTERY:
            // Managed dialogs are built once per id and then reused by the activity, so each case
            // here runs only the first time its id is shown.
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_may_drain_battery), null);
            break;
        case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
            dialog = DialogUtil.createInputDialog(this, id, getString(R.string.hint_input_auto_reload_interval_in_minutes),
                    mConfig.autoReloadInterval > 0 ? String.valueOf(mConfig.autoReloadInterval) : null, false, this);
            break;
        case DIALOG_INTERVAL_INVALID:
            dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_interval_invalid), null);
            break;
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
        case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
            int oldInterval = mConfig.autoReloadInterval;
            int newInterval = Utilities.getInt(value);
            // A non-positive result, for example "0", shows the invalid-interval warning and
            // leaves the config unchanged.
            if (newInterval <= 0) {
                showDialog(DIALOG_INTERVAL_INVALID);
                break;
            }
            
            // Entering the current value again, for example 15 when the interval is already 15,
            // sets no flags, so no save or reload follows.
            if (oldInterval != newInterval) {
                mConfig.autoReloadInterval = newInterval;
                mSettingsChanged = true;
                mReloadESPN = true;
            }
            break;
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
    protected void onDestroy() {
        // All edits are saved in one write here, and only when at least one listener marked a
        // change.
        if (mSettingsChanged) {
            ESPNDBUtil.saveConfig(this, mConfig);
            Intent intent = new Intent(ESPNView.BROADCAST_RELOAD_ESPN);
            // The instance id lets the receiving view act only when the broadcast is meant for its
            // own instance.
            intent.putExtra(ESPNView.KEY_INSTANCE_ID, mInstanceId);
            if (mResizeESPN) {
                intent.putExtra(ESPNView.KEY_RESIZE_ESPN, true);
            }
            if (mReloadESPN) {
                intent.putExtra(ESPNView.KEY_RELOAD_ESPN, true);
            }
            sendBroadcast(intent);
        }
        super.onDestroy();
    }
}
