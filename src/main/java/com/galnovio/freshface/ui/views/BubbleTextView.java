/*
 * Draws a desktop icon label in three layers on each draw. First comes a full-size rounded
 * highlight, a vertical gradient built from the focus colour while pressed or focused and
 * transparent otherwise. Next comes an optional rounded bubble behind the first text line, and
 * finally the ordinary TextView content. Typeface, size and label colour are read from preferences
 * during draw; a changed typeface or size triggers a re-measure. Focus and press changes
 * invalidate the view so the highlight follows the current state.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.ThemeService;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

/**
 * TextView that draws a bubble behind the text.
 */
public class BubbleTextView extends TextView {
    /**
     * The corner radius and the vertical and horizontal padding set the size and shape of the
     * bubble around the first text line.
     */
    private static final float CORNER_RADIUS = 8.0f;
    private static final float PADDING_V = 1.0f;
    private static final float PADDING_H = 5.0f;

    private final RectF mRect = new RectF();
    private Paint mPaint;
    /**
     * These reusable HSV arrays spare draw from allocating; brightHsv is also passed to
     * getPressColor before being refilled.
     */
    private float[] brightHsv = new float[3];
    private float[] darkHsv = new float[3];

    private boolean mShowBubble;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.BubbleTextView, defStyle, 0);
        // The bubble is shown unless the attribute is set to false.
        mShowBubble = a.getBoolean(R.styleable.BubbleTextView_showBubble, true);
        // The TypedArray must be recycled once the attribute has been read.
        a.recycle();
        init();
    }

    private void init() {
        setFocusable(true);
        // With the background cleared, the highlight painted in draw is the only backdrop.
        setBackgroundDrawable(null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // draw chooses the highlight colour from the pressed and focused states, so any state
        // change needs a redraw.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        final int color;
        if (isPressed()) {
            color = Utilities.getPressColor(PrefUtil.getDesktopIconFocusColor(), brightHsv);
        } else if (isFocused()) {
            color = PrefUtil.getDesktopIconFocusColor();
        } else {
            // Zero is fully transparent, so the highlight rectangle drawn below is invisible and
            // no gradient is created.
            color = 0;
        }

        mPaint.setColor(color);

        int width = getWidth();
        int height = getHeight();

        int scrollX = getScrollX();
        int scrollY = getScrollY();

        if (color != 0) {
            int alpha = Color.alpha(color);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            Color.RGBToHSV(red, green, blue, brightHsv);
            Color.RGBToHSV(red, green, blue, darkHsv);

            // The HSV value is moved half a unit each way and clamped to 0..1, with hue and
            // saturation unchanged; for example, a value of 0.8 gives 1.0 at the top and 0.3 at
            // the bottom.
            brightHsv[2] = (float) Math.min(1.0, brightHsv[2] + 0.5);
            darkHsv[2] = (float) Math.max(0.0, darkHsv[2] - 0.5);

            int brightColor = Color.HSVToColor(alpha, brightHsv);
            int darkColor = Color.HSVToColor(alpha, darkHsv);

            // The gradient runs vertically over the view height, bright at the top and dark at the
            // bottom.
            LinearGradient lg = new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[]
            {
                brightColor, darkColor
            }, null, Shader.TileMode.MIRROR);

            mPaint.setShader(lg);
        }

        mRect.set(0.0f, 0.0f, width, height);
        // Translating by the scroll offset pins the highlight to the visible area when the content
        // is scrolled.
        canvas.translate(scrollX, scrollY);
        canvas.drawRoundRect(mRect, 4, 4, mPaint);
        canvas.translate(-scrollX, -scrollY);
        // The shader is cleared so the bubble is filled with a flat colour rather than the
        // gradient.
        mPaint.setShader(null);

        Typeface oldFace = getTypeface();
        int oldSize = (int) getTextSize();
        int curSize = PrefUtil.getDesktopIconLabelFontSize();
        // The view restyles and re-measures only when the shared typeface or the size preference
        // differs from what is currently set.
        if (oldFace != ThemeService.sDesktopTypeface || oldSize != curSize) {
            setTypeface(ThemeService.sDesktopTypeface);
            setTextSize(curSize);
            // force to re-measure for new width and height.
            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        final Layout layout = getLayout();
        if (layout != null) {
            final RectF rect = mRect;
            final int left = getCompoundPaddingLeft();
            final int top = getExtendedPaddingTop();

            if(mShowBubble) {


                rect.set(left + layout.getLineLeft(0) - PADDING_H, layout.getLineTop(0) + top -
                        PADDING_V, Math.min(left + layout.getLineRight(0) + PADDING_H, getScrollX()
                        + getRight() - getLeft()), layout.getLineBottom(0) + top + PADDING_V);

                mPaint.setColor(PrefUtil.getDesktopIconBubbleColor());
                canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, mPaint);

            }
        }
        // The label colour is set just before super.draw, so the text is painted over the bubble
        // in the current preference colour.
        setTextColor(PrefUtil.getDesktopIconLabelColor());
        super.draw(canvas);
    }

    public boolean isShowBubble() {
        return mShowBubble;
    }

    public void setShowBubble(boolean showBubble) {
        // Invalidating applies the change on the next draw.
        mShowBubble = showBubble;
        invalidate();
    }
}
