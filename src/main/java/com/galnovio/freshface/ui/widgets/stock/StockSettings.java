/*
 * Lets the user edit one stock widget's Config, loaded from the database by the instance id in the
 * launching intent. Each preference listener writes its value into mConfig and sets mReloadStock,
 * and a height change also sets mResizeStock. Auto-reload warnings and the interval input go
 * through numbered dialogs built in onCreateDialog, and the entered interval comes back through
 * onInputDialogOK. In onDestroy, the Config is saved and a reload broadcast is sent only if
 * mExitSettings is still true and something changed.
 */
package com.galnovio.freshface.ui.widgets.stock;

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

/**
 * Edits one stock widget's Config in memory, then writes it and asks the widget to reload when the
 * screen is finally left (a state save writes it too, for the screen made anew).
 */
public class StockSettings extends PreferenceActivity implements DialogUtil.InputDialogListener {

	/**
	 * Keys of preferences in the stock_setting XML; each findPreference result is cast straight to
	 * the listed type, so the XML entries must exist with these keys and types.
	 */
	private static final String P_SHOW_CHANGE_AS_PERCENTAGE = "pref.show.change.as.percentage";
	private static final String P_SHOW_STOCK_NAME = "pref.show.stock.name";
	private static final String P_HEIGHT = "pref.stock.widget.height";
	private static final String P_AUTO_RELOAD = "pref.auto.reload";
	private static final String P_AUTO_RELOAD_INTERVAL = "pref.auto.reload.interval";
	/**
	 * Dialog ids passed to showDialog, built in onCreateDialog and matched again in
	 * onInputDialogOK.
	 */
	private static final int DIALOG_AUTO_RELOAD_DRAIN_BATTERY = 1;
	private static final int DIALOG_INPUT_AUTO_RELOAD_INVERVAL = 2;
	private static final int DIALOG_INTERVAL_INVALID = 3;

	private int mInstanceId;
	private Config mConfig;
	/**
	 * Set true in every onStart and false in every state save, so onDestroy can tell a final exit
	 * from a destroy that follows a state save.
	 */
	private boolean mExitSettings;
	/**
	 * Set by every accepted change and gates both saving and the broadcast; mResizeStock is set
	 * only by the height preference.
	 */
	private boolean mReloadStock;
	private boolean mResizeStock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.stock_setting);

		Intent intent = getIntent();
		// -1 means the intent carried no instance id, so there is no Config to edit.
		mInstanceId = intent.getIntExtra(StockView.KEY_INSTANCE_ID, -1);
		if (mInstanceId == -1) {
			finish();
		} else {
			mConfig = StockDBUtil.getConfig(StockSettings.this, mInstanceId);
			if (mConfig == null) {
				finish();
			} else {
				// A screen made anew after a state save still owes the widget what was edited before.
				if (savedInstanceState != null) {
					mReloadStock = savedInstanceState.getBoolean("reload_stock");
					mResizeStock = savedInstanceState.getBoolean("resize_stock");
				}
				CheckBoxPreference showStockNamePref = (CheckBoxPreference) findPreference(P_SHOW_STOCK_NAME);
				showStockNamePref.setChecked(mConfig.showStockName);
				showStockNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.showStockName = (Boolean) value;
						mReloadStock = true;
						return true;
					}
				});
				
				CheckBoxPreference showPercentagePref = (CheckBoxPreference) findPreference(P_SHOW_CHANGE_AS_PERCENTAGE);
				showPercentagePref.setChecked(mConfig.showChangePercent);
				showPercentagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.showChangePercent = (Boolean) value;
						mReloadStock = true;
						return true;
					}
				});
				
				
				ListPreference heightPref = (ListPreference) findPreference(P_HEIGHT);
				// A ListPreference holds strings, so the int height is converted to select the
				// matching entry.
				heightPref.setValue(String.valueOf(mConfig.height));
				heightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The chosen string is parsed back to an int, and the height is also
						// stored through PrefUtil as the default stock widget height.
						mConfig.height = Utilities.getInt((String)newValue, 2);
						mReloadStock = true;
						mResizeStock = true;
						PrefUtil.setDefaultStockWidgetHeight(mConfig.height);
						return true;
					}
				});
				
				CheckBoxPreference autoReloadPref = (CheckBoxPreference) findPreference(P_AUTO_RELOAD);
				autoReloadPref.setChecked(mConfig.autoReload);
				autoReloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						mConfig.autoReload = (Boolean) value;
						mReloadStock = true;
						// The battery warning appears only when auto-reload is switched on; the
						// change is accepted either way.
						if (mConfig.autoReload) {
							showDialog(DIALOG_AUTO_RELOAD_DRAIN_BATTERY);
						}
						return true;
					}
				});
				
				// This preference stores no value of its own; the interval lives only in mConfig
				// and is entered through the input dialog.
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
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.warning_auto_reload_may_drain_battery), null);
			break;
		case DIALOG_INPUT_AUTO_RELOAD_INVERVAL:
			dialog = DialogUtil.createInputDialog(this, id, getString(R.string.hint_input_auto_reload_interval_in_minutes),
					(mConfig.autoReloadInterval > 0) ? String.valueOf(mConfig.autoReloadInterval) : null, false, this);
			break;

		case DIALOG_INTERVAL_INVALID:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_auto_reload_interval_invalid), null);
			break;
		default:
			// Unknown ids fall through to the superclass.
			dialog = super.onCreateDialog(id);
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
			// A parsed value of zero or less shows the invalid-interval warning and keeps the old
			// interval. For example, entering 15 over an interval of 30 stores 15 and marks a
			// reload, while entering 30 again changes nothing.
			int newInterval = Utilities.getInt(value);
			if (newInterval <= 0) {
				showDialog(DIALOG_INTERVAL_INVALID);
			} else if (oldInterval != newInterval) {
				mConfig.autoReloadInterval = newInterval;
				mReloadStock = true;
			}
			break;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Returning to the screen after a state save sets this back to true, so a later final exit
		// still saves and broadcasts.
		mExitSettings = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is being saved, so the activity may come back; don't treat this as leaving the settings
		// The edits are written now, so a screen made anew reads them, and the flags go with the state.
		mExitSettings = false;
		if (mReloadStock) {
			// The Config is written only when something changed, so an untouched screen causes no
			// database write.
			StockDBUtil.saveConfig(this, mConfig);
		}
		outState.putBoolean("reload_stock", mReloadStock);
		outState.putBoolean("resize_stock", mResizeStock);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Changes are saved and broadcast only when no state save happened since the last onStart
		// and at least one setting changed; otherwise nothing is written here.
		if (mExitSettings) {
			if (mReloadStock) {
				StockDBUtil.saveConfig(this, mConfig);
				// The broadcast carries the instance id so the matching widget reloads, and it
				// carries the resize extra only after a height change.
				Intent intent = new Intent(StockView.BROADCAST_RELOAD_STOCK);
				intent.putExtra(StockView.KEY_INSTANCE_ID, mInstanceId);
				if (mResizeStock) {
					intent.putExtra(StockView.KEY_RESIZE_STOCK, true);
				}
				sendBroadcast(intent);
			}
		}
		super.onDestroy();
	}
}
