/*
 * Raises the Dalvik minimum heap to 4 MiB (4096 * 1024 bytes) before normal Application startup
 * runs.
 */
package com.galnovio.freshface;

import android.app.Application;

import dalvik.system.VMRuntime;

public class AHomeApplication extends Application {
	
	@Override
	public void onCreate() {
		VMRuntime.getRuntime().setMinimumHeapSize(4096 * 1024);
		super.onCreate();
	}

}
