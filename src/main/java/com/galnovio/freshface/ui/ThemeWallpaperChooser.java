/*
 * Lets the user browse the current theme's wallpapers one at a time and set the one shown as the
 * system wallpaper. With source 3, the names are found on a background thread behind a progress
 * dialog, by probing the theme package for drawables wallpaper, wallpaper2, wallpaper3 and onward.
 * Otherwise the names are the files in the app's theme folder that start with wallpaper and end in
 * .png or .jpg. onItemSelected decodes the bitmap at an index, and postItemSelected then shows it
 * with a position hint. Next and previous wrap around, and Set writes the selected image and
 * finishes with RESULT_OK.
 */
package com.galnovio.freshface.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.DialogUtil;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class ThemeWallpaperChooser extends Activity implements DialogUtil.ProgressDialogListener, DialogUtil.WarningDialogListener {

	private static final int DIALOG_LOADING_THEME_WALLPAPER = 1;
	private static final int DIALOG_NO_THEME_SET = 2;
	private static final int DIALOG_FAIL_TO_LOAD_WALLPAPERS = 3;

	private BitmapFactory.Options mOptions;
	private ImageView mImageView;
	private TextView mHintView;
	/**
	 * Blocks selectWallpaper from running twice; it is reset in onResume.
	 */
	private boolean mIsWallpaperSet;
	private Bitmap mBitmap;
	/**
	 * Wallpaper names, either package drawable names or file names, in the same order as the
	 * mSelected index.
	 */
	private String[] mImageNames;
	/**
	 * mTotal counts the entries in mImageNames, and mSelected is the index shown, from 0 to mTotal
	 * minus 1.
	 */
	private int mTotal;
	private int mSelected;
	/**
	 * Set in onDestroy so the load thread skips any UI work once the activity is gone.
	 */
	private boolean mDestroyed = false;

	private Thread mLoadThread = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_theme_wallpaper_chooser);

		PrefUtil.init(this);

		mOptions = new BitmapFactory.Options();
		mOptions.inDither = false;
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Button setButton = (Button) findViewById(R.id.btn_set);
		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectWallpaper(mSelected);
			}

		});

		Button nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Advances by one and wraps from the last entry to the first; for example, with 4
				// wallpapers, index 3 goes to 0. With a single wallpaper nothing happens.
				if (mSelected < mTotal - 1) {
					onItemSelected(mSelected + 1);
					postItemSelected();
				} else {
					if (mTotal > 1) {
						onItemSelected(0);
						postItemSelected();
					}
				}
			}

		});

		Button prevButton = (Button) findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors next: steps back by one and wraps from 0 to mTotal minus 1, for example
				// 0 to 3 with four wallpapers.
				if (mSelected > 0) {
					onItemSelected(mSelected - 1);
					postItemSelected();
				} else {
					if (mTotal > 1) {
						onItemSelected(mTotal - 1);
						postItemSelected();
					}
				}
			}

		});

		mImageView = (ImageView) findViewById(R.id.iv_wallpaper);
		mHintView = (TextView) findViewById(R.id.tv_hint);

		String theme = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();

		// With no theme package there is nothing to browse, and this warning's OK closes the
		// screen.
		if (TextUtils.isEmpty(theme)) {
			showDialog(DIALOG_NO_THEME_SET);
		} else {
			// Source 3 reads wallpapers from an installed theme package through package lookups,
			// so the work runs on a thread behind a progress dialog.
			if (source == 3) {
				showDialog(DIALOG_LOADING_THEME_WALLPAPER);
				mLoadThread = new Thread(new LoadWallpaperRunnable());
				mLoadThread.start();
			} else {
				File file = new File(getFilesDir(), "theme");
				// list returns null if the folder is missing or unreadable; the check below treats
				// that like an empty result.
				mImageNames = file.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith("wallpaper") && (filename.endsWith(".png") || filename.endsWith(".jpg"));
					}
				});

				if (mImageNames != null && mImageNames.length != 0) {
					mTotal = mImageNames.length;
					onItemSelected(0);
					postItemSelected();
				} else {
					showDialog(DIALOG_FAIL_TO_LOAD_WALLPAPERS);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		try {
			// The loader is interrupted and dropped; its run method checks the mDestroyed flag set
			// above before touching the UI.
			if (mLoadThread != null) {
				mLoadThread.interrupt();
				mLoadThread = null;
			}
		} catch (RuntimeException e) {
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		
		case DIALOG_LOADING_THEME_WALLPAPER:
			// Cancelling this dialog reaches onProgressDialogCancel, which closes the activity.
			dialog = DialogUtil.createIndeterminateProgressDialog(this, id, getString(R.string.hint_loading_theme_wallpapers), true, this);
			break;

		case DIALOG_NO_THEME_SET:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_no_theme_set), this);
			break;
			
		case DIALOG_FAIL_TO_LOAD_WALLPAPERS:
			dialog = DialogUtil.createOKWarningDialog(this, id, getString(R.string.warning_fail_to_load_wallpaper_from_theme), this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen allows one more attempt to set a wallpaper.
		mIsWallpaperSet = false;
	}

	private class LoadWallpaperRunnable implements Runnable {

		@Override
		public void run() {
			String theme = PrefUtil.getThemePackage();

			// Counts wallpapers by probing names until the first missing one, so a gap ends the
			// count. For example, with wallpaper, wallpaper2 and wallpaper4 present, mTotal is 2.
			mTotal = 0;
			mSelected = 0;

			int index = 1;
			int resId = 0;

			try {
				String prefix = "wallpaper%d";

				PackageManager pm = ThemeWallpaperChooser.this.getPackageManager();
				Resources res = pm.getResourcesForApplication(theme);

				do {
					// The first name has no number: index 1 maps to wallpaper, and index 2 to
					// wallpaper2.
					resId = res.getIdentifier(index == 1 ? "wallpaper" : String.format(prefix, index), "drawable", theme);
					if (resId != 0) {
						mTotal++;
					}
					index++;
				} while (resId != 0);

			} catch (Exception e) {
				// Any failure, such as the package not being found, counts as having no
				// wallpapers.
				mTotal = 0;
			}

			if (mTotal == 0) {
				if (mDestroyed == false) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_LOADING_THEME_WALLPAPER);
							showDialog(DIALOG_FAIL_TO_LOAD_WALLPAPERS);
						}
					});
				}
			} else {
				if (mDestroyed == false) {
					// Rebuilds the names from the count using the probe's pattern; for example,
					// mTotal 3 gives wallpaper, wallpaper2 and wallpaper3.
					mImageNames = new String[mTotal];
					mImageNames[0] = "wallpaper";
					for (int i = 2; i <= mTotal; i++) {
						mImageNames[i - 1] = "wallpaper" + i;
					}
					// The first bitmap is decoded here on the load thread; only showing it and
					// dismissing the dialog are posted to the UI thread.
					onItemSelected(0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							postItemSelected();
							removeDialog(DIALOG_LOADING_THEME_WALLPAPER);
						}
					});
				}
			}
		}
	}

	/**
	 * Source 3 loads by drawable name from the theme package; other sources load by file name from
	 * internal storage.
	 */
	private void onItemSelected(int position) {
		Bitmap b;

		if (PrefUtil.getThemeSource() == 3) {
			b = Utilities.loadThemeBitmapFromPackage(this, PrefUtil.getThemePackage(), mImageNames[position]);
		} else {
			b = Utilities.loadThemeBitmapFromInternal(this, mImageNames[position]);
		}

		// If decoding fails, the previous bitmap stays in mBitmap, but mSelected still moves, so
		// the hint and Set follow the new index.
		if (b != null) {
			if (mBitmap != null) {
				// The old bitmap is recycled before it is replaced, to free its memory.
				mBitmap.recycle();
			}
			mBitmap = b;
		}

		mSelected = position;
	}

	private void postItemSelected() {

		ImageView view = mImageView;
		view.setImageBitmap(mBitmap);

		Drawable drawable = view.getDrawable();
		// Filtering smooths the scaled bitmap, and dithering reduces banding when it is drawn.
		drawable.setFilterBitmap(true);
		drawable.setDither(true);

		// The hint is one-based; for example, index 0 of 5 shows 1/5.
		mHintView.setText(String.format("%d/%d", mSelected + 1, mTotal));
	}

	private void selectWallpaper(int position) {
		if (mIsWallpaperSet == false) {
			// Set before the attempt, so repeated taps do nothing. After an IOException it stays
			// true, so Set stays inert until onResume.
			mIsWallpaperSet = true;

			InputStream is = null;
			int source = PrefUtil.getThemeSource();

			try {
				if (source == 3) {
					is = Utilities.loadThemeInputStreamFromPackage(this, PrefUtil.getThemePackage(), mImageNames[position]);
				} else {
					is = Utilities.loadThemeInputStreamFromInternal(this, mImageNames[position]);
				}

				// The Context method that writes the stream as the system wallpaper; the result
				// and finish follow only if it succeeds.
				setWallpaper(is);
				setResult(RESULT_OK);
				finish();
			} catch (IOException e) {
				Log.e("FreshFace", "Failed to set wallpaper: " + e);
			} finally {
				// The stream is closed on every path, and errors from close are ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	@Override
	public void onProgressDialogCancel(int id) {
		// Cancelling the loading dialog abandons the chooser.
		switch (id) {

		case DIALOG_LOADING_THEME_WALLPAPER:
			finish();
			break;

		}
	}

	@Override
	public void onWarningDialogCancel(int id) {
	}

	@Override
	public void onWarningDialogOK(int id) {
		// Both warnings leave nothing to browse, so OK closes the activity.
		switch (id) {
			
		case DIALOG_FAIL_TO_LOAD_WALLPAPERS:
			finish();
			break;
			
		case DIALOG_NO_THEME_SET:
			finish();
			break;

		}
	}
}
