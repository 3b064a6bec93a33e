/*
 * Once startDrag has run, mDragging routes every touch here. Each move updates the finger
 * position, sends enter, over and exit calls to the target beneath, and asks the DragScroller for
 * a screen change at the side edges. On release the target gets the item; then the source learns
 * the outcome, and finally the listeners are told the drag has ended.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galnovio.freshface.dnd.DragController;
import com.galnovio.freshface.dnd.DragScroller;
import com.galnovio.freshface.dnd.DragSource;
import com.galnovio.freshface.dnd.DragState;
import com.galnovio.freshface.dnd.DropTarget;

import java.util.ArrayList;

/**
 * The root of the home screen. It runs drags: the dragged view's image follows the finger, the
 * desktop scrolls when the finger nears its side edges, and on release the drop target under the
 * finger gets the item.
 */
public class DragLayer extends FrameLayout implements DragController {
    /**
     * Width in pixels of the strip at each side edge that triggers a scroll.
     */
    private static final int SCROLL_ZONE = 20;

    private final ArrayList<DragListener> mListeners = new ArrayList<DragListener>();
    private final ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
    private final Paint mDragPaint = new Paint();
    private DragScroller mDragScroller;
    private boolean mDragging;
    private DragSource mDragSource;
    private Object mDragInfo;
    private Bitmap mDragBitmap;
    private float mTouchX;
    private float mTouchY;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    private DropTarget mLastTarget;
    private boolean mInScrollZone;
    private final int[] mLocation = new int[2];

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 160 of 255 makes the dragged image partly see-through.
        mDragPaint.setAlpha(160);
    }

    public void setDragScroller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    /**
     * Targets added later are asked first.
     */
    public void addDropTarget(DropTarget target) {
        // Inserted at the front, so where targets overlap, the newest one is asked first and wins.
        mDropTargets.add(0, target);
    }

    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    public boolean isDragging() {
        return mDragging;
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // DragState is filled only for DraggableGridView sources; other sources leave it as it
        // was.
        if (source instanceof DraggableGridView) {
            DragState.source = ((DraggableGridView) source).getSourceType();
            DragState.srcView = v;
            DragState.dragSource = source;
        }
        mDragging = true;
        mDragSource = source;
        mDragInfo = dragInfo;
        // A view not yet laid out has no size, so no bitmap is made and nothing is drawn under the
        // finger.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(mDragBitmap));
        }
        v.getLocationInWindow(mLocation);
        int left = mLocation[0];
        int top = mLocation[1];
        getLocationInWindow(mLocation);
        mTouchOffsetX = v.getWidth() / 2;
        mTouchOffsetY = v.getHeight() / 2;
        // The touch point starts at the view's centre in this layer's coordinates, found by
        // subtracting the two window positions. The half-size offsets then centre the image on the
        // finger.
        mTouchX = left - mLocation[0] + mTouchOffsetX;
        mTouchY = top - mLocation[1] + mTouchOffsetY;
        // Iterates over a copy, so a listener may add or remove listeners inside its callback.
        for (DragListener l : new ArrayList<DragListener>(mListeners)) {
            l.onDragStart(v, source, dragInfo, dragAction);
        }
        invalidate();
    }

    public void addDragListener(DragListener l) {
        mListeners.add(l);
    }

    public void removeDragListener(DragListener l) {
        mListeners.remove(l);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While dragging, every touch is taken from the children, so they see none of the drag.
        return mDragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        mTouchX = ev.getX();
        mTouchY = ev.getY();
        int x = (int) mTouchX;
        int y = (int) mTouchY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                DropTarget target = findDropTarget(x, y);
                // The old target is told of the exit before the new one is told of the entry, so
                // at most one target is highlighted.
                if (target != mLastTarget) {
                    if (mLastTarget != null) {
                        mLastTarget.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                    }
                    if (target != null) {
                        target.onDragEnter(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                    }
                    mLastTarget = target;
                } else if (target != null) {
                    target.onDragOver(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                }
                boolean inScrollZone = x < SCROLL_ZONE || x > getWidth() - SCROLL_ZONE;
                // Scrolls only on entering the zone, not on every move inside it. In a 480 pixel
                // wide layer, x 10 scrolls back once and x 470 forward once; another scroll needs
                // the finger to leave and return.
                if (inScrollZone && !mInScrollZone && mDragScroller != null) {
                    if (x < SCROLL_ZONE) {
                        mDragScroller.scrollBackward();
                    } else {
                        mDragScroller.scrollForward();
                    }
                }
                mInScrollZone = inScrollZone;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // drop runs before endDrag, so targets and the source still see DragState as set
                // at startDrag.
                drop(x, y);
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private void drop(int x, int y) {
        DropTarget target = findDropTarget(x, y);
        boolean success = false;
        if (target != null) {
            // The exit call comes first, so the target clears its highlight whether or not it
            // accepts the drop.
            target.onDragExit(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
            if (target.acceptDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo)) {
                target.onDrop(mDragSource, x, y, mTouchOffsetX, mTouchOffsetY, mDragInfo);
                success = true;
            }
        }
        // The source is called even with no target; then the cast gives null and success is false.
        mDragSource.beforeDropCompleted((View) target, success);
        mDragSource.onDropCompleted((View) target, success);
    }

    public void endDrag() {
        mDragging = false;
        mLastTarget = null;
        mInScrollZone = false;
        mDragBitmap = null;
        for (DragListener l : new ArrayList<DragListener>(mListeners)) {
            l.onDragEnd();
        }
        // DragState is reset only after the listeners run, so their onDragEnd still sees the
        // drag's state.
        DragState.reset();
        invalidate();
    }

    /**
     * The first shown target whose area holds the point.
     */
    private DropTarget findDropTarget(int x, int y) {
        getLocationInWindow(mLocation);
        int originX = mLocation[0];
        int originY = mLocation[1];
        for (DropTarget target : mDropTargets) {
            View view = (View) target;
            // isShown is false when the view or an ancestor is hidden, so a GONE target never
            // catches a drop.
            if (!view.isShown()) {
                continue;
            }
            view.getLocationInWindow(mLocation);
            int left = mLocation[0] - originX;
            int top = mLocation[1] - originY;
            // The left and top edges count as inside the target; the right and bottom edges count
            // as outside.
            if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                return target;
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragBitmap != null) {
            // Drawn after the children, so the image sits on top of them.
            canvas.drawBitmap(mDragBitmap, mTouchX - mTouchOffsetX, mTouchY - mTouchOffsetY, mDragPaint);
        }
    }
}
