/*
 * Fixed development settings: tracing is switched off, and a tag is defined for log output.
 */
package com.galnovio.freshface;

public class DevConfig {
	
	public static final boolean TRACE = false;
	
	public static final String LOG_TAG = "FreshFace";
}
