/*
 * Draws a rounded rectangle in a chosen color behind the first text line, then lets TextView draw
 * the text over it. The constructor reads showBubble, bubbleColor and cornerRadius from the styled
 * attributes, setBubbleColor changes the color later and asks for a redraw, and draw rebuilds the
 * rectangle from the current layout on every pass.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnovio.freshface.R;

/**
 * TextView that draws a rounded bubble of its own color behind the first line of its text.
 */
public class TitleTextView extends TextView {
    private static final float PADDING_V = 1.0f;
    private static final float PADDING_H = 5.0f;

    /**
     * Reused on every draw pass rather than allocated there.
     */
    private final RectF mRect = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mShowBubble;
    private int mBubbleColor;
    private float mCornerRadius;

    public TitleTextView(Context context) {
        this(context, null);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView, defStyle, 0);
        // The bubble is shown unless the attribute turns it off.
        mShowBubble = a.getBoolean(R.styleable.TitleTextView_showBubble, true);
        mBubbleColor = a.getColor(R.styleable.TitleTextView_bubbleColor, 0);
        // getDimension returns pixels; without the attribute the radius is a raw 8 pixels, not 8
        // dp.
        mCornerRadius = a.getDimension(R.styleable.TitleTextView_cornerRadius, 8.0f);
        a.recycle();
    }

    public void setBubbleColor(int color) {
        mBubbleColor = color;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        final Layout layout = getLayout();
        // The layout is null until the view has been measured, so no bubble is drawn before then.
        if (mShowBubble && layout != null) {
            // Compound padding includes any side drawable and extended top padding includes the
            // gravity offset, so the rectangle lines up with where TextView places the text.
            final int left = getCompoundPaddingLeft();
            final int top = getExtendedPaddingTop();
            // The bubble covers the first line, padded by 5 px horizontally and 1 px vertically,
            // and ends at the view's visible right edge.
            mRect.set(left + layout.getLineLeft(0) - PADDING_H, layout.getLineTop(0) + top - PADDING_V,
                    Math.min(left + layout.getLineRight(0) + PADDING_H, getScrollX() + getRight() - getLeft()),
                    layout.getLineBottom(0) + top + PADDING_V);
            mPaint.setColor(mBubbleColor);
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }
        // Runs after the bubble is painted so the text lands on top of it.
        super.draw(canvas);
    }
}
