/*
 * Serves as both a drop target and a drag listener. It shows itself only for drags from the
 * desktop or a user folder and hands a dropped item to the home activity for removal. Its checks
 * read DragState, which DragLayer.startDrag fills only for DraggableGridView sources.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.freshface.dnd.DragController;
import com.galnovio.freshface.dnd.DragSource;
import com.galnovio.freshface.dnd.DragState;
import com.galnovio.freshface.dnd.DropTarget;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;

/**
 * The trash shown while a desktop item is dragged: an item dropped on it is removed.
 */
public class DeleteZone extends ImageView implements DropTarget, DragController.DragListener {
    private AHome mHome;

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Position and payload are ignored; only where the drag came from counts.
        return DragState.source == DragState.SOURCE_DESKTOP || DragState.source == DragState.SOURCE_USER_FOLDER;
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // setHome must be called before any drop. DragState.srcView is still set here because
        // DragLayer resets DragState only after the drop completes.
        mHome.removeItem((ItemInfo) dragInfo, DragState.srcView);
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        setSelected(true);
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        setSelected(false);
    }

    public void onDragStart(View view, DragSource source, Object info, int dragAction) {
        // While GONE, DragLayer.findDropTarget skips this view, so drags from other sources cannot
        // land on it.
        setVisibility(acceptDrop(source, 0, 0, 0, 0, info) ? VISIBLE : GONE);
    }

    public void onDragEnd() {
        setSelected(false);
        setVisibility(GONE);
    }
}
