package com.galnovio.freshface.ui.models;

/**
 * Represents a folder containing shortcuts or apps.
 * 
 */
public class FolderInfo extends ItemInfo {

	/**
	 * Plain public flag. It starts false, like any Java boolean field.
	 */
	public boolean opened;

}
