/*
 * Shows a ColorPickerView from the color_picker layout and reports one picked color. onCreate
 * wraps the caller's listener so a pick is forwarded and the dialog then closes itself.
 */
package com.galnovio.freshface.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.views.ColorClickWheel;
import com.galnovio.freshface.ui.views.ColorPickerView;

public class ColorPickerDialog extends Dialog {

	private ColorClickWheel.OnColorChangedListener mListener;
	private int mInitialColor;
	private int mDefaultColor;

	public ColorPickerDialog(Context context, ColorClickWheel.OnColorChangedListener listener,
			int initialColor, int defaultColor) {
		super(context);

		mListener = listener;
		mInitialColor = initialColor;
		mDefaultColor = defaultColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ColorClickWheel.OnColorChangedListener l = new ColorClickWheel.OnColorChangedListener() {
			public void colorChanged(int color) {
				// A null listener is allowed; the dialog still dismisses on a pick.
				if (mListener != null) {
					mListener.colorChanged(color);
				}
				dismiss();
			}
		};

		ColorPickerView pickerView = (ColorPickerView) LayoutInflater.from(
				getContext()).inflate(R.layout.color_picker, null);
		// The listener and both colors are set before initialize, which is the order the view is
		// prepared in here.
		pickerView.setListener(l);
		pickerView.setInitialColor(mInitialColor);
		pickerView.setDefaultColor(mDefaultColor);
		pickerView.initialize();

		setContentView(pickerView);
		setTitle(getContext().getString(R.string.pick_color_and_transparence));
	}
}
