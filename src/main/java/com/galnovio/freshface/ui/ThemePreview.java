/*
 * Shows three screenshots of the theme chosen in Constants.SETUP and lets the user cancel or
 * install it. Cancel always reopens EasySetup, while the back key returns to the screen that
 * matches Constants.SETUP.setupMethod. Install first checks for external storage and then whether
 * the chosen theme is installed, and only when both pass does it call EasySetup.finishEasySetup
 * and close. If the theme is missing, a warning is shown whose OK also finishes setup and closes.
 * The storage warning passes no listener, so its OK reaches no callback here.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.Utilities;

public class ThemePreview extends Activity implements View.OnClickListener, DialogUtil.WarningDialogListener {

	/**
	 * Dialog ids passed to showDialog; the same id comes back in onWarningDialogOK, which uses it
	 * to tell which warning was confirmed.
	 */
	private static final int DIALOG_THEME_NOT_DOWNLOADED = 1;
	private static final int DIALOG_PLEASE_INSERT_SD_CARD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_theme_preview);

		initViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case DIALOG_THEME_NOT_DOWNLOADED:
			// This activity is passed as the listener so that OK on this warning reaches
			// onWarningDialogOK.
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_theme_is_not_downloaded), this);
			break;

		case DIALOG_PLEASE_INSERT_SD_CARD:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_please_insert_sd_card), null);
			break;

		default:
			// Unknown ids fall through to the Activity default, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onWarningDialogCancel(int id) {
	}

	@Override
	public void onWarningDialogOK(int id) {
		switch (id) {

		case DIALOG_THEME_NOT_DOWNLOADED:
			// Confirming the not-downloaded warning still completes setup and closes the screen,
			// the same outcome as a successful install.
			EasySetup.finishEasySetup(this);
			finish();
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the default finish does not run, and onButtonBack navigates
		// explicitly instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// return to previous activity
			onButtonBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		// Background screenshots
		Resources res = getResources();

		String[] screenshotIdNames = res.getStringArray(R.array.theme_screenshot_id_name_array);
		String packageName = getPackageName();

		// The array is indexed by the theme number minus Constants.THEME_FIRST, so theme
		// THEME_FIRST maps to entry 0. Each theme's three screenshots are drawables looked up by
		// name at run time, using the suffixes _1, _2 and _3.
		int drawableIdLeft = res.getIdentifier(screenshotIdNames[Constants.SETUP.theme - Constants.THEME_FIRST] + "_1", "drawable", packageName);
		int drawableIdCenter = res.getIdentifier(screenshotIdNames[Constants.SETUP.theme - Constants.THEME_FIRST] + "_2", "drawable", packageName);
		int drawableIdRight = res.getIdentifier(screenshotIdNames[Constants.SETUP.theme - Constants.THEME_FIRST] + "_3", "drawable", packageName);
		// getIdentifier returns 0 when no drawable has that name. The previews are filled only
		// when all three exist; otherwise the layout's own images stay.
		if (drawableIdLeft != 0 && drawableIdCenter != 0 && drawableIdRight != 0) {
			ImageView leftPreview = (ImageView) findViewById(R.id.iv_left_preview);
			leftPreview.setImageResource(drawableIdLeft);
			leftPreview.setAdjustViewBounds(true);

			ImageView centerPreview = (ImageView) findViewById(R.id.iv_center_preview);
			centerPreview.setImageResource(drawableIdCenter);
			centerPreview.setAdjustViewBounds(true);

			ImageView rightPreview = (ImageView) findViewById(R.id.iv_right_preview);
			rightPreview.setImageResource(drawableIdRight);
			rightPreview.setAdjustViewBounds(true);
		}

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);

		Button installButton = (Button) findViewById(R.id.btn_install);
		installButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_cancel:
			// return to previous activity
			showEasySetup();
			break;

		case R.id.btn_install:
			// Storage is checked before the theme, so the SD card prompt wins when both checks
			// fail.
			if (!Utilities.hasExternalStorage()) {
				showDialog(DIALOG_PLEASE_INSERT_SD_CARD);
			} else if (!EasySetup.isThemeInstalled(this, Constants.SETUP.theme)) {
				showDialog(DIALOG_THEME_NOT_DOWNLOADED);
			} else {
				EasySetup.finishEasySetup(this);
				finish();
			}
			break;

		}
	}

	/**
	 * Starts EasySetup and closes this screen so that it does not stay on the back stack.
	 */
	private void showEasySetup() {
		Intent intent = new Intent(this, EasySetup.class);
		startActivity(intent);
		finish();
	}

	private void pickFromList() {
		Intent intent = new Intent(this, PickFromList.class);
		startActivity(intent);
		finish();
	}

	private void pickTheme() {
		Intent intent = new Intent(this, PickTheme.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Chooses the previous screen from the setup method recorded in Constants.SETUP. For any other
	 * value nothing happens, and the back key is still consumed.
	 */
	private void onButtonBack() {
		switch (Constants.SETUP.setupMethod) {

		case Constants.SETUP_FROM_DO_IT_FOR_ME:
			showEasySetup();
			break;

		case Constants.SETUP_FROM_PICK_FROM_LIST:
			pickFromList();
			break;

		case Constants.SETUP_FROM_MAKE_IT_MYSELF:
			pickTheme();
			break;
		}
	}
}
