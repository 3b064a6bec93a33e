/*
 * A ListView that reports a tap on empty space, outside any item, as a click on the list itself.
 * It also fires a long click when a finger stays down without moving vertically past the touch
 * slop for the long-press timeout. Only vertical travel from the down position is measured. Every
 * event is still passed to ListView's own handling afterwards.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class ClickableListView extends ListView {
	private View.OnClickListener mOnClickListener;

	private CheckForLongPress mCheckForLongPress;

	private int mTouchSlop;

	/**
	 * Y of the latest ACTION_DOWN, used to measure vertical travel on move and up.
	 */
	private int mMotionY;

	public ClickableListView(Context context) {
		super(context);
		init();
	}

	public ClickableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClickableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mMotionY = y;
			if (mCheckForLongPress == null) {
				mCheckForLongPress = new CheckForLongPress();
			}

			// The long-press runnable is posted on each down and removed on up, cancel, outside,
			// or a vertical move beyond the slop.
			postDelayed(mCheckForLongPress, ViewConfiguration
					.getLongPressTimeout());

			break;

		case MotionEvent.ACTION_MOVE:
			// Horizontal movement never cancels the long press; only vertical distance is checked.
			if (Math.abs(y - mMotionY) >= mTouchSlop) {
				if (mCheckForLongPress != null) {
					getHandler().removeCallbacks(mCheckForLongPress);
				}
			}
			break;

		case MotionEvent.ACTION_UP:

			// First check if we are on a view at all
			position = pointToPosition(x, y);

			// A tap outside of any item, without moving, counts as a click
			// on the list itself.
			if (position < 0) {
				if (Math.abs(y - mMotionY) < mTouchSlop) {
					if (mOnClickListener != null) {
						mOnClickListener.onClick(this);
					}
				}
			}

			// Always remove the longpress timer.
			if (mCheckForLongPress != null) {
				getHandler().removeCallbacks(mCheckForLongPress);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (mCheckForLongPress != null) {
				getHandler().removeCallbacks(mCheckForLongPress);
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);

	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The listener is kept here rather than passed to super, so it fires only for taps on
		// empty space handled in onTouchEvent.
		mOnClickListener = l;
	}

	class CheckForLongPress implements Runnable {
		@Override
		public void run() {
			performLongClick();
		}
	}

}
