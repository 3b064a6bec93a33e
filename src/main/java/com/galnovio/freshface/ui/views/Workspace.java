/*
 * Lays its screens side by side, each sized to the whole view, and pages between them by scrolling
 * one full width at a time. Touches either drag the page with the finger or, on release, settle on
 * the same, next or previous screen through snapToScreen, which clamps the index; the indicator is
 * painted over the children after each pass. As drag source and drop target it shares state
 * through DragState: startDrag records the dragged view, acceptDrop and onDrop read it, and
 * onDropCompleted clears it. A drop goes into a folder under the finger or into the cell under it.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.dnd.DragController;
import com.galnovio.freshface.dnd.DragScroller;
import com.galnovio.freshface.dnd.DragSource;
import com.galnovio.freshface.dnd.DragState;
import com.galnovio.freshface.dnd.DropTarget;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.models.ItemInfo;
import com.galnovio.freshface.utils.PrefUtil;

/**
 * The desktop: its screens (CellLayouts) side by side, one shown at a time, with the screen
 * indicator below. The database keeps logical screens, counted from the middle screen, which is
 * logical screen 2; views use physical screens, counted from the left.
 */
public class Workspace extends ViewGroup implements DropTarget, DragSource, DragScroller {
    private static final String[] CELESTIAL_STEMS = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
    private static final String[] CHINESE_NUMERALS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
    private static final String[] ROMAN_NUMERALS = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X" };

    /**
     * Physical index of the shown screen; layout and snapToScreen scroll to this index times the
     * width.
     */
    private int mCurrentScreen;
    private boolean mLocked;
    private float mDownX;
    /**
     * True once a gesture has moved sideways past the touch slop; from then on the gesture is
     * taken from the children.
     */
    private boolean mScrolling;
    private final int mTouchSlop;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch cell coordinates filled by cellAt and read right after it by acceptDrop and onDrop.
     */
    private final int[] mCell = new int[2];
    private AHome mHome;
    private DragController mDragger;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mIndicatorPaint.setColor(0xFFFFFFFF);
        mIndicatorPaint.setTextSize(18);
        mIndicatorPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    /**
     * Centers the mapping on logical screen 2: with 5 screens physical 2 gives 2 and physical 0
     * gives 0; with 7 screens physical 3 gives 2 and physical 0 gives -1.
     */
    public static int physical2Logic(int physicalScreen) {
        return physicalScreen - PrefUtil.getScreenCount() / 2 + 2;
    }

    /**
     * Inverse of physical2Logic; both read the screen count on each call, so logical 2 is physical
     * 2 with 5 screens but physical 3 with 7.
     */
    public static int logic2Physical(int logicalScreen) {
        return logicalScreen + PrefUtil.getScreenCount() / 2 - 2;
    }

    public void setHome(AHome home) {
        mHome = home;
    }

    /**
     * Returns null when there are no screens, as getChildAt does for an index out of range.
     */
    public CellLayout getCurrentScreen() {
        return (CellLayout) getChildAt(mCurrentScreen);
    }

    public int getCurrentScreenIndex() {
        return mCurrentScreen;
    }

    public CellLayout getScreen(int physicalScreen) {
        return (CellLayout) getChildAt(physicalScreen);
    }

    public void snapToScreen(int whichScreen) {
        // Clamps to the existing screens: with 3 screens, 5 becomes 2 and -1 becomes 0. The jump
        // is immediate, with no animation.
        mCurrentScreen = Math.max(0, Math.min(getChildCount() - 1, whichScreen));
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
    }

    /**
     * While locked, the desktop takes no touches.
     */
    public void lock() {
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    public boolean isLocked() {
        return mLocked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every screen is measured at exactly the workspace's own size, so each fills one page.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Screen i spans the band starting at i times the width, so scrolling by one width
            // moves by exactly one screen.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-applies the scroll so the current screen stays shown when the width changes.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every touch keeps it from the screens' items; onTouchEvent then consumes
        // it.
        if (mLocked) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is recorded here because onTouchEvent may not see the down
                // event when a child takes it, and its move handling measures from this value.
                mDownX = ev.getX();
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Small jitter stays with the children; a sideways move past the slop hands the
                // rest of the gesture to onTouchEvent.
                mScrolling = Math.abs(ev.getX() - mDownX) > mTouchSlop;
                break;
        }
        return mScrolling;
    }

