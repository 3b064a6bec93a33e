package com.galnovio.freshface.dnd;

/**
 * Specifies a particular object that is able to scroll it's contents in
 * response to the user dragging a particular item within bounds of this Object
 */
public interface DragScroller {

	/**
	 * Scroll the contents forward or backward in response to an item being dragged.
	 */
	public void scrollForward();

	public void scrollBackward();

}
