package com.galnovio.freshface.ui.views;

import com.galnovio.freshface.utils.CellUtil;

/**
 * Supplies a CellUtil.CellInfo describing a cell.
 */
public interface CellInfoProvider {
	
	/**
	 * get the cell info.
	 */
	public CellUtil.CellInfo getCellInfo();
	
}
