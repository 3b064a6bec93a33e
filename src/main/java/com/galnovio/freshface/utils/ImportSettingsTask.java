/*
 * Restores a backup from mBackupDir. Each known database file is imported through its Utilities
 * method, then the app's shared preferences are replaced by the backup's XML files. The steps run
 * in a fixed order and stop at the first failure. When the result is false, onPostExecute clears
 * the launcher, weather and digital clock data.
 */
package com.galnovio.freshface.utils;

import android.content.Context;

import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.ui.widgets.weather.WeatherDBUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImportSettingsTask extends AsyncTask<Void, Void, Boolean> {

	protected WeakReference<Context> mContext;
	protected File mBackupDir;
	
	public ImportSettingsTask(Context context, File backupDir) {
		mContext = new WeakReference<Context>(context);
		mBackupDir = backupDir;
	}
	
	@Override
	protected Boolean doInBackground(Void... v) {			
		Thread.currentThread().setName("Import Settings Task");
		
		Context context = mContext.get();
		if (context == null) {
			return false;
		}
		
		File aHomeDir = context.getFilesDir().getParentFile();
		File src = null;
		
		File srcSharedPrefsDir = null;
		File srcDatabasesDir = null;
		File distSharedPrefsDir = new File(aHomeDir, "shared_prefs");
		boolean success = true;
		
		srcSharedPrefsDir = new File(mBackupDir, "shared_prefs");
		srcDatabasesDir = new File(mBackupDir, "databases");
		// A missing databases directory or a missing database file is skipped and leaves success
		// true. Only a failed import sets success to false, which skips the remaining files.
		if (srcDatabasesDir.exists()) {
			src = new File(srcDatabasesDir, "ahome.db");
			if (src.exists()) {
				success = Utilities.importAHomeDatabase(context, src);
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "weather.db");
				if (src.exists()) {
					success = Utilities.importWeatherDatabase(context, src);
				}
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "digitalclock.db");
				if (src.exists()) {
					success = Utilities.importDigitalClockDatabase(context, src);
				}
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "analogclock.db");
				if (src.exists()) {
					success = Utilities.importAnalogClockDatabase(context, src);
				}
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "stock.db");
				if (src.exists()) {
					success = Utilities.importStockDatabase(context, src);
				}
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "espn.db");
				if (src.exists()) {
					success = Utilities.importESPNDatabase(context, src);
				}
			}
			
			if (success) {
				src = new File(srcDatabasesDir, "rss_reader.db");
				if (src.exists()) {
					success = Utilities.importRSSReaderDatabase(context, src);
				}
			}
		}
		
		if (success && srcSharedPrefsDir.exists()) {
			// The existing preferences directory is deleted first; if that fails, nothing is
			// imported and the task fails. After restoreDefault, each .xml file except home.xml
			// goes through PreferenceImporter, stopping at the first failure.
			if (!distSharedPrefsDir.exists() || (distSharedPrefsDir.exists() && Utilities.deleteFileRecursively(distSharedPrefsDir))) {
				PrefUtil.restoreDefault();
				File aXmlFile = null;
				File srcFiles[] = srcSharedPrefsDir.listFiles();
				// listFiles returns null when the directory cannot be listed. In that case no
				// preference is imported and success stays true.
				if (srcFiles != null) {
					String filename;
					for (File f : srcFiles) {
						filename = f.getName();
						if ("home.xml".equals(filename)) {
							continue;
						} else if (filename.endsWith(".xml")) {
							aXmlFile = f;
							success = PreferenceImporter.importPreference(aXmlFile);
							if (!success) {
								break;
							}
						}
					}
				}
			} else {
				success = false;
			}
		}
		
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// On failure, clear whatever was partially imported.
		Context context = mContext.get();
		if (context != null) {
			if (!success.booleanValue()) {
				// Only these three stores are cleared here. The analog clock, stock, ESPN and RSS
				// reader databases are not touched.
				DBUtil.deleteAll(context);
				WeatherDBUtil.deleteAll(context);
				DCDBUtil.deleteAll(context);
			}
		}
	}

}
