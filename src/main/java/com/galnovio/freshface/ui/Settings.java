/*
 * Builds the preferences screen from R.xml.ahome_settings and wires listeners that either record
 * which parts of the home screen a change affects or open a picker: color dialogs, an external
 * font chooser, or a confirmation dialog. Each change is written through PrefUtil as it happens,
 * while a set of boolean flags builds up over the activity's life. Color picks return through
 * colorChanged, steered by mColorTarget; font picks return through onActivityResult; confirmations
 * return through onWarningDialogOK. The flags become broadcasts only in onDestroy, so nothing
 * outside this screen is told of changes until it closes.
 */
package com.galnovio.freshface.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.preference.DesktopFontPreviewPreference;
import com.galnovio.freshface.preference.DrawerFontPreviewPreference;
import com.galnovio.freshface.ui.dialogs.ColorPickerDialog;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;

import java.util.List;

public class Settings extends PreferenceActivity implements ColorClickWheel.OnColorChangedListener,
		DialogUtil.WarningDialogListener {
	
	/**
	 * Request codes for the font chooser; onActivityResult tells drawer and desktop picks apart by
	 * these, and any other code goes to the superclass.
	 */
	private static final int REQ_SELECT_DRAWER_FONT = 1;
	private static final int REQ_SELECT_DESKTOP_FONT = 2;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onWarningDialogOK, so each must be
	 * distinct within this activity.
	 */
	private static final int DIALOG_NO_FONT_PROVIDER = 3;
	private static final int DIALOG_CONFIRM_RESTORE_DESKTOP_FONT_DEFAULT = 4;
	private static final int DIALOG_CONFIRM_RESTORE_DRAWER_FONT_DEFAULT = 5;
	
	/**
	 * Extra names read from the chooser's result Intent; the font provider must return the package
	 * and path under exactly these keys.
	 */
	private static final String KEY_FONT_PACKAGE = "font_package";
	private static final String KEY_FONT_PATH = "font_path";
	
	private static final String P_DRAWER_FONT_PREVIEW = "pref.drawer.font.preview";
	private static final String P_DESKTOP_FONT_PREVIEW = "pref.desktop.font.preview";
	
	private static final String P_RESTORE_DESKTOP_FONT_DEFAULT = "pref.restore.desktop.font.default";
	private static final String P_RESTORE_DRAWER_FONT_DEFAULT = "pref.restore.drawer.font.default";
	
	/**
	 * Values for mColorTarget that colorChanged switches on; a value with no matching case there
	 * is ignored.
	 */
	private static final int COLOR_TARGET_DRAWER_BG = 1;
	private static final int COLOR_TARGET_ICON_BUBBLE = 3;
	private static final int COLOR_TARGET_ICON_LABEL = 4;
	private static final int COLOR_TARGET_DRAWER_ICON_LABEL = 5;
	private static final int COLOR_TARGET_DESKTOP_ICON_FOCUS = 6;
	private static final int COLOR_TARGET_DRAWER_ICON_FOCUS = 7;
	
	/**
	 * Set just before each color picker is shown and read when the picker calls colorChanged, so
	 * it decides which preference the picked color is written to.
	 */
	private int mColorTarget;
	
	/**
	 * Flags only ever go from false to true here. In onDestroy, mUpdateHomeUI, mResetDrawingCache,
	 * mReloadApps and mWorldTourChanged each trigger one broadcast, while the other flags only add
	 * extras to those broadcasts.
	 */
	private boolean mUpdateHomeUI = false;
	private boolean mResetDrawingCache = false;
	private boolean mFontChanged = false;
	private boolean mDrawerStyleChanged = false;
	private boolean mWorkspaceDataChanged = false;
	private boolean mScreenCountChanged = false;
	private boolean mReloadApps = false;
	private boolean mWorldTourChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PrefUtil is set up with this context before any listener or getter below reads
		// preferences through it.
		PrefUtil.init(this);
		addPreferencesFromResource(R.xml.ahome_settings);
		
		// Shared listener that only marks the home UI dirty; returning true lets the framework
		// store the new value.
		Preference.OnPreferenceChangeListener homePcl = new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUpdateHomeUI = true;
				return true;
			}
		};
		
		Preference useTexturePref = findPreference(PrefUtil.P_USE_TEXTURE_BACKGROUND);
		useTexturePref.setOnPreferenceChangeListener(homePcl);
		
		// Shortcut changes alter what the drawer lists, so they ask for an app reload instead of a
		// UI refresh.
		Preference.OnPreferenceChangeListener drawerContentPcl = new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mReloadApps = true;
				return true;
			}
		};
		findPreference(PrefUtil.P_LEFT_DRAWER_SHORTCUT).setOnPreferenceChangeListener(drawerContentPcl);
		findPreference(PrefUtil.P_RIGHT_DRAWER_SHORTCUT).setOnPreferenceChangeListener(drawerContentPcl);
		
		ListPreference screenIndicatorPref = (ListPreference) findPreference(PrefUtil.P_SCREEN_INDICATOR);
		screenIndicatorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUpdateHomeUI = true;
				mWorkspaceDataChanged = true;
				return true;
			}
		});
		
		ListPreference screenCountPref = (ListPreference) findPreference(PrefUtil.P_SCREEN_COUNT);
		// The list is set to the value from PrefUtil.getScreenCount(), overriding whatever the
		// list itself had stored, so the two agree when the screen opens.
		screenCountPref.setValue(String.valueOf(PrefUtil.getScreenCount()));
		screenCountPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUpdateHomeUI = true;
				mScreenCountChanged = true;
				return true;
			}
		});
		
		Preference drawerBgPref = findPreference(PrefUtil.P_DRAWER_BACKGROUND_COLOR);
		drawerBgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// Each color preference records its target first, then opens the picker with the
				// current color and a second fixed color; the chosen color arrives later in
				// colorChanged, not here.
				mColorTarget = COLOR_TARGET_DRAWER_BG;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDrawerBackgroundColor(),
						0xEB191919).show();
				return true;
			}
		});
		
		Preference bubbleColorPref = findPreference(PrefUtil.P_DESKTOP_ICON_BUBBLE_COLOR);
		bubbleColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_ICON_BUBBLE;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDesktopIconBubbleColor(),
						0xB2191919).show();
				return true;
			}
		});
		
		Preference labelColorPref = findPreference(PrefUtil.P_DESKTOP_ICON_LABEL_COLOR);
		labelColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_ICON_LABEL;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDesktopIconLabelColor(),
						0xFFFFFFFF).show();
				return true;
			}
		});
		
		Preference desktopIconFocusColorPref = findPreference(PrefUtil.P_DESKTOP_ICON_FOCUS_COLOR);
		desktopIconFocusColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_DESKTOP_ICON_FOCUS;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDesktopIconFocusColor(),
						0xEB191919).show();
				return true;
			}
		});
		
		Preference drawerIconFocusColorPref = findPreference(PrefUtil.P_DRAWER_ICON_FOCUS_COLOR);
		drawerIconFocusColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_DRAWER_ICON_FOCUS;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDrawerIconFocusColor(),
						0xEB987543).show();
				return true;
			}
		});
		
		Preference drawerLabelColorPref = findPreference(PrefUtil.P_DRAWER_ICON_LABEL_COLOR);
		drawerLabelColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				mColorTarget = COLOR_TARGET_DRAWER_ICON_LABEL;
				new ColorPickerDialog(Settings.this,
						Settings.this,
						PrefUtil.getDrawerIconLabelColor(),
						0xFFFFFFFF).show();
				return true;
			}
		});
		
		// The font screens are looked up by literal keys that must exist in R.xml.ahome_settings.
		PreferenceScreen drawerFontScreen = (PreferenceScreen) findPreference("pref.screen.drawer.icon.label.font");
		drawerFontScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				final Intent target = new Intent(Constants.ACTION_FONT_PROVIDER);
				// Checks that at least one activity handles the font-provider action before
				// launching. With none, a warning dialog offers a store search instead (see
				// onWarningDialogOK). With one or more, a chooser is always shown and the result
				// comes back under REQ_SELECT_DRAWER_FONT.
				final List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(target, 0);
				if (resolves.isEmpty()) {
					showDialog(DIALOG_NO_FONT_PROVIDER);
				} else {
					final Intent intent = Intent.createChooser(target, getString(R.string.select_font_from));
					startActivityForResult(intent, REQ_SELECT_DRAWER_FONT);
				}
				return true;
			}
		});
		
		PreferenceScreen desktopFontScreen = (PreferenceScreen) findPreference("pref.screen.desktop.icon.label.font");
		desktopFontScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				final Intent target = new Intent(Constants.ACTION_FONT_PROVIDER);
				// Same check as the drawer screen, but the result comes back under
				// REQ_SELECT_DESKTOP_FONT.
				final List<ResolveInfo> resolves = getPackageManager().queryIntentActivities(target, 0);
				if (resolves.isEmpty()) {
					showDialog(DIALOG_NO_FONT_PROVIDER);
				} else {
					final Intent intent = Intent.createChooser(target, getString(R.string.select_font_from));
					startActivityForResult(intent, REQ_SELECT_DESKTOP_FONT);
				}
				return true;
			}
		});
		
		ListPreference desktopFontSizePref = (ListPreference) findPreference(PrefUtil.P_DESKTOP_ICON_LABEL_FONT_SIZE);
		// A desktop size change only resets the drawing cache. The new value is written to
		// PrefUtil inside the listener, so it is stored before the preview is refreshed.
		desktopFontSizePref.setValue(String.valueOf(PrefUtil.getDesktopIconLabelFontSize()));
		desktopFontSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mResetDrawingCache = true;
				PrefUtil.setDesktopIconLabelFontSize((String) newValue);
				updateDesktopFontPreview();
				return true;
			}
		});
				
		ListPreference drawerFontSizePref = (ListPreference) findPreference(PrefUtil.P_DRAWER_ICON_LABEL_FONT_SIZE);
		drawerFontSizePref.setValue(String.valueOf(PrefUtil.getDrawerIconLabelFontSize()));
		drawerFontSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			// Unlike the desktop size, a drawer size change marks the home UI for an update
			// instead of the drawing cache.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUpdateHomeUI = true;
				PrefUtil.setDrawerIconLabelFontSize((String) newValue);
				updateDrawerFontPreview();
				return true;
			}
		});
		
		Preference restoreDesktopFontDefaultPref =
			findPreference(P_RESTORE_DESKTOP_FONT_DEFAULT);
		restoreDesktopFontDefaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				// Restoring defaults needs confirmation first; the actual work happens in
				// onWarningDialogOK.
				showDialog(DIALOG_CONFIRM_RESTORE_DESKTOP_FONT_DEFAULT);
				return true;
			}
		});
		
		Preference restoreDrawerFontDefaultPref =
			findPreference(P_RESTORE_DRAWER_FONT_DEFAULT);
		restoreDrawerFontDefaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_CONFIRM_RESTORE_DRAWER_FONT_DEFAULT);
				return true;
			}
		});
		
		Preference worldTourPref = findPreference(PrefUtil.P_ENABLE_WORLDTOUR);
		worldTourPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only a flag is set here; onDestroy reads the final setting from PrefUtil, so
				// switching the option on and then off still sends one broadcast carrying the
				// final state.
				mWorldTourChanged = true;
				return true;
			}
		});
		
		Preference versionPref = findPreference(PrefUtil.P_FRESHFACE_VERSION);
		// Puts the package's versionName in the summary and falls back to 1.0.0 when it is null;
		// if NameNotFoundException is thrown, the summary stays as defined in XML.
		try {
			PackageManager pm = getPackageManager();
			String curVersion = pm.getPackageInfo(getPackageName(), 0).versionName;
			if (curVersion == null) {
				curVersion = "1.0.0";
			}
			versionPref.setSummary(String.format(getString(R.string.version_x), curVersion));
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore exceptions
		}
		
	}
	
	/**
	 * Refreshes the desktop preview only if that preference is present in the loaded screen.
	 */
	private void updateDesktopFontPreview() {
		final DesktopFontPreviewPreference pref = (DesktopFontPreviewPreference) findPreference(P_DESKTOP_FONT_PREVIEW);
		if (pref != null) {
			pref.updatePreview();
		}
	}
	
	/**
	 * Drawer counterpart of updateDesktopFontPreview, with the same null check.
	 */
	private void updateDrawerFontPreview() {
		final DrawerFontPreviewPreference pref = (DrawerFontPreviewPreference) findPreference(P_DRAWER_FONT_PREVIEW);
		if (pref != null) {
			pref.updatePreview();
		}
	}

	/**
	 * Declining any warning changes no preference and sets no flag.
	 */
	@Override
	public void onWarningDialogCancel(int id) {
		// Ignore
	}

	@Override
	public void onWarningDialogOK(int id) {
		// id is the dialog id given to createYesNoWarningDialog in onCreateDialog, so each case
		// matches the dialog that was confirmed.
		switch (id) {
		case DIALOG_NO_FONT_PROVIDER:
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// Sends the user to a store search for a font package when no provider was found.
			intent.setData(Uri.parse("market://search?q=aHome Font Bundle"));
			startActivity(intent);
			break;
		case DIALOG_CONFIRM_RESTORE_DESKTOP_FONT_DEFAULT:
			// Sets the same flags as picking a desktop font, so onDestroy sends a cache-clear
			// broadcast with the font-changed extra.
			PrefUtil.restoreDefaultDesktopFontColor();
			mResetDrawingCache = true;
			mFontChanged = true;
			updateDesktopFontPreview();
			Toast.makeText(this, R.string.hint_font_restore_to_default, Toast.LENGTH_SHORT).show();
			break;
		case DIALOG_CONFIRM_RESTORE_DRAWER_FONT_DEFAULT:
			// Mirrors a drawer font pick: the home UI update is flagged together with the
			// drawer-style and font extras.
			PrefUtil.restoreDefaultDrawerFontColor();
			mUpdateHomeUI = true;
			mDrawerStyleChanged = true;
			mFontChanged = true;
			updateDrawerFontPreview();
			Toast.makeText(this, R.string.hint_font_restore_to_default, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes anything; a cancelled chooser leaves preferences and flags
		// untouched.
		switch (requestCode) {
		case REQ_SELECT_DRAWER_FONT:
		{
			if (resultCode == RESULT_OK) {
				// getStringExtra yields null for a missing key, and that null is passed to
				// PrefUtil unchanged.
				String fontPackage = data.getStringExtra(KEY_FONT_PACKAGE);
				String fontPath = data.getStringExtra(KEY_FONT_PATH);
				PrefUtil.setDrawerLabelFont(fontPackage, fontPath);
				mUpdateHomeUI = true;
				mDrawerStyleChanged = true;
				mFontChanged = true;
				updateDrawerFontPreview();
				Toast.makeText(this, R.string.hint_font_is_selected, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case REQ_SELECT_DESKTOP_FONT:
		{
			if (resultCode == RESULT_OK) {
				String fontPackage = data.getStringExtra(KEY_FONT_PACKAGE);
				String fontPath = data.getStringExtra(KEY_FONT_PATH);
				PrefUtil.setDesktopLabelFont(fontPackage, fontPath);
				mResetDrawingCache = true;
				mFontChanged = true;
				updateDesktopFontPreview();
				Toast.makeText(this, R.string.hint_font_is_selected, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void colorChanged(int color) {
		// Drawer colors ask for a home UI update with the drawer-style extra, while desktop colors
		// only reset the drawing cache. The label and bubble cases also refresh the matching
		// preview.
		switch (mColorTarget) {
		case COLOR_TARGET_DRAWER_BG:
			PrefUtil.setDrawerBackgroundColor(color);
			mUpdateHomeUI = true;
			mDrawerStyleChanged = true;
			break;
		case COLOR_TARGET_ICON_BUBBLE:
			PrefUtil.setDesktopIconBubbleColor(color);
			mResetDrawingCache = true;
			updateDesktopFontPreview();
			break;
		case COLOR_TARGET_ICON_LABEL:
			PrefUtil.setDesktopIconLabelColor(color);
			mResetDrawingCache = true;
			updateDesktopFontPreview();
			break;
		case COLOR_TARGET_DRAWER_ICON_FOCUS:
			PrefUtil.setDrawerIconFocusColor(color);
			mUpdateHomeUI = true;
			mDrawerStyleChanged = true;
			break;
		case COLOR_TARGET_DRAWER_ICON_LABEL:
			PrefUtil.setDrawerIconLabelColor(color);
			mUpdateHomeUI = true;
			mDrawerStyleChanged = true;
			updateDrawerFontPreview();
			break;
		case COLOR_TARGET_DESKTOP_ICON_FOCUS:
			PrefUtil.setDesktopIconFocusColor(color);
			mResetDrawingCache = true;
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Each warning reports back to this activity through onWarningDialogOK or
		// onWarningDialogCancel with the same id; unknown ids go to the superclass.
		switch (id) {
		case DIALOG_NO_FONT_PROVIDER:
			dialog = DialogUtil.createYesNoWarningDialog(
					this,
					id,
					getString(R.string.warning_no_font_provider_found),
					this);
			break;
		case DIALOG_CONFIRM_RESTORE_DESKTOP_FONT_DEFAULT:
			dialog = DialogUtil.createYesNoWarningDialog(
					this,
					id,
					getString(R.string.warning_conform_restore_desktop_font_default),
					this);
			break;
		case DIALOG_CONFIRM_RESTORE_DRAWER_FONT_DEFAULT:
			dialog = DialogUtil.createYesNoWarningDialog(
					this,
					id,
					getString(R.string.warning_conform_restore_drawer_font_default),
					this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	
	@Override
	protected void onDestroy() {
		// Broadcasts are sent only from here, as the screen closes. Example: picking a drawer font
		// sets mUpdateHomeUI, mDrawerStyleChanged and mFontChanged, so one update-home-UI
		// broadcast goes out with both extras and no cache-clear broadcast is sent.
		if (mUpdateHomeUI) {
			Intent intent = new Intent(Constants.BROADCAST_UPDATE_HOME_UI);
			if (mFontChanged) {
				intent.putExtra(Constants.BC_KEY_FONT_CHANGED, true);
			}
			if (mDrawerStyleChanged) {
				// This extra key is a literal string rather than a Constants entry, so receivers
				// must use exactly the same text.
				intent.putExtra("drawer_style_changed", true);
			}
			if (mWorkspaceDataChanged) {
				intent.putExtra(Constants.BC_KEY_WORKSPACE_DATA_CHANGED, true);
			}
			if (mScreenCountChanged) {
				intent.putExtra(Constants.BC_KEY_SCREEN_COUNT_CHANGED, true);
			}
			sendBroadcast(intent);
		}
		if (mResetDrawingCache) {
			Intent intent = new Intent(Constants.BROADCAST_CLEAR_DRAWING_CACHE);
			if (mFontChanged) {
				intent.putExtra(Constants.BC_KEY_FONT_CHANGED, true);
			}
			sendBroadcast(intent);
		}
		if (mReloadApps) {
			Intent intent = new Intent(Constants.BROADCAST_RELOAD_APPS);
			sendBroadcast(intent);
		}
		if (mWorldTourChanged) {
			Intent intent = new Intent(Constants.BROADCAST_BACKGROUNDER_CONTROL);
			// The extra carries the setting as read at close time, not the value the change
			// listener saw.
			intent.putExtra(Constants.EXTRA_ENABLEMENT, PrefUtil.shouldEnableWorldTour());
			sendBroadcast(intent);
		}
		super.onDestroy();
	}
}
