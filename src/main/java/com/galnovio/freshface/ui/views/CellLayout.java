/*
 * Lays out a grid whose columns run along the short axis (x) and whose rows run along the long
 * axis (y). Cell size comes from the view's real size minus padding once it has one, and from the
 * cellWidth and cellHeight attributes before that. getOccupiedCells rebuilds an occupancy map from
 * the children on each call. isVacant and findAllVacantCells answer placement questions from that
 * map, leaving out one view so a dragged item does not block its own cells.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.CellUtil;

/**
 * One screen of the desktop: a grid of cells, each child taking cellX, cellY, spanX by spanY cells.
 */
public class CellLayout extends ViewGroup {
    private int mCellWidth;
    private int mCellHeight;
    private int mLongAxisStartPadding;
    private int mLongAxisEndPadding;
    private int mShortAxisStartPadding;
    private int mShortAxisEndPadding;
    private int mShortAxisCells;
    private int mLongAxisCells;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
        // Defaults when an attribute is missing: cells of 80 by 100 pixels, no padding, and a 4 by
        // 4 grid.
        mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 80);
        mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 100);
        mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
        mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
        mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
        mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
        mShortAxisCells = a.getInt(R.styleable.CellLayout_shortAxisCells, 4);
        mLongAxisCells = a.getInt(R.styleable.CellLayout_longAxisCells, 4);
        a.recycle();
        setAlwaysDrawnWithCacheEnabled(false);
    }

    public int getCountX() {
        return mShortAxisCells;
    }

    public int getCountY() {
        return mLongAxisCells;
    }

    /**
     * The cells of this screen taken by its children, as occupied[x][y], leaving out ignoreView.
     */
    public boolean[][] getOccupiedCells(View ignoreView) {
        // Sized [short-axis cells][long-axis cells], so it is indexed as occupied[x][y]. A fresh
        // map on each call always matches the children present.
        boolean[][] occupied = new boolean[mShortAxisCells][mLongAxisCells];
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Skipping the dragged view lets it be dropped back over its own old cells.
            if (child == ignoreView) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            CellUtil.markOccupied(occupied, lp.cellX, lp.cellY, lp.cellHSpan, lp.cellVSpan);
        }
        return occupied;
    }

    /**
     * The vacant cells of this screen, as though ignoreView were not on it.
     */
    public CellUtil.CellInfo findAllVacantCells(View ignoreView) {
        CellUtil.CellInfo info = CellUtil.findVacantCell(mShortAxisCells, mLongAxisCells, getOccupiedCells(ignoreView));
        // The screen number is this layout's index among its parent's children, so the parent must
        // be a ViewGroup holding the screens in order.
        info.screen = ((ViewGroup) getParent()).indexOfChild(this);
        return info;
    }

    /**
     * Whether spanX by spanY cells from cellX, cellY are inside the screen and free of every child
     * but ignoreView.
     */
    public boolean isVacant(int cellX, int cellY, int spanX, int spanY, View ignoreView) {
        // Bounds are checked first so CellUtil only ever sees spans inside the grid. With 4
        // columns, cellX 3 plus spanX 2 reaches 5, so the result is false.
        if (cellX < 0 || cellY < 0 || cellX + spanX > mShortAxisCells || cellY + spanY > mLongAxisCells) {
            return false;
        }
        return CellUtil.isVacant(getOccupiedCells(ignoreView), cellX, cellY, spanX, spanY);
    }

    /**
     * The cell under a point of this view, kept inside the grid.
     */
    public void pointToCell(int x, int y, int[] result) {
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        // Integer division truncates toward zero. With a 120 pixel cell and no padding, x 130
        // gives column 1; a point up to 119 pixels left of the grid still gives 0; x 500 gives 4,
        // which is clamped to 3.
        result[0] = Math.max(0, Math.min(mShortAxisCells - 1, (x - mShortAxisStartPadding) / cellWidth));
        result[1] = Math.max(0, Math.min(mLongAxisCells - 1, (y - mLongAxisStartPadding) / cellHeight));
    }

    private int getCellWidth() {
        int width = getWidth() - mShortAxisStartPadding - mShortAxisEndPadding;
        // Before layout the width is 0, so the attribute size is used instead. A 480 pixel wide
        // screen with no padding and 4 columns gives cells 120 pixels wide.
        return width > 0 ? width / mShortAxisCells : mCellWidth;
    }

    private int getCellHeight() {
        int height = getHeight() - mLongAxisStartPadding - mLongAxisEndPadding;
        return height > 0 ? height / mLongAxisCells : mCellHeight;
    }

    public void addView(View child, int cellX, int cellY, int spanX, int spanY) {
        addView(child, new LayoutParams(cellX, cellY, spanX, spanY));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no size from the parent, the grid asks for its natural size: with the defaults,
            // 80 times 4 plus padding, which is 320 pixels wide.
            width = mCellWidth * mShortAxisCells + mShortAxisStartPadding + mShortAxisEndPadding;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = mCellHeight * mLongAxisCells + mLongAxisStartPadding + mLongAxisEndPadding;
        }
        setMeasuredDimension(width, height);
        int cellWidth = (width - mShortAxisStartPadding - mShortAxisEndPadding) / mShortAxisCells;
        int cellHeight = (height - mLongAxisStartPadding - mLongAxisEndPadding) / mLongAxisCells;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Children are measured exactly to their spans. A child spanning 2 columns of 120
            // pixels is 240 wide, whatever its own width says.
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth * lp.cellHSpan, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight * lp.cellVSpan, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The origin comes from the cell index and the start padding only; the size is the one
            // measured in onMeasure.
            int left = mShortAxisStartPadding + lp.cellX * cellWidth;
            int top = mLongAxisStartPadding + lp.cellY * cellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup pass a foreign params object through
        // generateLayoutParams when the child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Foreign params are not converted: such a child lands in the top-left cell with a 1 by 1
        // span.
        return new LayoutParams(0, 0, 1, 1);
    }

    /**
     * A child's cell and span.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan;
        public int cellVSpan;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // This layout never reads the MATCH_PARENT width and height; only the cell fields
            // matter.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }
}
