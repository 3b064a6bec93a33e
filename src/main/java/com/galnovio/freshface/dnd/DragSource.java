package com.galnovio.freshface.dnd;

import android.view.View;

/**
 * Specifies a source of Drag operations
 */
public interface DragSource {

	/**
	 * Gives the source the controller that runs its drags. For one drop, beforeDropCompleted comes
	 * before onDropCompleted.
	 */
	void setDragger(DragController dragger);

	/**
	 * This method is called when a drop has taken place but before the drop has
	 * been completed.
	 * 
	 * @param success
	 *            Whether the drop was successful.
	 */
	void beforeDropCompleted(View target, boolean success);

	/**
	 * This method is called after the drop has been completed.
	 * 
	 * @param success
	 *            Whether the drop was successful.
	 */
	void onDropCompleted(View target, boolean success);

}
