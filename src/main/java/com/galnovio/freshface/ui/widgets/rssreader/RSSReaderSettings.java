/*
 * Edits the settings of one RSS reader widget instance: its height, whether it reloads
 * automatically, and the reload interval in hours. The instance id arrives as an intent extra, and
 * onCreate loads the matching Config. The preference listeners change that Config in memory and
 * set flags, and onDestroy saves it and broadcasts a reload to the widget view. Dialogs go through
 * the Activity's managed showDialog/onCreateDialog pair, and input results come back through the
 * InputDialogListener callbacks.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

public class RSSReaderSettings extends PreferenceActivity implements DialogUtil.InputDialogListener {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onInputDialogOK; each must
     * stay distinct.
     */
    private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
    private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
    private static final int DIALOG_INTERVAL_INVALID = 3;

    /**
     * These keys must match the preference keys in R.xml.rss_reader_setting, or the lookups in
     * onCreate return null and the calls on them throw.
     */
    private static final String P_AUTO_RELOAD = "pref.auto.reload";
    private static final String P_HEIGHT = "pref.stock.widget.height";
    private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";

    private int mInstanceId;
    private Config mConfig;

    /**
     * The listeners set these flags and onDestroy reads them once: mSettingsChanged decides
     * whether anything is saved or broadcast, and the other two add the resize and reload extras.
     */
    private boolean mResizeRSS;
    private boolean mReloadRSS;
    private boolean mSettingsChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.rss_reader_setting);

        mInstanceId = getIntent().getIntExtra(RSSReaderView.KEY_INSTANCE_ID, -1);
        // Both early exits leave mSettingsChanged false, so onDestroy neither saves the null
        // config nor sends a broadcast.
        if (mInstanceId == -1) {
            // no instance id, nothing to configure
            finish();
        } else {
            mConfig = RSSReaderDBUtil.getConfig(this, mInstanceId);
            if (mConfig == null) {
                finish();
            } else {

                ListPreference height = (ListPreference) findPreference(P_HEIGHT);
                // A ListPreference holds string values, so the stored int height is written as a
                // string here and parsed back in the listener.
                height.setValue(String.valueOf(mConfig.height));
                height.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object height) {
                        mConfig.height = Utilities.getInt((String) height, 3);
                        mSettingsChanged = true;
                        mResizeRSS = true;
                        // Besides updating this instance, the chosen height is also stored as the
                        // default RSS reader widget height.
                        PrefUtil.setDefaultRSSReaderWidgetHeight(mConfig.height);
                        return true;
                    }
                });

                CheckBoxPreference autoReload = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
                autoReload.setChecked(mConfig.autoReload);
                autoReload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                          @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object checked) {
                        mConfig.autoReload = (Boolean) checked;
                        mSettingsChanged = true;
                        mReloadRSS = true;
                        // The battery warning appears only when auto reload is switched on, not
                        // when it is switched off.
                        if (mConfig.autoReload){
                            showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
                        }
                        return true;
                      }
                });

                Preference autoReloadInterval = findPreference(P_AUTO_RELOAD_INTERVAL);
                // The interval has no stored preference value; a click opens a text input dialog,
                // and onInputDialogOK handles its result.
                autoReloadInterval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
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
                dialog = DialogUtil
                        .createOKWarningDialog(this, id,
                                getString(R.string.warning_auto_reload_may_drain_battery),
                                null);
                break;
            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                // The Activity creates a managed dialog once per id and then reuses it, so the
                // prefilled text is the interval at first creation. A zero or negative interval
                // leaves the field empty.
                dialog = DialogUtil.createInputDialog(this,
                        id, getString(R.string.hint_input_auto_reload_interval_in_hours),
                        mConfig.autoReloadInterval > 0 ? String
                                .valueOf(mConfig.autoReloadInterval) : null, false,
                        this);
                break;
            case DIALOG_INTERVAL_INVALID:
                dialog = DialogUtil.createOKWarningDialog(this, id,
                        getString(R.string.warning_auto_reload_interval_invalid), null);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onInputDialogCancel(int id) {
    }

    @Override
    public void onInputDialogOK(int id, String text) {
        switch (id) {
            case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
                int oldInterval = mConfig.autoReloadInterval;
                int newInterval = Utilities.getInt(text);
                // Example: text giving 0 shows the invalid-interval warning and leaves the config
                // untouched. With an old interval of 3, text giving 3 changes nothing, while text
                // giving 6 stores 6 and marks a reload.
                if (newInterval <= 0) {
                    showDialog(DIALOG_INTERVAL_INVALID);
                } else if (oldInterval != newInterval) {
                    mConfig.autoReloadInterval = newInterval;
                    mSettingsChanged = true;
                    mReloadRSS = true;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Saving waits until here, so all changes made while the screen was open go out in one
        // write and one broadcast. RSSReaderView's receiver matches the broadcast on the instance
        // id.
        if (mSettingsChanged) {
            RSSReaderDBUtil.saveConfig(this, mConfig);
            Intent intent = new Intent(RSSReaderView.BROADCAST_RELOAD_RSS_READER);
            intent.putExtra(RSSReaderView.KEY_INSTANCE_ID, mInstanceId);
            if (mResizeRSS) {
                intent.putExtra(RSSReaderView.KEY_RESIZE_RSS_READER, true);
            }
            if (mReloadRSS) {
                intent.putExtra(RSSReaderView.KEY_RELOAD_ITEM, true);
            }
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

}
