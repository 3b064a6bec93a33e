package com.galnovio.freshface.ui.views;

import com.galnovio.freshface.utils.CellUtil;

/**
 * Interface defining an object that can be dragged.
 * 
 */
public interface Draggable {
    /**
     * Receives the cell info that the current drag is checked against.
     */
    void evaluateDrag(CellUtil.CellInfo current);
}
