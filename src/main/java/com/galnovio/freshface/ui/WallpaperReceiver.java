/*
 * On each broadcast it receives, starts a thread that saves the current wallpaper as
 * original-wallpaper.png in the app's files directory when PrefUtil reports isAHomeDisabled.
 */
package com.galnovio.freshface.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;

public class WallpaperReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The application context is used because the worker thread can outlive this onReceive
		// call.
		final Context appCtx = context.getApplicationContext();

		Thread workerThread = new Thread() {
			@Override
			public void run() {
				PrefUtil.init(appCtx);

				if (PrefUtil.isAHomeDisabled()) {
					// Save the current wallpaper as the original wallpaper backup.
					File file = new File(appCtx.getFilesDir(), "original-wallpaper.png");
					Utilities.saveWallpaper(appCtx, file);
				}
			}
		};

		workerThread.start();
	}
}
