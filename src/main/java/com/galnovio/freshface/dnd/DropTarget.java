package com.galnovio.freshface.dnd;

/**
 * Receives dragged objects. Every callback gets the same arguments: the drag source, the touch
 * point, the offset of that point inside the dragged view, and the drag data.
 */
public interface DropTarget {

	/**
	 * Handle an object being dropped on the DropTarget
	 * 
	 * @param source
	 *            DragSource where the drag started
	 * @param x
	 *            X coordinate of the drop location
	 * @param y
	 *            Y coordinate of the drop location
	 * @param xOffset
	 *            Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset
	 *            Vertical offset with the object being dragged where the
	 *            original touch happened
	 * @param dragInfo
	 *            Data associated with the object being dragged
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Enter, over and exit follow the drag as it crosses this target. They take the same arguments
	 * as onDrop.
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 * This will be called just before onDrop.
	 * 
	 * @param source
	 *            DragSource where the drag started
	 * @param x
	 *            X coordinate of the drop location
	 * @param y
	 *            Y coordinate of the drop location
	 * @param xOffset
	 *            Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset
	 *            Vertical offset with the object being dragged where the
	 *            original touch happened
	 * @param dragInfo
	 *            Data associated with the object being dragged
	 * @return True if the drop will be accepted, false otherwise.
	 */
	boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

}
