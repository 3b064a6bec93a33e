package com.galnovio.freshface.dnd;

import android.view.View;

/**
 * Starts drags and tells registered listeners when one begins and ends. The action passed to
 * startDrag is one of the two DRAG_ACTION constants below and is handed unchanged to
 * DragListener.onDragStart.
 */
public interface DragController {

	/**
	 * Interface to receive notifications when a drag starts or stops.
	 */
	interface DragListener {

		/**
		 * A drag has begun.
		 * 
		 * @param view
		 *            The view that is being dragged
		 * @param source
		 *            An object representing where the drag originated
		 * @param info
		 *            The data associated with the object that is being dragged
		 * @param dragAction
		 *            The drag action: either {@link DragController#DRAG_ACTION_MOVE}
		 *            or {@link DragController#DRAG_ACTION_COPY}
		 */
		void onDragStart(View view, DragSource source, Object info, int dragAction);

		/**
		 * The drag has ended.
		 */
		void onDragEnd();

	}

	/**
	 * Only these two action values are defined; move is 0 and copy is 1.
	 */
	public final static int DRAG_ACTION_MOVE = 0;

	public final static int DRAG_ACTION_COPY = 1;

	/**
	 * Starts a drag.
	 * 
	 * @param v
	 *            The view that is being dragged
	 * @param source
	 *            An object representing where the drag originated
	 * @param dragInfo
	 *            The data associated with the object that is being dragged
	 * @param dragAction
	 *            The drag action: either {@link #DRAG_ACTION_MOVE} or {@link #DRAG_ACTION_COPY}
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction);

	/**
	 * Add a DragListener.
	 */
	public void addDragListener(DragListener l);

	/**
	 * Remove a DragListener
	 */
	public void removeDragListener(DragListener l);

}
