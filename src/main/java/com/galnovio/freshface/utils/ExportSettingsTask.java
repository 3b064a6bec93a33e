/*
 * Copies the wallpaper, the databases directory and the shared_prefs directory from the app's data
 * directory into a backup directory on a background thread, and returns whether the directory
 * copies succeeded. The context is held weakly; if it has been collected, the task returns false
 * without copying.
 */
package com.galnovio.freshface.utils;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

public class ExportSettingsTask extends AsyncTask<Void, Void, Boolean> {

	protected WeakReference<Context> mContext;
	private File mBackupDir;
	
	public ExportSettingsTask(Context context, File backupDir) {
		mContext = new WeakReference<Context>(context);
		mBackupDir = backupDir;
	}
	
	@Override
	protected Boolean doInBackground(Void... v) {	
		Thread.currentThread().setName("Export Settings Task");
		
		Context context = mContext.get();
		
		if (context == null) {
			return false;
		}
		
		// The result of this call is not checked; only the directory copies decide success.
		Utilities.saveWallpaper(context, new File(mBackupDir, "wallpaper.png"));
		
		File aHomeDir = context.getFilesDir().getParentFile();
		File src = null, dest = null;
		boolean success = true;
		
		dest = new File(mBackupDir, "databases");
		src = new File(aHomeDir, "databases");
		success = Utilities.copyFile(src, dest, true);
		
		// shared_prefs is copied only after the databases copy succeeds.
		if (success) {
			dest = new File(mBackupDir, "shared_prefs");
			src = new File(aHomeDir, "shared_prefs");
			success = Utilities.copyFile(src, dest, true);
		}
		
		return success;
	}
	
	protected File getBackupDir(){
		return this.mBackupDir;
	}
	
}
