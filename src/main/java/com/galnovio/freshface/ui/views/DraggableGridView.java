/*
 * An app-drawer grid that, depending on its source type, either launches applications or adds
 * widgets on tap. On long press it starts a copy drag through the DragController, acting as its
 * DragSource. It tiles the drawer texture behind the items when that preference is on, and shows a
 * centred loading message while no adapter is set. setHome and setDragger must be called before
 * items can be tapped or long-pressed, since the handlers use both references directly.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.galnovio.freshface.R;
import com.galnovio.freshface.dnd.DragController;
import com.galnovio.freshface.dnd.DragSource;
import com.galnovio.freshface.dnd.DragState;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.ui.models.ApplicationInfo;
import com.galnovio.freshface.ui.models.ExternalWidget;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.ui.models.Widget;
import com.galnovio.freshface.utils.CellUtil;
import com.galnovio.freshface.utils.PrefUtil;

/**
 * A grid view that provides draggable items to the drag controller
 */
public class DraggableGridView extends ThemeableGridView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DragSource {

    private DragController mDragger;

    // 4: application items, 5: widgets
    private int mSourceType = DragState.SOURCE_ALL_APPS;

    private AHome mHome;

    /**
     * One paint is shared by the texture tiles and the white loading text.
     */
    private Paint mPaint;

    public DraggableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        mPaint.setDither(false);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(30);
        mPaint.setColor(0xFFFFFFFF);
    }

    public DraggableGridView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        // Once inflation finishes, the grid registers itself as its own click and long-click
        // listener.
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void invalidateData() {
        // Any adapter set on this grid must be a BaseAdapter for this cast to hold.
        if (getAdapter() != null) {
            ((BaseAdapter) getAdapter()).notifyDataSetInvalidated();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Any source type other than the app source is treated as the widget list on tap.
        if (mSourceType == DragState.SOURCE_ALL_APPS) {
            ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
            mHome.startActivitySafely(app.intent);
        } else {

            Workspace workspace = mHome.getWorkspace();
            Widget widget = (Widget) parent.getItemAtPosition(position);
            // The current screen's vacant cells are recorded on the home first, so the add call
            // that follows knows where the widget may go.
            CellUtil.CellInfo cellInfo = workspace.getCurrentScreen().findAllVacantCells(null);
            mHome.setAddItemCellInfo(cellInfo);
            if (widget instanceof ExternalWidget) {
                mHome.addExternalWidget((ExternalWidget) widget);
            } else {
                // Built-in widgets are copied before being added, while external widgets are
                // passed to the home unchanged.
                Widget w = new Widget(widget);
                mHome.addWidget(w);
            }

            mHome.closeDrawer();
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false outside touch mode leaves the long press unhandled here.
        if (!view.isInTouchMode()) {
            return false;
        }

        ItemInfo info = null;
        if (mSourceType == DragState.SOURCE_ALL_APPS) {
            ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
            // The app entry is copied so the dragged item is separate from the list's own object;
            // a widget is dragged as the list's object itself.
            info = new ApplicationInfo(app);
            mHome.closeDrawer();
        } else if (mSourceType == DragState.SOURCE_ALL_WIDGETS) {
            Widget widget = (Widget) parent.getItemAtPosition(position);
            info = widget;
            mHome.closeDrawer();
        }

        // For a source type that is neither apps nor widgets, no drag starts, yet true is still
        // returned.
        if (info != null) {
            mDragger.startDrag(view, this, info, DragController.DRAG_ACTION_COPY);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        int bgWidth, bgHeight;

        final int w = getWidth();
        final int h = getHeight();
        final Paint paint = mPaint;

        // Tiles step from the top-left by the bitmap size; a 64×64 texture over 200×150 is drawn
        // at x 0, 64, 128, 192 and y 0, 64, 128, with the edges clipped.
        if (PrefUtil.shouldUseTextureBackground()) {
            Bitmap bg = ThemeService.sDrawerBg;
            if (bg != null && !bg.isRecycled()) {
                bgWidth = bg.getWidth();
                bgHeight = bg.getHeight();
                for (int x = 0; x < w; x += bgWidth) {
                    for (int y = 0; y < h; y += bgHeight) {
                        canvas.drawBitmap(bg, x, y, paint);
                    }
                }
            }
        }
        // The grid items are drawn after the texture so they appear on top of it.
        super.draw(canvas);

        if (getAdapter() == null) {
            final String loadingString = getContext().getString(R.string.loading);
            Paint.FontMetrics fm = paint.getFontMetrics();
            int textWidth = (int) paint.measureText(loadingString);
            // The text is centred horizontally by its measured width; the baseline centres the
            // ascent-to-descent height, then subtracts the negative ascent.
            canvas.drawText(loadingString, (w - textWidth) / 2,
                    (h - (fm.descent - fm.ascent)) / 2 - fm.ascent, paint);
        }
    }

    @Override
    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    /**
     * Drags from this grid are copies, so nothing is removed from the drawer when a drop ends.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    /**
     * Nothing is done before a drop completes either.
     */
    @Override
    public void beforeDropCompleted(View target, boolean success) {
    }

    public int getSourceType() {
        return mSourceType;
    }

    public void setSourceType(int sourceType) {
        mSourceType = sourceType;
    }

}