    /**
     * A sideways swipe of more than a third of the width moves one screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLocked) {
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The page follows the finger: on screen 1 of a 480-pixel-wide workspace, dragging
                // 100 pixels left scrolls to 580.
                scrollTo((int) (mCurrentScreen * getWidth() + mDownX - ev.getX()), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = ev.getX() - mDownX;
                // Integer third of the width: at 480 pixels a release more than 160 pixels left
                // moves to the next screen, more than 160 right to the previous one, and anything
                // less springs back.
                if (dx < -getWidth() / 3) {
                    snapToScreen(mCurrentScreen + 1);
                } else if (dx > getWidth() / 3) {
                    snapToScreen(mCurrentScreen - 1);
                } else {
                    snapToScreen(mCurrentScreen);
                }
                break;
        }
        // Every touch is consumed so the whole gesture stays with the workspace.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int style = PrefUtil.getScreenIndicator();
        int count = getChildCount();
        if (style == Constants.SCREEN_INDICATOR_NONE || count == 0) {
            return;
        }
        // The canvas is in scrolled coordinates, so the center is offset by the scroll to stay on
        // the visible page.
        float centerX = getScrollX() + getWidth() / 2f;
        float y = getHeight() - 12;
        if (style == Constants.SCREEN_INDICATOR_DOTS) {
            for (int i = 0; i < count; i++) {
                mIndicatorPaint.setAlpha(i == mCurrentScreen ? 255 : 96);
                // Dots are 16 pixels apart around the center: with 5 screens they sit at offsets
                // -32, -16, 0, 16 and 32, and only the current one is fully opaque.
                canvas.drawCircle(centerX + (i - (count - 1) / 2f) * 16, y, 4, mIndicatorPaint);
            }
            // The paint is shared with the text styles, so its full alpha is restored.
            mIndicatorPaint.setAlpha(255);
        } else {
            canvas.drawText(getIndicatorLabel(style, mCurrentScreen), centerX, y, mIndicatorPaint);
        }
    }

    /**
     * The label the indicator shows for a physical screen in the given Constants.SCREEN_INDICATOR_* style.
     */
    public static String getIndicatorLabel(int style, int screen) {
        // The table styles hold ten labels each, for screens 0 to 9; letters count from a or A,
        // and the default style counts from 1.
        switch (style) {
            case Constants.SCREEN_INDICATOR_CUSTOM:
                return PrefUtil.getScreenName(screen);
            case Constants.SCREEN_INDICATOR_CHINESE_CELESTIAL_STEM:
                return CELESTIAL_STEMS[screen];
            case Constants.SCREEN_INDICATOR_CHINESE_NUMERALS:
                return CHINESE_NUMERALS[screen];
            case Constants.SCREEN_INDICATOR_LOWERCASE_LETTER:
                return String.valueOf((char) ('a' + screen));
            case Constants.SCREEN_INDICATOR_UPPERCASE_LETTER:
                return String.valueOf((char) ('A' + screen));
            case Constants.SCREEN_INDICATOR_ROMAN_NUMERALS:
                return ROMAN_NUMERALS[screen];
            case Constants.SCREEN_INDICATOR_NONE:
                return "";
            default:
                return String.valueOf(screen + 1);
        }
    }

    /**
     * Starts moving a desktop item; its view stays on its screen until the drop completes.
     */
    public void startDrag(View child) {
        // The drag state is filled before the drag begins because acceptDrop, onDrop and
        // onDropCompleted read it back; mDragger must have been set through setDragger.
        DragState.source = DragState.SOURCE_DESKTOP;
        DragState.srcView = child;
        DragState.dragSource = this;
        DragState.srcScreen = mCurrentScreen;
        mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
    }

    private void cellAt(int x, int y) {
        // Subtracts the workspace's left and top before asking the current screen for the cell,
        // and writes the result into mCell.
        getCurrentScreen().pointToCell(x - getLeft(), y - getTop(), mCell);
    }

    private View viewAt(int cellX, int cellY) {
        CellLayout screen = getCurrentScreen();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            // A cell hits an item when it falls within the item's span, so a 2x2 item at 1,1
            // covers cells 1 and 2 in both directions.
            if (cellX >= lp.cellX && cellX < lp.cellX + lp.cellHSpan && cellY >= lp.cellY && cellY < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        ItemInfo info = (ItemInfo) dragInfo;
        cellAt(x, y);
        // A view dragged from this desktop is ignored, so an item can be dropped back over its own
        // cells.
        View ignore = source == this ? DragState.srcView : null;
        View target = viewAt(mCell[0], mCell[1]);
        // A drop over another item that can take it into a folder is accepted even though that
        // item's cells are occupied.
        if (target != null && target != ignore && mHome.acceptsIntoFolder(target.getTag(), info)) {
            return true;
        }
        // Otherwise the item's whole span must be free from this cell.
        return getCurrentScreen().isVacant(mCell[0], mCell[1], info.spanX, info.spanY, ignore);
    }

    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        ItemInfo info = (ItemInfo) dragInfo;
        // The cell is worked out again here rather than reused from acceptDrop.
        cellAt(x, y);
        View ignore = source == this ? DragState.srcView : null;
        View target = viewAt(mCell[0], mCell[1]);
        if (target != null && target != ignore && mHome.acceptsIntoFolder(target.getTag(), info)) {
            // The view is passed only for moves within the desktop.
            mHome.addToFolder(target.getTag(), info, source == this ? DragState.srcView : null);
        } else if (source == this) {
            View view = DragState.srcView;
            ((ViewGroup) view.getParent()).removeView(view);
            getCurrentScreen().addView(view, mCell[0], mCell[1], info.spanX, info.spanY);
            mHome.moveItem(info, mCurrentScreen, mCell[0], mCell[1]);
        } else {
            // Items from other sources have no view on the desktop yet; mHome adds them at the
            // cell.
            mHome.addItemAt(info, mCurrentScreen, mCell[0], mCell[1]);
        }
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    public void setDragger(DragController dragger) {
        mDragger = dragger;
    }

    public void beforeDropCompleted(View target, boolean success) {
    }

    public void onDropCompleted(View target, boolean success) {
        // Runs for successful and failed drops alike, clearing the state startDrag set.
        DragState.reset();
    }

    public void scrollForward() {
        // Pages by one screen during a drag; snapToScreen keeps the index within range.
        snapToScreen(mCurrentScreen + 1);
    }

    public void scrollBackward() {
        snapToScreen(mCurrentScreen - 1);
    }
}
