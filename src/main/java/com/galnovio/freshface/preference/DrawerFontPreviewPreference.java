/*
 * Preference whose title line previews the drawer icon label style: text color, text size and, for
 * font source 0, a typeface loaded from another package's assets. onBindView keeps the title
 * TextView and applies the preview; updatePreview refreshes it later and is a no-op before
 * binding. Unlike the desktop preview it sets no background color.
 */
package com.galnovio.freshface.preference;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnovio.freshface.utils.PrefUtil;

public class DrawerFontPreviewPreference extends Preference {

	private TextView mTitleView;

	public DrawerFontPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DrawerFontPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerFontPreviewPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mTitleView = (TextView) view.findViewById(android.R.id.title);
		updatePreview();
	}

	public void updatePreview() {
		if (mTitleView != null) {
			mTitleView.setTextColor(PrefUtil.getDrawerIconLabelColor());
			mTitleView.setTextSize(PrefUtil.getDrawerIconLabelFontSize());

			int fontSource = PrefUtil.getDrawerIconLabelFontSource();
			String fontPackage = PrefUtil.getDrawerIconLabelFontPackage();
			String fontPath = PrefUtil.getDrawerIconLabelFontPath();
			// Any other font source leaves the typeface as it was.
			if (fontSource == 0) {
				if (!TextUtils.isEmpty(fontPackage) && !TextUtils.isEmpty(fontPath)) {
					try {
						// Errors opening the package context or reading the font asset are
						// ignored, keeping the previous typeface.
						Context context = getContext().createPackageContext(fontPackage,
								Context.CONTEXT_IGNORE_SECURITY);
						AssetManager am = context.getAssets();
						final Typeface typeface = Typeface.createFromAsset(am, fontPath);
						mTitleView.setTypeface(typeface);
					} catch (Exception e) {
					}
				} else {
					// null falls back to the default typeface when package or path is empty.
					mTitleView.setTypeface(null);
				}
			}
		}
	}
}
