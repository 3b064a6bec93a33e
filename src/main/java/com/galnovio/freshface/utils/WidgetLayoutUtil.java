/*
 * Tracks which cells of three 4x4 grids, one per logical screen, are taken, so widgets can be
 * placed automatically. init seeds each grid with pre-occupied cells at second index 3, chosen by
 * usage model. placeWidget then finds room for a widget type, shrinking its span towards the
 * minimum, and records the area it uses. The grids are static shared state: init or reset must run
 * before placing or marking, and destroy nulls them.
 */
package com.galnovio.freshface.utils;

import com.galnovio.freshface.Constants;

public class WidgetLayoutUtil {

	private static boolean[][] sOccupied1 = null;
	private static boolean[][] sOccupied2 = null;
	private static boolean[][] sOccupied3 = null;

	public static void reset(int usageModel) {
		init(usageModel);
	}

	public static void destroy() {
		sOccupied1 = null;
		sOccupied2 = null;
		sOccupied3 = null;
	}

	/**
	 * Gives findVacantCell its own copy, so that only CellUtil.markOccupied writes to the live
	 * grid.
	 */
	private static boolean[][] arrayClone(boolean[][] occupied) {
		boolean[][] result = new boolean[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				result[i][j] = occupied[i][j];
			}
		}
		return result;
	}

	public static void init(int usageModel) {
		sOccupied1 = new boolean[4][4];
		sOccupied2 = new boolean[4][4];
		sOccupied3 = new boolean[4][4];

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				sOccupied1[i][j] = false;
				sOccupied2[i][j] = false;
				sOccupied3[i][j] = false;
			}
		}

		switch (usageModel) {
		// Falls through on purpose: phone calls also take [0][3] on screen 1, then share the rest
		// of the DONT_CARE layout. DONT_CARE alone leaves [0][3] free.
		case Constants.USAGE_MODEL_PHONE_CALLS:
			sOccupied1[0][3] = true;
		case Constants.USAGE_MODEL_DONT_CARE:
			sOccupied1[1][3] = true;
			sOccupied1[2][3] = true;
			sOccupied1[3][3] = true;

			sOccupied2[0][3] = true;
			sOccupied2[1][3] = true;
			sOccupied2[2][3] = true;
			sOccupied2[3][3] = true;

			sOccupied3[0][3] = true;
			sOccupied3[1][3] = true;
			sOccupied3[2][3] = true;

			break;
		// Text messaging and entertainment share one layout.
		case Constants.USAGE_MODEL_TEXT_MESSAGING:
		case Constants.USAGE_MODEL_ENTERTAINMENT:
			sOccupied1[2][3] = true;
			sOccupied1[3][3] = true;

			sOccupied2[0][3] = true;
			sOccupied2[1][3] = true;
			sOccupied2[2][3] = true;
			sOccupied2[3][3] = true;

			sOccupied3[0][3] = true;
			sOccupied3[1][3] = true;

			break;
		case Constants.USAGE_MODEL_WEB_BROWSING:
			sOccupied1[3][3] = true;

			sOccupied2[0][3] = true;
			sOccupied2[1][3] = true;
			sOccupied2[2][3] = true;
			sOccupied2[3][3] = true;

			sOccupied3[0][3] = true;
		// Web browsing falls into this break, and any unlisted usage model leaves all three grids
		// empty.
		default:
			break;
		}
	}

	/**
	 * Any logicScreen other than 1 or 2 uses screen 3. On success, xyPosi receives the cell and
	 * xySpan the span actually used; on false, neither grid nor xySpan changes.
	 */
	public static boolean placeWidget(int logicScreen, int type, int[] xyPosi, int[] xySpan) {
		int spanX = Constants.WIDGET_SPAN[type][0];
		int spanY = Constants.WIDGET_SPAN[type][1];

		boolean[][] occupied;
		if (logicScreen == 1) {
			occupied = sOccupied1;
		} else if (logicScreen == 2) {
			occupied = sOccupied2;
		} else {
			occupied = sOccupied3;
		}

		CellUtil.CellInfo cellInfo = CellUtil.findVacantCell(4, 4, arrayClone(occupied));
		if (cellInfo.valid) {
			// Tries the widget's full span first.
			if (cellInfo.findCellForSpan(xyPosi, spanX, spanY)) {
				CellUtil.markOccupied(occupied, xyPosi[0], xyPosi[1], spanX, spanY);
				xySpan[0] = spanX;
				xySpan[1] = spanY;
				return true;
			} else {
				// shrink the span towards the widget's minimum until a vacant area fits, narrower
				// at full height first
				int minSpanX = Constants.WIDGET_MIN_SPAN[type][0];
				int minSpanY = Constants.WIDGET_MIN_SPAN[type][1];
				// Example: full span 3x2 with a minimum of 2x1 tries 3x2 again, then 2x2, 3x1 and
				// 2x1, stopping at the first fit.
				while (spanY >= minSpanY) {
					while (spanX >= minSpanX) {
						if (cellInfo.findCellForSpan(xyPosi, spanX, spanY)) {
							CellUtil.markOccupied(occupied, xyPosi[0], xyPosi[1], spanX, spanY);
							xySpan[0] = spanX;
							xySpan[1] = spanY;
							return true;
						}
						spanX--;
					}
					// Restores the full width before trying the next smaller height.
					spanX = Constants.WIDGET_SPAN[type][0];
					spanY--;
				}
			}
		}
		return false;
	}

	/**
	 * Selects the grid the same way as placeWidget and leaves any bounds checking to CellUtil.
	 */
	public static void markOccupied(int logicScreen, int x, int y, int spanX, int spanY) {
		boolean[][] occupied;
		if (logicScreen == 1) {
			occupied = sOccupied1;
		} else if (logicScreen == 2) {
			occupied = sOccupied2;
		} else {
			occupied = sOccupied3;
		}

		CellUtil.markOccupied(occupied, x, y, spanX, spanY);
	}

	public static void markVacant(int logicScreen, int x, int y, int spanX, int spanY) {
		boolean[][] occupied;
		if (logicScreen == 1) {
			occupied = sOccupied1;
		} else if (logicScreen == 2) {
			occupied = sOccupied2;
		} else {
			occupied = sOccupied3;
		}

		CellUtil.markVacant(occupied, x, y, spanX, spanY);
	}

}
