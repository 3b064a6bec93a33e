/*
 * Keeps the free and taken cells of a screen grid in a boolean array indexed occupied[x][y].
 * findVacantCell stores the grid size and the caller's array in a CellInfo, along with the first
 * free cell. findCellForSpan later searches that same array, so marks made with markOccupied or
 * markVacant in between are seen by it.
 */
package com.galnovio.freshface.utils;

/**
 * Cell bookkeeping for a screen, as occupied[x][y].
 */
public class CellUtil {

	/**
	 * The vacant cells of a screen, and the cell that was touched.
	 */
	public static class CellInfo {
		public int screen;
		public int cellX = -1;
		public int cellY = -1;
		public int spanX = 1;
		public int spanY = 1;
		public boolean valid;
		int xCount;
		int yCount;
		boolean[][] occupied;

		/**
		 * Finds the first vacant area of spanX by spanY cells, scanning rows from the top, and puts
		 * its cell in cellXY.
		 */
		public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
			if (occupied == null) {
				return false;
			}
			// The bounds keep the block inside the grid: on a 4 by 4 grid, a 2 by 2 span tries x
			// and y from 0 to 2.
			for (int y = 0; y + spanY <= yCount; y++) {
				for (int x = 0; x + spanX <= xCount; x++) {
					if (isVacant(occupied, x, y, spanX, spanY)) {
						cellXY[0] = x;
						cellXY[1] = y;
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * The vacant cells of an xCount by yCount screen; valid when at least one cell is vacant.
	 */
	public static CellInfo findVacantCell(int xCount, int yCount, boolean[][] occupied) {
		CellInfo info = new CellInfo();
		info.xCount = xCount;
		info.yCount = yCount;
		info.occupied = occupied;
		// break leaves only the inner loop, and the !info.valid test stops the outer one. With row
		// 0 full and (1,1) the first free cell, cellX and cellY both become 1.
		for (int y = 0; y < yCount && !info.valid; y++) {
			for (int x = 0; x < xCount; x++) {
				if (!occupied[x][y]) {
					info.cellX = x;
					info.cellY = y;
					info.valid = true;
					break;
				}
			}
		}
		return info;
	}

	/**
	 * Does no bounds checks, so the span must fit inside occupied.
	 */
	public static boolean isVacant(boolean[][] occupied, int x, int y, int spanX, int spanY) {
		for (int i = x; i < x + spanX; i++) {
			for (int j = y; j < y + spanY; j++) {
				if (occupied[i][j]) {
					return false;
				}
			}
		}
		return true;
	}

	public static void markOccupied(boolean[][] occupied, int x, int y, int spanX, int spanY) {
		mark(occupied, x, y, spanX, spanY, true);
	}

	public static void markVacant(boolean[][] occupied, int x, int y, int spanX, int spanY) {
		mark(occupied, x, y, spanX, spanY, false);
	}

	private static void mark(boolean[][] occupied, int x, int y, int spanX, int spanY, boolean value) {
		// Unlike isVacant, the span is clipped at the array's edge instead of throwing.
		for (int i = x; i < x + spanX && i < occupied.length; i++) {
			for (int j = y; j < y + spanY && j < occupied[i].length; j++) {
				occupied[i][j] = value;
			}
		}
	}
}
