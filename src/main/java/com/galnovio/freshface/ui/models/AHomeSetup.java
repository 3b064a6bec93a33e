/*
 * Setup choices; reset restores the field defaults and leaves setupMethod unchanged.
 */
package com.galnovio.freshface.ui.models;

public class AHomeSetup {
	public int setupMethod;
	public int scheme = 0;
	public int theme = 21;
	public int usageModel = 0;
	public int[] widgets = null;

	public void reset() {
		scheme = 0;
		theme = 21;
		usageModel = 0;
		widgets = null;
	}
}
