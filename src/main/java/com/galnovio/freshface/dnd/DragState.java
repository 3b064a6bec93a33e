/*
 * Holds process-wide static fields for the drag in progress: its source kind, view, DragSource and
 * screen; reset() puts every field back to its no-drag default.
 */
package com.galnovio.freshface.dnd;

import android.view.View;

public class DragState {

	public static final int SOURCE_UNKNOWN = 0;

	public static final int SOURCE_DESKTOP = 1;

	public static final int SOURCE_USER_FOLDER = 3;

	public static final int SOURCE_ALL_APPS = 4;

	public static final int SOURCE_ALL_WIDGETS = 5;

	public static int source;

	public static View srcView;

	public static DragSource dragSource;

	public static int srcScreen;

	public static void reset() {
		source = SOURCE_UNKNOWN;
		srcView = null;
		dragSource = null;
		srcScreen = -1;
	}

}
