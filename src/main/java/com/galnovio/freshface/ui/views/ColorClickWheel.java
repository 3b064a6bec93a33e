/*
 * Draws a sweep-gradient hue ring around a filled circle and turns touches into colour changes. A
 * touch that starts on the ring sets the circle's hue on the press and on every move after it,
 * keeping the current alpha. A press that starts in the circle is tracked until release instead.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a circle that shows the current color. Touching the ring picks its hue for
 * the circle; clicking the circle hands the color to the listener.
 */
public class ColorClickWheel extends View {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * The last stop equals the first, so the gradient closes without a seam at angle 0.
     */
    private static final int[] RING_COLORS = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final float mRadius;
    private final float mRingWidth;
    private final float mCenterRadius;

    private OnColorChangedListener mListener;
    private int mColor = 0xFFFFFFFF;
    private boolean mTrackingCenter;

    public ColorClickWheel(Context context) {
        this(context, null);
    }

    public ColorClickWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 100 * density;
        mRingWidth = 32 * density;
        mCenterRadius = 32 * density;

        mRingPaint.setShader(new SweepGradient(0, 0, RING_COLORS, null));
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);
    }

    public void setListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /** The color shown in the center, alpha included. */
    public void setColor(int color) {
        mColor = color;
    }

    /** Replaces the alpha of the center color, 0..255. */
    public void setAlpha(int alpha) {
        // Keeps the RGB bits. For example, alpha 128 puts 0x80 into the top byte of the colour
        // shown.
        mColor = (alpha << 24) | (mColor & 0x00FFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's size is ignored: the view is always 200 dp square, which is 400 pixels at
        // density 2.
        int size = (int) (2 * mRadius);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's outline. Drawing at mRadius minus half the ring
        // width keeps the ring inside the view, covering 68 to 100 dp from the centre.
        float r = mRadius - mRingWidth / 2;
        canvas.translate(mRadius, mRadius);
        mRect.set(-r, -r, r, r);
        canvas.drawOval(mRect, mRingPaint);
        mCenterPaint.setColor(mColor);
        canvas.drawCircle(0, 0, mCenterRadius, mCenterPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - mRadius;
        float y = event.getY() - mRadius;
        boolean inCenter = Math.sqrt(x * x + y * y) <= mCenterRadius;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTrackingCenter = inCenter;
            if (inCenter) {
                break;
            }
            // fall through: a touch on the ring picks a color at once
        case MotionEvent.ACTION_MOVE:
            if (!mTrackingCenter) {
                // atan2 gives an angle in (-pi, pi]. Dividing by a full turn and adding 1 to
                // negatives gives a fraction in [0, 1). Because screen y grows downward, this runs
                // clockwise from the right, the same way the gradient sweeps, so the hue picked
                // matches the one under the finger.
                float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
                if (unit < 0) {
                    unit += 1;
                }
                mColor = (mColor & 0xFF000000) | (hueColor(unit) & 0x00FFFFFF);
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            // inCenter is tested again, so a press that starts in the circle but lifts outside it
            // reports nothing.
            if (mTrackingCenter && inCenter && mListener != null) {
                mListener.colorChanged(mColor);
            }
            mTrackingCenter = false;
            break;
        }
        return true;
    }

    /** The ring's color at unit (0..1) of the way round. */
    private static int hueColor(float unit) {
        // Seven stops make six spans. For example, unit 0.25 gives p 1.5, i 1 and t 0.5, which
        // blends the second and third stops to red 128, green 0, blue 255.
        float p = unit * (RING_COLORS.length - 1);
        int i = (int) p;
        // Reached only at unit 1, which maps to the last stop.
        if (i >= RING_COLORS.length - 1) {
            return RING_COLORS[RING_COLORS.length - 1];
        }
        float t = p - i;
        int c0 = RING_COLORS[i];
        int c1 = RING_COLORS[i + 1];
        return Color.rgb(mix(Color.red(c0), Color.red(c1), t), mix(Color.green(c0), Color.green(c1), t),
                mix(Color.blue(c0), Color.blue(c1), t));
    }

    private static int mix(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }
}
