/*
 * Builds the add-item chooser dialog for AHome and routes the user's choice back to it.
 * createDialog must run first, since it marks AHome as waiting and attaches this object as click,
 * cancel and show listener. Showing locks the workspace; a click or cancel unlocks it and
 * dismisses the dialog registered as DIALOG_ADD_ITEM.
 */
package com.galnovio.freshface.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;

import java.lang.ref.WeakReference;

public class AddShortcutDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
		DialogInterface.OnShowListener {
	/**
	 * Held weakly so the dialog does not keep AHome alive; every callback reads it again.
	 */
	private WeakReference<AHome> mHome;
	private AddAdapter mAdapter;

	public AddShortcutDialog(AHome home) {
		mHome = new WeakReference<AHome>(home);
	}

	public Dialog createDialog() {
		final AHome home = mHome.get();
		
		home.setWaitingForDialog(true);

		mAdapter = new AddAdapter(home);

		final AlertDialog.Builder builder = new AlertDialog.Builder(home);
		builder.setTitle(home.getString(R.string.add_desktop_item));
		builder.setAdapter(mAdapter, this);
		builder.setInverseBackgroundForced(true);

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(this);
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cleanup runs before dispatch, so the workspace is unlocked first; positions other than 0
		// to 3 only clean up.
		cleanup();

		final AHome home = mHome.get();
		switch (which) {
		case 0:
			home.beginAddShortcut();
			break;
		case 1:
			home.beginAddWidget();
			break;
		case 2:
			home.beginAddFolder();
			break;
		case 3:
			home.selectWallpaper();
			break;
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		final AHome home = mHome.get();
		home.getWorkspace().lock();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancel clears the waiting flag set in createDialog.
		mHome.get().setWaitingForDialog(false);
		cleanup();
	}

	private void cleanup() {
		final AHome home = mHome.get();
		home.getWorkspace().unlock();
		home.dismissDialog(AHome.DIALOG_ADD_ITEM);
	}
}
