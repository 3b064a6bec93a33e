/*
 * Combines a colour wheel, a transparency seek bar with a text readout, and a reset button into
 * one picker. These are looked up among the layout's children by initialize, which must therefore
 * run after inflation and after setInitialColor. The seek bar shows transparency as 255 minus the
 * alpha byte. colorChanged rebuilds the outgoing colour from the wheel's RGB and the bar's alpha
 * before forwarding it. Before initialize the child fields are null, and every method skips them.
 */
package com.galnovio.freshface.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.freshface.R;

public class ColorPickerView extends LinearLayout implements
        ColorClickWheel.OnColorChangedListener {
    /**
     * Receives the combined colour from colorChanged; while it is null, wheel changes are dropped.
     */
    private ColorClickWheel.OnColorChangedListener mListener;

    private int mInitialColor;

    private SeekBar mTransparenceBar;

    private ColorClickWheel mColorWheel;

    private TextView mTransparenceText;

    private int mDefaultColor;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void restoreToDefault() {
        // Transparency is the inverse of the alpha byte; for example, a default of 0x80FF0000 has
        // alpha 128 and gives progress 127.
        int progress = 255 - ((mDefaultColor >> 24) & 0xFF);
        if (mTransparenceBar != null) {
            mTransparenceBar.setProgress(progress);
        }
        if (mTransparenceText != null) {
            mTransparenceText.setText(String.format(getContext().getString(R.string.transparence_x),
                    progress));
        }
        if (mColorWheel != null) {
            mColorWheel.setColor(mDefaultColor);
            // 255 - progress gives back the default colour's alpha for the wheel preview.
            mColorWheel.setAlpha(255 - progress);
            mColorWheel.invalidate();
        }
    }

    public void initialize() {
        mColorWheel = (ColorClickWheel) findViewById(R.id.ccw_color);

        if (mColorWheel != null) {
            mColorWheel.setListener(this);
            mColorWheel.setColor(mInitialColor);
        }

        mTransparenceBar = (SeekBar) findViewById(R.id.sb_transparence);
        mTransparenceText = (TextView) findViewById(R.id.tv_transparence);

        if (mTransparenceText != null) {
            mTransparenceText.setText(String.format(
                    getContext().getString(R.string.transparence_x), 255
                            - ((mInitialColor >> 24) & 0xFF)));
        }

        if (mTransparenceBar != null) {
            mTransparenceBar.setProgress(255 - ((mInitialColor >> 24) & 0xFF));
            mTransparenceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (mTransparenceText != null) {
                        mTransparenceText.setText(String.format(
                                getContext().getString(R.string.transparence_x), progress));
                    }
                    if (mColorWheel != null) {
                        // The wheel preview follows the bar live; the listener only sees the new
                        // alpha on the wheel's next colorChanged.
                        mColorWheel.setAlpha(255 - progress);
                        mColorWheel.invalidate();
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        Button btnDefault = (Button) findViewById(R.id.btn_default);

        if (btnDefault != null) {
            btnDefault.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreToDefault();
                }
            });
        }
    }

    public ColorClickWheel.OnColorChangedListener getListener() {
        return mListener;
    }

    public void setListener(ColorClickWheel.OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setInitialColor(int color) {
        mInitialColor = color;
    }

    @Override
    public void colorChanged(int color) {
        if (mListener != null) {
            // Without a seek bar the colour is sent fully opaque. With progress 55 the alpha is
            // 200, so a wheel colour of 0xFF336699 is sent as 0xC8336699.
            int alpha = (mTransparenceBar == null ? 0xFF : 0xFF - mTransparenceBar.getProgress());
            mListener.colorChanged((alpha << 24) & 0xFF000000 | 0x00FFFFFF & color);
        }
    }

    public int getDefaultColor() {
        return mDefaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        mDefaultColor = defaultColor;
    }
}
