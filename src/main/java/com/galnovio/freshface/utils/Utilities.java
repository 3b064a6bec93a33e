/*
 * Static helpers for a home-screen app, covering theming, file and stream copying, number and
 * version parsing, path strings, data import and a custom toast. Each theme lookup reads the theme
 * package and source from PrefUtil. It then either resolves a drawable by name in another
 * installed package's resources or reads an image from the "theme" folder under the app's files
 * directory, and falls back to a built-in resource id when neither yields one.
 * copyThemeToInternalStorage fills that folder beforehand from an APK, a zip or the app's assets.
 * The icon and thumbnail helpers share one static Canvas, Paint and two Rects, so concurrent calls
 * would draw into each other's targets. The import methods clear a local table through a helper,
 * read rows from an SQLite file with columns chosen by that file's schema version, and insert them
 * in bulk.
 */
package com.galnovio.freshface.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.freshface.Constants;
import com.galnovio.freshface.R;
import com.galnovio.freshface.ui.AHome;
import com.galnovio.freshface.ui.widgets.analogclock.ACDBUtil;
import com.galnovio.freshface.ui.widgets.digitalclock.DCDBUtil;
import com.galnovio.freshface.ui.widgets.espn.ESPNDBUtil;
import com.galnovio.freshface.ui.widgets.rssreader.RSSReaderDBUtil;
import com.galnovio.freshface.ui.widgets.stock.StockDBUtil;
import com.galnovio.freshface.ui.widgets.weather.WeatherDBUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 封装android操作的一些常用方法
 */
public class Utilities {

	/**
	 * Target icon width; -1 means not read yet. createIconThumbnail and createBitmapThumbnail fill
	 * it and sIconHeight lazily with the same android.R.dimen.app_icon_size value, so thumbnails
	 * are square.
	 */
	private static int sIconWidth = -1;
	private static int sIconHeight = -1;
	/**
	 * Shared paint used only by the sized createBitmapThumbnail, which resets its dither and
	 * filter flags on every call.
	 */
	private static final Paint sPaint = new Paint();
	/**
	 * Destination rectangle for the scaled bitmap in createBitmapThumbnail.
	 */
	private static final Rect sBounds = new Rect();
	/**
	 * Serves two uses. createIconThumbnail saves a drawable's bounds here and restores them after
	 * drawing. createBitmapThumbnail uses it as the source rectangle.
	 */
	private static final Rect sOldBounds = new Rect();
	/**
	 * Single canvas pointed at each new thumbnail through setBitmap before drawing, so no Canvas
	 * is allocated per icon.
	 */
	private static Canvas sCanvas = new Canvas();

	static {
		// The first flag set is cleared and the second is set on every paint drawn through
		// sCanvas. Thumbnails are therefore drawn without dithering and with bitmap filtering,
		// which smooths scaled icons.
		sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
				Paint.FILTER_BITMAP_FLAG));
	}

	/**
	 * Pads but never shrinks. If the bitmap is smaller than the target in either dimension, it is
	 * centered on a canvas of max(target, bitmap) per axis, filled with the window background
	 * colour. Otherwise the same bitmap instance is returned. Example: a 100x50 bitmap with target
	 * 80x80 gives a 100x80 canvas with the image at left 0, top 15.
	 */
	public static Bitmap centerToFit(Bitmap bitmap, int width, int height,
			Context context) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		if (bitmapWidth < width || bitmapHeight < height) {
			int color = context.getResources().getColor(
					R.color.window_background);
			width = bitmapWidth < width ? width : bitmapWidth;
			height = bitmapHeight < height ? height : bitmapHeight;
			// RGB_565 has no alpha channel, so transparent source pixels come out as the
			// background colour.
			Bitmap centeredBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(centeredBitmap);
			canvas.drawColor(color);
			// Float division keeps the half-pixel offset when the size difference is odd, e.g.
			// 81-50 gives 15.5.
			float left = (width - bitmapWidth) / 2.0f;
			float top = (height - bitmapHeight) / 2.0f;
			canvas.drawBitmap(bitmap, left, top, null);
			bitmap = centeredBitmap;
		}
		return bitmap;
	}

	/**
	 * 替换URL中不能在地址中出现的字符
	 */
	public static String escapeSpecialCharForUrlSegments(String src) {
		// Only these four characters are escaped and all others pass through unchanged. The
		// replacement text holds only '%' and hex digits, so a later replace never rewrites an
		// earlier one.
		return src.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D")
				.replace("|", "%7C");
	}

	/**
	 * 获取主题图标的名称
	 */
	public static String getThemeIconName(Intent intent) {
		// With an explicit component, the name is the package and class with dots turned to
		// underscores, joined by '_' and lowercased, e.g. com.example/com.example.Main becomes
		// "com_example_com_example_main". Without a component, only ACTION_VIEW intents with a
		// contacts authority, an http(s) scheme or the playlist type map to fixed names. Any other
		// intent yields null.
		String iconName;
		ComponentName component = intent.getComponent();
		if (component == null) {
			iconName = null;
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				if (uri != null) {
					String authority = uri.getAuthority();
					String scheme = uri.getScheme();
					if ("contacts".equals(authority)) {
						iconName = "com_android_contacts_com_android_contacts_dialtactscontactsentryactivity";
					} else if ("http".equals(scheme) || "https".equals(scheme)) {
						iconName = "com_android_browser_com_android_browser_browseractivity";
					}
				}
				// The type is checked only when the URI gave no name, so a contacts or web URI
				// wins over a playlist type.
				if (iconName == null) {
					String type = intent.getType();
					if (type != null && "vnd.android.cursor.dir/playlist".equals(type)) {
						iconName = "com_android_music_com_android_music_musicbrowseractivity";
					}
				}
			}
		} else {
			iconName = new StringBuilder(component.getPackageName().replace('.',
					'_')).append('_').append(
					component.getClassName().replace('.', '_')).toString()
					.toLowerCase();
		}
		return iconName;
	}

	/**
	 * 加载主题资源
	 * 
	 * @param context
	 * @param fileName
	 *            主题目录下的文件名
	 */
	public static InputStream loadThemeInputStreamFromInternal(
			Context context, String fileName) {
		// Resolves files/theme/<fileName>. The returned stream is open and the caller must close
		// it. The result is null when the file is absent or cannot be opened.
		File dir = context.getFilesDir();
		File file = new File(dir, "theme/" + fileName);

		if (file.exists()) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// Ignore
			}
		}
		return null;
	}

	/**
	 * Decodes a theme image into a FastBitmapDrawable or a plain BitmapDrawable, as chosen by
	 * fast. The stream is closed in every path. Any decode failure, including OutOfMemoryError
	 * since Throwable is caught, yields null.
	 */
	private static Drawable loadThemeDrawableFromInternal(Context context,
			String name, boolean fast) {
		InputStream is = loadThemeInputStreamFromInternal(context, name);
		if (is != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null) {

					return fast ? new FastBitmapDrawable(bitmap)
							: new BitmapDrawable(bitmap);
				}
			} catch (Throwable t) {
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as the drawable variant but returns the raw bitmap. The result is null when the
	 * file is missing or decoding fails, and the stream is always closed.
	 */
	public static Bitmap loadThemeBitmapFromInternal(Context context,
			String name) {
		InputStream is = loadThemeInputStreamFromInternal(context, name);
		if (is != null) {
			try {
				return BitmapFactory.decodeStream(is);
			} catch (Throwable t) {
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param themeContext
	 * @param name
	 *            资源文件名称，不要带后缀
	 */
	public static InputStream loadThemeInputStreamFromPackage(
			Context themeContext, String pkg, String name) {
		// Check the theme package exist?
		try {
			// Reads the other package's resources and looks up name as a drawable. Any failure,
			// such as the package not being installed, returns null. On success the caller owns
			// and must close the raw stream.
			PackageManager pm = themeContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(pkg);
			int resId = res.getIdentifier(name, "drawable", pkg);

			// getIdentifier returns 0 when no such drawable exists.
			return resId != 0 ? res.openRawResource(resId) : null;
		} catch (Exception e) {
			// Ignore.
		}
		return null;
	}

	public static Bitmap loadThemeBitmapFromPackage(Context themeContext,
			String pkg, String name) {
		// Check the theme package exist?
		try {
			// Same resource lookup as the stream variant, but the drawable is decoded into a
			// bitmap instead.
			PackageManager pm = themeContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(pkg);
			int resId = res.getIdentifier(name, "drawable", pkg);

			return resId != 0 ? BitmapFactory.decodeResource(res, resId) : null;
		} catch (Exception e) {
			// Ignore.
		}
		return null;
	}

	private static Bitmap loadThemeBitmapFromPackage(Context themeContext,
			String pkg, String name, boolean portrait) {
		// Check the theme package exist?
		try {
			// Sets the theme package's configuration to the requested orientation before the
			// lookup, so its drawable-port or drawable-land variants are chosen.
			PackageManager pm = themeContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(pkg);
			Configuration config = res.getConfiguration();
			DisplayMetrics metrics = res.getDisplayMetrics();

			config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
					: Configuration.ORIENTATION_LANDSCAPE;
			res.updateConfiguration(config, metrics);

			int resId = res.getIdentifier(name, "drawable", pkg);

			return resId != 0 ? BitmapFactory.decodeResource(res, resId) : null;
		} catch (Exception e) {
			// Ignore.
		}
		return null;
	}

	private static Drawable loadThemeDrawableFromPackage(Context themeContext,
			String pkg, String name) {
		// Check the theme package exist?
		try {
			// getDrawable lets the platform build whatever drawable type the resource defines,
			// such as a bitmap, nine-patch or XML drawable.
			PackageManager pm = themeContext.getPackageManager();
			Resources res = pm.getResourcesForApplication(pkg);
			int resId = res.getIdentifier(name, "drawable", pkg);

			return resId != 0 ? res.getDrawable(resId) : null;
		} catch (Exception e) {
			// Ignore.
		}
		return null;
	}

	/**
	 * The lookup order is the theme first, then sysId. An empty theme package skips straight to
	 * sysId. The private-package source uses the orientation-aware resource lookup. Other sources
	 * read internal files, with landscape names prefixed "land-" to match how the copy methods
	 * store drawable-land entries, e.g. name "dock" in landscape reads "land-dock.png".
	 */
	public static Bitmap loadThemeBitmap(Context context, String name,
			int sysId, boolean portrait) {
		Bitmap bm = null;

		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();

		if (!TextUtils.isEmpty(pkg)) {
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				bm = loadThemeBitmapFromPackage(context, pkg, name, portrait);
			} else {
				String filename = portrait ? name + ".png" : "land-" + name
						+ ".png";
				bm = loadThemeBitmapFromInternal(context, filename);
			}
		}

		// sysId 0 means the caller gave no fallback, so null may be returned. Decode failures here
		// are swallowed the same way.
		if (bm == null && sysId != 0) {
			try {
				bm = BitmapFactory
						.decodeResource(context.getResources(), sysId);
			} catch (Throwable t) {
			}
		}
		return bm;
	}

	/**
	 * Orientation-free variant: the internal file is always name + ".png" and the package lookup
	 * leaves the configuration alone.
	 */
	public static Bitmap loadThemeBitmap(Context context, String name,
			int sysId) {
		Bitmap bm = null;

		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();

		if (!TextUtils.isEmpty(pkg)) {
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				bm = loadThemeBitmapFromPackage(context, pkg, name);
			} else {
				String filename = name + ".png";
				bm = loadThemeBitmapFromInternal(context, filename);
			}
		}

		if (bm == null && sysId != 0) {
			try {
				bm = BitmapFactory
						.decodeResource(context.getResources(), sysId);
			} catch (Throwable t) {
			}
		}
		return bm;
	}

	/**
	 * The icon comes from the first source that yields one: the theme icon named by
	 * getThemeIconName, then the activity's own icon, then the package manager's default activity
	 * icon. The result is always passed through createIconThumbnail, so it comes out at the app
	 * icon size.
	 */
	public static Drawable loadThemeAppIcon(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();

		Drawable d = null;
		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		if (!TextUtils.isEmpty(pkg)) {
			String name = getThemeIconName(intent);
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				d = loadThemeDrawableFromPackage(context, pkg, name);
			} else {
				name = name + ".png";
				d = loadThemeDrawableFromInternal(context, name, true);
			}
		}

		if (d == null) {
			// Flags 0 resolve the activity the intent would launch, without extra match filtering.
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri != null) {
				d = ri.activityInfo.loadIcon(pm);
			}
		}

		if (d == null) {
			d = pm.getDefaultActivityIcon();
		}

		if (d != null) {
			d = createIconThumbnail(d, context);
		}

		return d;
	}

	/**
	 * fast only matters for the internal source, where it picks FastBitmapDrawable. When resize is
	 * true, the chosen drawable, including the sysId fallback, is scaled by createIconThumbnail.
	 */
	public static Drawable loadThemeDrawable(Context context, String name,
			int sysId, boolean resize, boolean fast) {
		Drawable d = null;

		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		if (!TextUtils.isEmpty(pkg)) {
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				d = loadThemeDrawableFromPackage(context, pkg, name);
			} else {
				name = name + ".png";
				d = loadThemeDrawableFromInternal(context, name, fast);
			}
		}

		if (d == null && sysId != 0) {
			d = context.getResources().getDrawable(sysId);
		}

		if (resize) {
			d = createIconThumbnail(d, context);
		}

		return d;
	}

	/**
	 * Internal theme files use the ".9.png" suffix, with the "land-" prefix in landscape. Any
	 * exception during the theme lookup is swallowed, and an opened stream is closed in finally.
	 * The sysId fallback switches the app's own Resources to the requested orientation only long
	 * enough to fetch the drawable.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable loadThemeNinePatch(Context context, String name,
			boolean portrait, int sysId) {
		Drawable d = null;
		InputStream is = null;

		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		if (!TextUtils.isEmpty(pkg)) {
			try {
				if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
					PackageManager pm = context.getPackageManager();
					Resources res = pm.getResourcesForApplication(pkg);
					Configuration config = res.getConfiguration();
					DisplayMetrics metrics = res.getDisplayMetrics();

					config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
							: Configuration.ORIENTATION_LANDSCAPE;
					res.updateConfiguration(config, metrics);

					int resId = res.getIdentifier(name, "drawable", pkg);

					if (resId != 0) {
						d = res.getDrawable(resId);
					}
				} else {
					String filename = portrait ? name + ".9.png" : "land-"
							+ name + ".9.png";
					is = loadThemeInputStreamFromInternal(context, filename);
					if (is != null) {
						d = Drawable.createFromStream(is, name);
					}
				}
			} catch (Exception e) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (d == null && sysId != 0) {
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			Configuration config = res.getConfiguration();
			int oldOrient = config.orientation;

			config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
					: Configuration.ORIENTATION_LANDSCAPE;

			res.updateConfiguration(config, metrics);

			d = res.getDrawable(sysId);

			// The previous orientation is put back so later resource lookups elsewhere in the app
			// are not affected by this call.
			config.orientation = oldOrient;
			res.updateConfiguration(config, metrics);
		}
		return d;
	}

	/**
	 * Orientation-free nine-patch lookup: the internal name is name + ".9.png" and the sysId
	 * fallback does not touch the configuration.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable loadThemeNinePatch(Context context, String name,
			int sysId) {
		Drawable d = null;
		InputStream is = null;

		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		if (!TextUtils.isEmpty(pkg)) {
			try {
				if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
					PackageManager pm = context.getPackageManager();
					Resources res = pm.getResourcesForApplication(pkg);

					int resId = res.getIdentifier(name, "drawable", pkg);

					if (resId != 0) {
						d = res.getDrawable(resId);
					}
				} else {
					String filename = name + ".9.png";
					is = loadThemeInputStreamFromInternal(context, filename);
					if (is != null) {
						d = Drawable.createFromStream(is, name);
					}
				}
			} catch (Exception e) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (d == null && sysId != 0) {
			d = context.getResources().getDrawable(sysId);
		}
		return d;
	}

	/**
	 * The theme must provide both name_expand and name_collapse images, or the whole theme result
	 * is discarded in favour of sysId. The expand image is the first layer and collapse the
	 * second, with cross-fading so both blend during the transition.
	 */
	public static TransitionDrawable loadThemeTransitionDrawable(
			Context context, String name, boolean portrait, int sysId) {
		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		TransitionDrawable td = null;
		if (!TextUtils.isEmpty(pkg)) {
			Bitmap bm1 = null;
			Bitmap bm2 = null;
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				try {
					PackageManager pm = context.getPackageManager();
					Resources res = pm.getResourcesForApplication(pkg);
					Configuration config = res.getConfiguration();
					DisplayMetrics metrics = res.getDisplayMetrics();

					config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
							: Configuration.ORIENTATION_LANDSCAPE;
					res.updateConfiguration(config, metrics);

					String name1 = new StringBuilder(name).append("_expand")
							.toString();
					String name2 = new StringBuilder(name)
							.append("_collapse").toString();
					int resId1 = res.getIdentifier(name1, "drawable", pkg);
					int resId2 = res.getIdentifier(name2, "drawable", pkg);

					if (resId1 != 0 && resId2 != 0) {
						bm1 = BitmapFactory.decodeResource(res, resId1);
						// The second image is decoded only after the first succeeded, so a missing
						// first image costs one decode at most.
						if (bm1 != null) {
							bm2 = BitmapFactory.decodeResource(res, resId2);
						}
					}
				} catch (Exception e) {

				}
			} else {
				String name1 = portrait ? name + "_expand.png" : "land-" + name
						+ "_expand.png";
				bm1 = loadThemeBitmapFromInternal(context, name1);
				if (bm1 != null) {
					String name2 = portrait ? name + "_collapse.png" : "land-"
							+ name + "_collapse.png";
					bm2 = loadThemeBitmapFromInternal(context, name2);
				}
			}
			if (bm1 != null && bm2 != null) {
				td = new TransitionDrawable(new Drawable[] {
						new BitmapDrawable(bm1), new BitmapDrawable(bm2) });
				td.setCrossFadeEnabled(true);
			} else {
				// When only one of the pair loaded, it is recycled at once because it will not be
				// used.
				if (bm1 != null) {
					bm1.recycle();
				}
				if (bm2 != null) {
					bm2.recycle();
				}
			}
		}

		if (td == null && sysId != 0) {
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			Configuration config = res.getConfiguration();
			int oldOrient = config.orientation;
			config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
					: Configuration.ORIENTATION_LANDSCAPE;
			res.updateConfiguration(config, metrics);

			// The cast requires sysId to name a transition drawable. Any other drawable type
			// throws ClassCastException here.
			td = (TransitionDrawable) context.getResources().getDrawable(sysId);
			td.setCrossFadeEnabled(true);

			config.orientation = oldOrient;
			res.updateConfiguration(config, metrics);
		}
		return td;
	}

	/**
	 * Needs name_normal, name_pressed and name_selected images, all three or none. A
	 * StateListDrawable uses the first entry whose states match. A pressed view therefore shows
	 * the pressed image even if focused, and a disabled view matches no entry. The sysId fallback
	 * temporarily switches the app's orientation, like the nine-patch variant.
	 */
	public static Drawable loadTheme3StateDrawable(Context context, String name,
			boolean portrait, int sysId) {
		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		Drawable d = null;
		if (!TextUtils.isEmpty(pkg)) {
			Bitmap bm1 = null;
			Bitmap bm2 = null;
			Bitmap bm3 = null;
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				try {
					PackageManager pm = context.getPackageManager();
					Resources res = pm.getResourcesForApplication(pkg);
					Configuration config = res.getConfiguration();
					DisplayMetrics metrics = res.getDisplayMetrics();

					config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
							: Configuration.ORIENTATION_LANDSCAPE;
					res.updateConfiguration(config, metrics);

					String normalName = new StringBuilder(name)
							.append("_normal").toString();
					String pressName = new StringBuilder(name)
							.append("_pressed").toString();
					String focusName = new StringBuilder(name)
							.append("_selected").toString();
					int resId1 = res.getIdentifier(normalName, "drawable", pkg);
					int resId2 = res.getIdentifier(pressName, "drawable", pkg);
					int resId3 = res.getIdentifier(focusName, "drawable", pkg);

					if (resId1 != 0 && resId2 != 0 && resId3 != 0) {
						// Each decode runs only if the previous one succeeded, so a failed first
						// image stops further work.
						bm1 = BitmapFactory.decodeResource(res, resId1);
						if (bm1 != null) {
							bm2 = BitmapFactory.decodeResource(res, resId2);
							if (bm2 != null) {
								bm3 = BitmapFactory.decodeResource(res, resId3);
							}
						}
					}
				} catch (Exception e) {

				}
			} else {
				// Internal names follow the same "land-" prefix rule, e.g. "btn" in landscape
				// reads "land-btn_normal.png".
				String normalName = portrait ? name + "_normal.png" : "land-"
						+ name + "_normal.png";
				bm1 = loadThemeBitmapFromInternal(context, normalName);
				if (bm1 != null) {
					String pressName = portrait ? name + "_pressed.png"
							: "land-" + name + "_pressed.png";
					bm2 = loadThemeBitmapFromInternal(context, pressName);
					if (bm2 != null) {
						String focusName = portrait ? name + "_selected.png"
								: "land-" + name + "_selected.png";
						bm3 = loadThemeBitmapFromInternal(context, focusName);
					}
				}
			}
			if (bm1 != null && bm2 != null && bm3 != null) {
				Drawable normal = new FastBitmapDrawable(bm1);
				Drawable pressed = new FastBitmapDrawable(bm2);
				Drawable focused = new FastBitmapDrawable(bm3);

				StateListDrawable slist = new StateListDrawable();
				slist.addState(new int[] { android.R.attr.state_pressed },
						pressed);
				slist.addState(new int[] { android.R.attr.state_focused },
						focused);
				slist.addState(new int[] { android.R.attr.state_enabled },
						normal);
				d = slist;
			} else {
				// A partial set is recycled because the state list is built only from all three
				// images.
				if (bm1 != null) {
					bm1.recycle();
				}
				if (bm2 != null) {
					bm2.recycle();
				}
				if (bm3 != null) {
					bm3.recycle();
				}
			}
		}

		if (d == null && sysId != 0) {
			Resources res = context.getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			Configuration config = res.getConfiguration();
			int oldOrient = config.orientation;
			config.orientation = portrait ? Configuration.ORIENTATION_PORTRAIT
					: Configuration.ORIENTATION_LANDSCAPE;
			res.updateConfiguration(config, metrics);

			d = context.getResources().getDrawable(sysId);

			config.orientation = oldOrient;
			res.updateConfiguration(config, metrics);
		}
		return d;
	}

	/**
	 * The suffixes differ from the orientation variant: the third image here is name_focused, not
	 * name_selected. Theme packs must supply the suffix that matches whichever overload is called.
	 */
	public static Drawable loadTheme3StateDrawable(Context context,
			String name, int sysId) {
		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();
		Drawable d = null;
		if (!TextUtils.isEmpty(pkg)) {
			Bitmap bm1 = null;
			Bitmap bm2 = null;
			Bitmap bm3 = null;
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				try {
					PackageManager pm = context.getPackageManager();
					Resources res = pm.getResourcesForApplication(pkg);

					String normalName = new StringBuilder(name)
							.append("_normal").toString();
					String pressName = new StringBuilder(name)
							.append("_pressed").toString();
					String focusName = new StringBuilder(name)
							.append("_focused").toString();
					int resId1 = res.getIdentifier(normalName, "drawable", pkg);
					int resId2 = res.getIdentifier(pressName, "drawable", pkg);
					int resId3 = res.getIdentifier(focusName, "drawable", pkg);

					if (resId1 != 0 && resId2 != 0 && resId3 != 0) {
						bm1 = BitmapFactory.decodeResource(res, resId1);
						if (bm1 != null) {
							bm2 = BitmapFactory.decodeResource(res, resId2);
							if (bm2 != null) {
								bm3 = BitmapFactory.decodeResource(res, resId3);
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				String normalName = name + "_normal.png";
				bm1 = loadThemeBitmapFromInternal(context, normalName);
				if (bm1 != null) {
					String pressName = name + "_pressed.png";
					bm2 = loadThemeBitmapFromInternal(context, pressName);
					if (bm2 != null) {
						String focusName = name + "_focused.png";
						bm3 = loadThemeBitmapFromInternal(context, focusName);
					}
				}
			}
			if (bm1 != null && bm2 != null && bm3 != null) {
				Drawable normal = new FastBitmapDrawable(bm1);
				Drawable pressed = new FastBitmapDrawable(bm2);
				Drawable focused = new FastBitmapDrawable(bm3);

				StateListDrawable slist = new StateListDrawable();
				slist.addState(new int[] { android.R.attr.state_pressed },
						pressed);
				slist.addState(new int[] { android.R.attr.state_focused },
						focused);
				slist.addState(new int[] { android.R.attr.state_enabled },
						normal);
				d = slist;
			} else {
				if (bm1 != null) {
					bm1.recycle();
				}
				if (bm2 != null) {
					bm2.recycle();
				}
				if (bm3 != null) {
					bm3.recycle();
				}
			}
		}

		if (d == null && sysId != 0) {
			d = context.getResources().getDrawable(sysId);
		}
		return d;
	}

	/**
	 * Returns an open stream the caller must close, or null when no theme is set or it has no
	 * wallpaper. There is no built-in fallback. Internal themes are tried as wallpaper.jpg first,
	 * then wallpaper.png.
	 */
	public static InputStream loadThemeWallpaperInputStream(Context context) {
		InputStream is = null;

		String pkg = PrefUtil.getThemePackage();
		if (!TextUtils.isEmpty(pkg)) {
			int source = PrefUtil.getThemeSource();
			if (source == Constants.SOURCE_PRIVATE_PACAKGE) {
				is = loadThemeInputStreamFromPackage(context, pkg, "wallpaper");
			} else {
				is = loadThemeInputStreamFromInternal(context, "wallpaper.jpg");
				if (is == null) {
					is = loadThemeInputStreamFromInternal(context,
							"wallpaper.png");
				}
			}
		}

		return is;
	}

	/**
	 * Loads a font from another package's assets, only when the desktop font source is 0 and both
	 * package and path are set. Any failure, or unmet conditions, gives Typeface.DEFAULT, so the
	 * result is never null.
	 */
	public static Typeface loadDesktopTypeface(Context context) {
		String pkg = PrefUtil.getDesktopIconLabelFontPackage();
		String name = PrefUtil.getDesktopIconLabelFontPath();
		int source = PrefUtil.getDesktopIconLabelFontSource();
		Typeface typeface = null;

		if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(name)
				&& source == 0) {
			try {
				Context fontContext = context.createPackageContext(pkg,
						Context.CONTEXT_IGNORE_SECURITY);
				AssetManager assets = fontContext.getAssets();
				typeface = Typeface.createFromAsset(assets, name);
			} catch (Exception e) {
			}
		}
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * Same as the desktop variant but reads the drawer's font settings.
	 */
	public static Typeface loadDrawerTypeface(Context context) {
		String pkg = PrefUtil.getDrawerIconLabelFontPackage();
		String name = PrefUtil.getDrawerIconLabelFontPath();
		int source = PrefUtil.getDrawerIconLabelFontSource();
		Typeface typeface = null;

		if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(name)
				&& source == 0) {
			try {
				Context fontContext = context.createPackageContext(pkg,
						Context.CONTEXT_IGNORE_SECURITY);
				AssetManager assets = fontContext.getAssets();
				typeface = Typeface.createFromAsset(assets, name);
			} catch (Exception e) {
			}
		}
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}

	/**
	 * 
	 * @param context
	 * @param startAssetPath
	 * @return 0 if success.
	 */
	public static int copyAssetThemeToInternalStorage(Context context,
			String startAssetPath) {
		// Copies <startAssetPath>/res/drawable, then drawable-port, then drawable-land into one
		// flat files/theme folder. Port files reuse the plain names, so one named like a drawable
		// file overwrites it. Land files get the "land-" prefix. Example:
		// "themes/blue/res/drawable/icon.png" becomes theme/icon.png. The method stops at the
		// first file whose copy fails and returns that code.
		AssetManager assets = context.getAssets();
		File dir = new File(context.getFilesDir(), "theme");
		InputStream is = null;
		try {
			String startPath = new StringBuilder(startAssetPath).append(
					"/res/drawable").toString();
			String[] filenames = assets.list(startPath);
			int code;
			if (filenames != null) {
				for (String filename : filenames) {
					try {
						is = assets.open(new StringBuilder(startPath)
								.append('/').append(filename).toString());
						code = copySingleFile(is, new File(dir, filename));
						if (code != Constants.E_OK) {
							// Returning from inside the try still runs the finally block, so the
							// current asset stream is closed.
							return code;
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			}

			startPath = new StringBuilder(startAssetPath).append(
					"/res/drawable-port").toString();
			filenames = assets.list(startPath);

			if (filenames != null) {
				for (String filename : filenames) {
					try {
						is = assets.open(new StringBuilder(startPath)
								.append('/').append(filename).toString());
						code = copySingleFile(is, new File(dir, filename));
						if (code != Constants.E_OK) {
							return code;
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}

				}
			}

			startPath = new StringBuilder(startAssetPath).append(
					"/res/drawable-land").toString();
			filenames = assets.list(startPath);

			if (filenames != null) {
				for (String filename : filenames) {
					try {
						is = assets.open(new StringBuilder(startPath)
								.append('/').append(filename).toString());
						code = copySingleFile(is, new File(dir, "land-"
								+ filename));
						if (code != Constants.E_OK) {
							return code;
						}
					} finally {
						if (is != null) {
							is.close();
						}
					}

				}
			}

			return Constants.E_OK;
		} catch (Exception e) {
			// ignore.
			// most exceptions are IOException.

			// we will think the external storage available size not enough.
			long ets = Utilities.getExternalStorageAvailableSize();
			// Any exception, most often an IOException, is mapped by the free space on external
			// storage. Under 600,000 bytes gives E_NO_SPACE; otherwise E_FILE_CORRUPT.
			return ets < 600 * 1000 ? Constants.E_NO_SPACE : Constants.E_FILE_CORRUPT;
		}
	}

	/**
	 * 
	 * @param is
	 * @param dstFile
	 * @return 0=success. 1=external storage full. 2=failed. 3=can't create new
	 *         folder.
	 */
	private static int copySingleFile(InputStream is, File dstFile) {
		// A null stream counts as a corrupt source. The destination's parent directories are
		// created first. The input stream is left open for the caller to close.
		if (is == null) {
			return Constants.E_FILE_CORRUPT;
		}
		File parent = dstFile.getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs()) {
				return Constants.E_CANNOT_CREATE_DIR;
			}
		}

		OutputStream os = null;
		try {
			// try to copy the file.
			byte buffer[] = new byte[4096];
			int readLen = 0;

			os = new FileOutputStream(dstFile);
			// readLen starts at 0, so the first pass writes nothing and then reads. Each later
			// pass writes the chunk just read, until read returns -1.
			do {
				if (readLen != -1) {
					os.write(buffer, 0, readLen);
				} else {
					break;
				}
				readLen = is.read(buffer);
			} while (true);
			os.flush();

			// till here, we are success.
			return Constants.E_OK;
		} catch (Exception e) {
			// there are some exceptions. maybe is FileNotFoundException or
			// IOException.

			// we will think the external storage available size not enough and
			// the storage is full.
			long ets = Utilities.getExternalStorageAvailableSize();
			// Failures are classified by external free space the same way as in the asset copy.
			return ets < 600 * 1000 ? Constants.E_NO_SPACE : Constants.E_FILE_CORRUPT;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Deletes any existing files/theme folder first, so files from a previous theme never mix with
	 * the new ones. SOURCE_PACKAGE copies from the public APK as a zip. If the APK is only in the
	 * private app folder, the source is switched to loading through package resources. If neither
	 * exists, the theme setting is cleared. Built-in themes use pkg as the asset folder. The
	 * private source needs no copy.
	 */
	public static int copyThemeToInternalStorage(AHome desktop) {
		String pkg = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();

		if (!TextUtils.isEmpty(pkg)) {
			ZipFile zipfile = null;
			try {
				File dstDir = new File(desktop.getFilesDir(), "theme");
				if (dstDir.exists()) {
					deleteFileRecursively(dstDir);
				}

				switch (source) {
				case Constants.SOURCE_PACKAGE: {
					// The APK is opened as an ordinary zip so its res/drawable entries can be
					// copied as files.
					File file = new File("/data/app/" + pkg + ".apk");
					if (file.exists()) {
						zipfile = new ZipFile(file);
						return copyZipThemeToInternalStorage(dstDir, zipfile,
								"res/drawable");
					}
					file = new File("/data/app-private/" + pkg + ".apk");
					if (file.exists()) {
						// the apk can't be read directly, load the theme
						// through the package resources instead.
						PrefUtil.setThemeSource(Constants.SOURCE_PRIVATE_PACAKGE);
					} else {
						// theme is not exist.
						PrefUtil.setTheme(0, "");
					}
					return Constants.E_OK;
				}

				case Constants.SOURCE_ZIP_FILE: {
					Uri uri = Uri.parse(pkg);
					File file = new File(uri.getPath());
					if (!file.exists()) {
						PrefUtil.setTheme(0, "");
						return Constants.E_OK;
					}
					zipfile = new ZipFile(file);
					String path = uri.getQueryParameter("path");
					if (!TextUtils.isEmpty(path)) {
						return copyZipThemeToInternalStorage(dstDir, zipfile,
								new StringBuilder(path).append("/res/drawable")
										.toString());
					}
					return copyZipThemeToInternalStorage(dstDir, zipfile,
							"res/drawable");
				}

				case Constants.SOURCE_BUILTIN:
					return copyAssetThemeToInternalStorage(desktop, pkg);

				case Constants.SOURCE_PRIVATE_PACAKGE:
					return Constants.E_OK;

				default:
					PrefUtil.setTheme(0, "");
					return Constants.E_OK;
				}
			} catch (Throwable t) {
				// we will think the external storage available size not enough.
				long ets = Utilities.getExternalStorageAvailableSize();
				// Any Throwable, including OutOfMemoryError, is classified by external free space.
				// The zip is still closed in finally.
				return ets < 1000 * 600 ? Constants.E_NO_SPACE : Constants.E_FILE_CORRUPT;
			} finally {
				if (zipfile != null) {
					try {
						zipfile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return Constants.E_OK;
	}

	/**
	 * 
	 * @param startDrawablePath
	 *            entry path prefix, should not starts with '/' or ends with '/'
	 * @return 0=success. 1=external storage full. 2=failed. 3=can't create new
	 *         folder.
	 */
	private static int copyZipThemeToInternalStorage(File dstDir,
			ZipFile zipfile, String startDrawablePath) {
		// check exist.
		if (!dstDir.exists()) {
			// The destination folder is created if absent, and a failure there returns
			// E_CANNOT_CREATE_DIR before any entry is read.
			if (!dstDir.mkdirs()) {
				return Constants.E_CANNOT_CREATE_DIR;
			}
		}

		byte buffer[] = new byte[4096];
		// Walks every zip entry. An entry is kept only if it is a file whose name starts with the
		// prefix and whose extension is exactly "png" or "jpg", compared case-sensitively. The
		// prefix is a plain string test, so "res/drawable" also matches drawable-port and
		// drawable-land entries. All kept files are flattened to their last path component, so a
		// later entry with the same name overwrites an earlier one.
		Enumeration em = zipfile.entries();
		while (em.hasMoreElements()) {
			InputStream is = null;
			OutputStream os = null;
			ZipEntry ze = (ZipEntry) em.nextElement();
			try {
				if (ze.isDirectory()) {
					continue;
				}

				String fullpath = ze.getName();
				if (!fullpath.startsWith(startDrawablePath)) {
					continue;
				}
				String filename = lastPathComponent(fullpath);
				String ext = getExtension(filename);
				if (!"png".equals(ext) && !"jpg".equals(ext)) {
					continue;
				}

				is = zipfile.getInputStream(ze);
				// Entries from any drawable-land folder get the "land-" prefix that the landscape
				// loaders look for.
				if (fullpath.indexOf("drawable-land") != -1) {
					filename = "land-" + filename;
				}
				os = new FileOutputStream(new File(dstDir, filename));
				int readLen = 0;
				// The loop writes nothing on its first pass (readLen 0) and then copies chunk by
				// chunk until read returns -1.
				do {
					if (readLen != -1) {
						os.write(buffer, 0, readLen);
					} else {
						break;
					}
					readLen = is.read(buffer);
				} while (true);
				os.flush();
			} catch (IOException e) {
				// ignore.
				// we will think the external storage available size not enough.
				long ets = Utilities.getExternalStorageAvailableSize();
				// One failing entry aborts the whole copy. The finally block still closes both
				// streams for that entry, and files already written stay in place.
				return ets < 1000 * 600 ? Constants.E_NO_SPACE : Constants.E_FILE_CORRUPT;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return Constants.E_OK;
	}

	public static long getExternalStorageAvailableSize() {
		File path = Environment.getExternalStorageDirectory();
		// Free bytes on the external storage volume. The copy methods use it to classify failures.
		return getAvailableSize(path.getPath());
	}

	public static long getAvailableSize(String path) {
		StatFs stat = new StatFs(path);
		// blockSize is held in a long, so the product is computed in 64 bits, e.g. 4096 *
		// 1,000,000 blocks = 4,096,000,000, which exceeds the int range.
		long blockSize = stat.getBlockSize();

		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Fits a drawable into a square of the app icon size S. Icons larger than S in either
	 * dimension are scaled down with their aspect ratio kept and centered in SxS. Icons smaller in
	 * both dimensions are centered unscaled on an SxS bitmap. Other icons are returned without
	 * redrawing. Both redraw paths return a new FastBitmapDrawable.
	 */
	public static Drawable createIconThumbnail(Drawable icon, Context context) {
		if (sIconWidth == -1) {
			final Resources resources = context.getResources();
			sIconWidth = sIconHeight = (int) resources
					.getDimension(android.R.dimen.app_icon_size);
		}

		int width = sIconWidth;
		int height = sIconHeight;

		// The intrinsic sizes are read before the PaintDrawable branch overrides them, so the
		// scaling decision uses the icon's original size.
		final int iconWidth = icon.getIntrinsicWidth();
		final int iconHeight = icon.getIntrinsicHeight();

		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		} else if (icon instanceof FastBitmapDrawable) {
			// A FastBitmapDrawable input is rewrapped as a BitmapDrawable around the same bitmap
			// before any drawing here.
			icon = new BitmapDrawable(((FastBitmapDrawable) icon).getBitmap());
		}

		if (width > 0 && height > 0) {
			if (width < iconWidth || height < iconHeight) {
				// Example with S=48 and a 96x64 icon: ratio 1.5, so height = 48/1.5 = 32, x = 0, y
				// = (48-32)/2 = 8, and the icon is drawn into (0,8,48,40). A square icon takes
				// neither branch and fills the full 48x48.
				final float ratio = (float) iconWidth / iconHeight;

				if (iconWidth > iconHeight) {
					height = (int) (width / ratio);
				} else if (iconHeight > iconWidth) {
					width = (int) (height * ratio);
				}

				// Opaque icons use RGB_565, which saves memory. Any other icon needs ARGB_8888 so
				// transparent pixels and the letterbox margins stay transparent.
				final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565;
				final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				// The icon's own bounds are saved and restored after drawing, so the caller's
				// drawable keeps the bounds it had before.
				sOldBounds.set(icon.getBounds());
				final int x = (sIconWidth - width) / 2;
				final int y = (sIconHeight - height) / 2;
				icon.setBounds(x, y, x + width, y + height);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				icon = new FastBitmapDrawable(thumb);
			} else if (iconWidth < width && iconHeight < height) {
				final Bitmap.Config c = Bitmap.Config.ARGB_8888;
				final Bitmap thumb = Bitmap
						.createBitmap(sIconWidth, sIconHeight, c);
				final Canvas canvas = sCanvas;
				canvas.setBitmap(thumb);
				sOldBounds.set(icon.getBounds());
				final int x = (width - iconWidth) / 2;
				final int y = (height - iconHeight) / 2;
				icon.setBounds(x, y, x + iconWidth, y + iconHeight);
				icon.draw(canvas);
				icon.setBounds(sOldBounds);
				icon = new FastBitmapDrawable(thumb);
			}
		}

		return icon;
	}

	public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
		// Reads the icon size lazily on first use, the same way createIconThumbnail does, then
		// delegates with the square box.
		if (sIconWidth == -1) {
			final Resources resources = context.getResources();
			sIconWidth = sIconHeight = (int) resources
					.getDimension(android.R.dimen.app_icon_size);
		}
		return createBitmapThumbnail(bitmap, sIconWidth, sIconHeight);
	}

	/**
	 * Returns a thumbnail of the bitmap scaled to fit into 107x80.
	 */
	public static Bitmap createWallpaperThumbnail(Bitmap bitmap) {
		return createBitmapThumbnail(bitmap, 107, 80);
	}

	/**
	 * Scales the bitmap down to fit width x height and centers it on a
	 * width x height bitmap.
	 */
	private static Bitmap createBitmapThumbnail(Bitmap bitmap, int width,
			int height) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		final int boxWidth = width;
		final int boxHeight = height;

		// Only shrinks. A bitmap that already fits inside the box is returned as the same
		// instance, not copied. Example: 1024x768 into 107x80 has ratio 1.333, below the box ratio
		// of 1.3375. Width becomes (int)(80*1.333) = 106 and height stays 80, so x = 0, y = 0 and
		// the bitmap is drawn into (0,0,106,80).
		if (width > 0 && height > 0 && (width < bitmapWidth || height < bitmapHeight)) {
			final float ratio = (float) bitmapWidth / bitmapHeight;

			if (ratio > (float) boxWidth / boxHeight) {
				height = (int) (width / ratio);
			} else if (ratio < (float) boxWidth / boxHeight) {
				width = (int) (height * ratio);
			}

			Bitmap.Config config;
			// The source config is kept only when the scaled size equals the box size exactly.
			// Otherwise the thumbnail has uncovered margins, so ARGB_8888 is used to keep them
			// transparent.
			if (width == boxWidth && height == boxHeight) {
				config = bitmap.getConfig();
			} else {
				config = Bitmap.Config.ARGB_8888;
			}
			// getConfig returns null for internal formats outside the public enum, so ARGB_8888 is
			// used instead.
			if (config == null) {
				config = Bitmap.Config.ARGB_8888;
			}
			final Bitmap thumb = Bitmap
					.createBitmap(boxWidth, boxHeight, config);
			final Canvas canvas = sCanvas;
			final Paint paint = sPaint;
			canvas.setBitmap(thumb);
			// Set on every call because sPaint is shared and may have been changed elsewhere.
			paint.setDither(false);
			paint.setFilterBitmap(true);
			final int x = (boxWidth - width) / 2;
			final int y = (boxHeight - height) / 2;
			sBounds.set(x, y, x + width, y + height);
			sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
			canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);

			return thumb;
		} else {
			return bitmap;
		}
	}

	/**
	 * Reads the whole raw resource into memory in 1 KB chunks. Any failure is logged with the
	 * resource id and returns null, and the resource stream is closed in every path.
	 */
	public static byte[] dataOfRawResource(Context context, int resId) {
		InputStream is = null;
		byte result[] = null;
		try {
			is = context.getResources().openRawResource(resId);
			byte buf[] = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int readLen = 0;
			// The first pass writes zero bytes because readLen starts at 0. Each later pass
			// appends the chunk just read.
			while ((readLen != -1)) {
				bos.write(buf, 0, readLen);
				readLen = is.read(buf);
			}
			result = bos.toByteArray();
			bos.flush();
			bos.close();
		} catch (Throwable t) {
			Log.e("FreshFace",
					"Can't read the raw resource: " + resId);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when data is null, when the file exists and override is false, when the old
	 * file cannot be deleted, when the parent folder cannot be made, or when writing fails. An
	 * existing file is deleted before the new contents are written.
	 */
	public static boolean saveFile(byte data[], File file, boolean override) {
		if (data == null) {
			return false;
		}

		if (file.exists() && !override) {
			return false;
		}
		if (file.exists() && !file.delete()) {
			return false;
		}
		File parent = file.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			return false;
		}
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Same checks as the byte-array overload. The input stream is closed in finally, but only once
	 * the copy is attempted: the earlier false returns leave it open for the caller.
	 */
	public static boolean saveFile(InputStream is, File file, boolean override) {
		if (is == null) {
			return false;
		}

		if (file.exists() && !override) {
			return false;
		}
		if (file.exists() && !file.delete()) {
			return false;
		}
		File parent = file.getParentFile();
		if (!parent.exists() && !parent.mkdirs()) {
			return false;
		}
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);
			byte buf[] = new byte[4096];
			int readLen = 0;
			while (readLen != -1) {
				fos.write(buf, 0, readLen);
				readLen = is.read(buf);

			}
			fos.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns null when the file cannot be opened. dataOfInputStream already closes the stream;
	 * the second close in finally has no effect on a closed stream.
	 */
	public static byte[] dataOfFile(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return dataOfInputStream(fis);
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads the stream to its end and always closes it. Any failure, including OutOfMemoryError,
	 * returns null instead of a partial array.
	 */
	public static byte[] dataOfInputStream(InputStream is) {
		byte result[] = null;
		try {
			byte buf[] = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int readLen = 0;
			while ((readLen != -1)) {
				bos.write(buf, 0, readLen);
				readLen = is.read(buf);
			}
			result = bos.toByteArray();
			bos.flush();
			bos.close();
		} catch (Throwable t) {

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;

	}

	/**
	 * A null string gives an empty array. The fallback uses writeUTF, which prefixes a 2-byte
	 * length, so the first two bytes are skipped. That encoding is modified UTF-8, which differs
	 * from standard UTF-8 for NUL and supplementary characters. A string encoding to more than
	 * 65535 bytes makes writeUTF throw, which yields an empty array.
	 */
	public static byte[] getUTF8Bytes(String s) {
		byte buff[];
		if (s == null) {
			buff = new byte[0];
		} else {
			try {
				buff = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ee) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeUTF(s);
					byte[] jdata = bos.toByteArray();
					bos.close();
					dos.close();
					buff = new byte[jdata.length - 2];
					System.arraycopy(jdata, 2, buff, 0, buff.length);
				} catch (IOException ie) {
					buff = new byte[0];
				}
			}
		}
		return buff;
	}

	public static String getUTF8String(byte[] b) {
		// A null array gives the empty string rather than throwing.
		if (b == null) {
			return "";
		} else {
			return getUTF8String(b, 0, b.length);
		}
	}

	/**
	 * off and len must lie inside the array. An out-of-range pair throws
	 * IndexOutOfBoundsException, which is not caught here.
	 */
	public static String getUTF8String(byte[] b, int off, int len) {
		String result = "";
		try {
			result = b == null ? "" : new String(b, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// never.
		}
		return result;
	}

	/**
	 * Returns "" for an empty path or "/". One trailing slash is dropped before taking the text
	 * after the last separator, e.g. "a/b/c.png" gives "c.png" and "a/b/" gives "b".
	 */
	public static String lastPathComponent(String path) {
		String result = "";
		if (path.length() < 1 || "/".equals(path)) {
			return "";
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int i = path.lastIndexOf(File.separatorChar);
		result = i == -1 ? path : path.substring(i + 1);
		return result;
	}

	/**
	 * Creates missing parent folders and the file, then overwrites its contents. The result of
	 * mkdirs is not checked, so a failure there surfaces as an IOException on opening and returns
	 * false.
	 */
	public static boolean saveToFile(File file, byte bytes[]) {
		// mkdir if not exist
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.flush();
		} catch (IOException e) {
			Log.e("FreshFace",
					"Failed to write to file: " + file.getAbsolutePath());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Parses as a long and then narrows to int, so values beyond the int range wrap instead of
	 * failing, e.g. "ffffffff" in radix 16 is 4294967295 and becomes -1. Null or malformed input
	 * returns def. Surrounding whitespace is trimmed.
	 */
	public static int getInt(int radix, String s, int def) {
		int result = def;
		try {
			result = s == null ? def : (int) Long.parseLong(s.trim(), radix);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public static int getInt(int radix, String s) {
		return getInt(radix, s, 0);
	}

	public static int getInt(String s, int def) {
		return getInt(10, s, def);
	}

	/**
	 * Null or malformed input gives 0, so a real 0 cannot be told apart from a parse failure.
	 */
	public static float getFloat(String s) {
		float result = 0;
		try {
			result = s == null ? 0 : Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
		}
		return result;
	}

	public static int getInt(String s) {
		return getInt(10, s);
	}

	/**
	 * Null or malformed input gives 0. The text is trimmed before parsing.
	 */
	public static long getLong(String s) {
		long result = 0;
		try {
			result = s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Compares dot-separated parts numerically at each shared position and returns the first
	 * non-zero difference. Parts that do not parse count as 0. If all shared parts match, the
	 * longer version is greater, e.g. "1.10" vs "1.9" gives 1, and "1.0" vs "1" also gives 1. Only
	 * the sign is meaningful.
	 */
	public static int compareVersion(String v1, String v2) {
		String s1[] = v1.split("\\.");
		String s2[] = v2.split("\\.");
		int il1 = s1.length;
		int il2 = s2.length;
		int ret;
		for (int i = 0; i < il1 && i < il2; i++) {
			ret = getInt(s1[i]) - getInt(s2[i]);
			if (ret != 0) {
				return ret;
			}
		}
		return il1 - il2;
	}

	public static List<ResolveInfo> findTargetsForIntent(Intent intent,
			PackageManager pm) {
		// queryIntentActivities returns matches ordered from best to worst. The loop keeps the
		// leading run sharing the first entry's priority and isDefault flag, drops the rest, and
		// sorts the survivors by display name. Example: priorities [5, 5, 0] keep the first two,
		// sorted by label.
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list != null) {
			int listSize = list.size();
			if (listSize > 1) {
				ResolveInfo resolveInfo = list.get(0);
				for (int i = 1; i < listSize; i++) {
					ResolveInfo tmp = list.get(i);
					if (resolveInfo.priority != tmp.priority
							|| resolveInfo.isDefault != tmp.isDefault) {
						// Removing at the same index repeatedly drops every entry from i to the
						// end.
						while (i < listSize) {
							list.remove(i);
							listSize--;
						}
						break;
					}
				}
				// Keep only the leading group of equal priority, sorted by
				// display name.
				if (list.size() > 1) {
					Collections.sort(list, new ResolveInfo.DisplayNameComparator(
							pm));
				}
			}
		}

		return list;
	}

	/**
	 * An existing destination is renamed to "<name>.bak" first, e.g. "a.txt" becomes "a.txt.bak".
	 * Directories are recreated and copied recursively. On success the backup is deleted. On
	 * failure the partial destination is deleted and the backup renamed back. Returns false
	 * without changes when the destination exists and override is false.
	 */
	public static boolean copyFile(File srcFile, File dstFile, boolean override) {
		if (dstFile.exists() && !override) {
			return false;
		}

		File bkFile = null;
		boolean success = true;
		if (dstFile.exists()) {
			bkFile = new File(dstFile.getParentFile(), dstFile.getName()
					+ ".bak");
			if (!dstFile.renameTo(bkFile)) {
				return false;
			}
		}

		if (srcFile.isFile()) {
			success = internalCopyFile(srcFile, dstFile);
		} else {
			// mkdirs fails if the folder cannot be created, which counts as failure and triggers
			// the restore below.
			if (dstFile.mkdirs()) {
				File files[] = srcFile.listFiles();
				if (files != null) {
					for (File file : files) {
						success = copyFile(file, new File(dstFile, file
								.getName()), override);
						if (!success) {
							break;
						}
					}
				}
			} else {
				success = false;
			}
		}

		if (success) {
			// bkFile is null when nothing was backed up; deleteFileRecursively then just returns
			// false.
			deleteFileRecursively(bkFile);
		} else {
			deleteFileRecursively(dstFile);
			if (bkFile != null) {
				bkFile.renameTo(dstFile);
			}
		}
		return success;
	}

	public static boolean hasExternalStorage() {
		// Only MEDIA_MOUNTED, a read-write mount, counts. A read-only mount returns false.
		final String t = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(t);
	}

	/**
	 * Deletes children before their folder because File.delete removes only empty directories. It
	 * stops at the first failure and leaves the remaining entries in place. A null argument
	 * returns false.
	 */
	public static boolean deleteFileRecursively(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			File[] subFiles = f.listFiles();
			for (File sub : subFiles) {
				if (!deleteFileRecursively(sub)) {
					return false;
				}
			}
			return f.delete();
		}
		return f.delete();
	}

	/**
	 * Creates the destination and its parents if needed, then copies in 65535-byte chunks. Both
	 * streams are closed before the cleanup below, so a partial destination can be deleted when
	 * the copy fails.
	 */
	private static boolean internalCopyFile(File srcFile, File dstFile) {
		boolean ret = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (!dstFile.exists()) {
				dstFile.getParentFile().mkdirs();
				dstFile.createNewFile();
			}
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(dstFile);
			byte buf[] = new byte[65535];
			int readLen = 0;

			while (readLen != -1) {
				fos.write(buf, 0, readLen);
				readLen = fis.read(buf);
			}
			fos.flush();
			ret = true;
		} catch (IOException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
		}

		try {
			if (!ret && dstFile.exists()) {
				dstFile.delete();
			}
		} catch (RuntimeException e) {
		}
		return ret;
	}

	/**
	 * The live table is cleared before the source file is opened. Any later failure, such as an
	 * unreadable file or a failed insert, returns false with the table left empty. The source is
	 * opened read-only.
	 */
	public static boolean importAHomeDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = DBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			int version = sdb.getVersion();

			// For older schema versions, a missing column is replaced by an existing one so the
			// projection keeps 18 columns at fixed indices. Example: version 2 reads displayMode
			// at 16 and container_id again at 17; the duplicate is not stored.
			c = sdb
					.query("items", new String[] { "_id",
							"title", "intent",
							"container_id", "screen",
							"cellX", "cellY",
							"spanX", "spanY",
							"itemType", "subType",
							"iconType", "iconPackage",
							"iconResource", "icon",
							"uri",
							version > 1 ? "displayMode"
									: "screen",
							version > 2 ? "appWidgetId"
									: "container_id" }, null, null,
							null, null, null);

			final int count = c.getCount();
			// One ContentValues slot per row, filled in cursor order before the single bulk
			// insert.
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("title", c.getString(1));
				cv.put("intent", c.getString(2));
				cv.put("container_id", c.getInt(3));
				cv.put("screen", c.getInt(4));
				cv.put("cellX", c.getInt(5));
				cv.put("cellY", c.getInt(6));
				cv.put("spanX", c.getInt(7));
				cv.put("spanY", c.getInt(8));
				cv.put("itemType", c.getInt(9));
				cv.put("subType", c.getInt(10));
				cv.put("iconType", c.getInt(11));
				cv.put("iconPackage", c.getString(12));
				cv.put("iconResource", c.getString(13));
				cv.put("icon", c.getBlob(14));
				cv.put("uri", c.getString(15));

				if (version > 1) {
					cv.put("displayMode", c.getInt(16));
				}
				if (version > 2) {
					cv.put("appWidgetId", c.getInt(17));
				}

				array[i++] = cv;
			}
			success = DBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * Same clear-then-import sequence for widget config rows. A version above 3 adds text_color. A
	 * version above 4 adds autoReload and its interval; older versions read instance_id twice in
	 * those slots, and those values are ignored.
	 */
	public static boolean importWeatherDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = WeatherDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			int version = sdb.getVersion();

			c = sdb
					.query(
							"config",
							new String[] {
									"_id",
									"instance_id",
									"color",
									"unit_system",
									"country_name",
									"city_name",
									"city_zipcode",
									version > 3 ? "text_color"
											: "color",
									version > 4 ? "autoReload"
											: "instance_id",
									version > 4 ? "autoReloadInterval"
											: "instance_id" },
							null, null, null, null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instance_id", c.getInt(1));
				cv.put("color", c.getInt(2));
				cv.put("unit_system", c.getString(3));
				cv.put("country_name", c.getString(4));
				cv.put("city_name", c.getString(5));
				cv.put("city_zipcode", c.getString(6));
				if (version > 3) {
					cv.put("text_color", c.getInt(7));
				}
				if (version > 4) {
					// The integer flag is stored as a boolean, with only 1 counting as true.
					cv.put("autoReload", c.getInt(8) == 1);
					cv.put("autoReloadInterval", c.getInt(9));
				}
				array[i++] = cv;
			}
			success = WeatherDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * Same sequence for clock config rows. text_color, square_style and timeZoneId are read only
	 * when the source version is above 1, 2 and 3 respectively. Otherwise an existing column fills
	 * their index.
	 */
	public static boolean importDigitalClockDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = DCDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			int version = sdb.getVersion();

			c = sdb
					.query(
							"config",
							new String[] {
									"_id",
									"instance_id",
									"_24_hours",
									"color",
									"country_name",
									"city_name",
									version > 1 ? "text_color"
											: "color",
									version > 2 ? "square_style"
											: "_24_hours",
									version > 3 ? "timeZoneId"
											: "country_name" },
							null, null, null, null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instance_id", c.getInt(1));
				cv.put("_24_hours", c.getInt(2));
				cv.put("color", c.getInt(3));
				cv.put("country_name", c.getString(4));
				cv.put("city_name", c.getString(5));
				if (version > 1) {
					cv.put("text_color", c.getInt(6));
				}
				if (version > 2) {
					cv.put("square_style", c.getInt(7));
				}
				if (version > 3) {
					cv.put("timeZoneId", c.getString(8));
				}
				array[i++] = cv;
			}
			success = DCDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * Same sequence. timeZoneId appears only for versions above 1; older files read country_name
	 * again at index 6.
	 */
	public static boolean importAnalogClockDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = ACDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			int version = sdb.getVersion();
			c = sdb
					.query(
							"config",
							new String[] {
									"_id",
									"instance_id",
									"country_name",
									"city_name",
									"show_date_label",
									"show_time_zone_label",
									version > 1 ? "timeZoneId"
											: "country_name" },
							null, null, null, null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instance_id", c.getInt(1));
				cv.put("country_name", c.getString(2));
				cv.put("city_name", c.getString(3));
				// Stored as booleans, where only 1 means true.
				cv.put("show_date_label", c.getInt(4) == 1);
				cv.put("show_time_zone_label", c.getInt(5) == 1);
				if (version > 1) {
					cv.put("timeZoneId", c.getString(6));
				}
				array[i++] = cv;
			}
			success = ACDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * No version check here: the source table must have all nine columns, or the query throws and
	 * false is returned after the live table was cleared.
	 */
	public static boolean importStockDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = StockDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			c = sdb.query("config", new String[] { "_id",
					"instanceId", "textColor",
					"symbols", "showChangePercent",
					"showStockName", "autoReload",
					"autoReloadInterval", "height", },
					null, null, null, null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instanceId", c.getInt(1));
				cv.put("textColor", c.getInt(2));
				cv.put("symbols", c.getString(3));
				cv.put("showChangePercent", c.getInt(4) == 1);
				cv.put("showStockName", c.getInt(5) == 1);
				cv.put("autoReload", c.getInt(6) == 1);
				cv.put("autoReloadInterval", c.getInt(7));
				cv.put("height", c.getInt(8));
				array[i++] = cv;
			}
			success = StockDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * Same sequence. Versions above 1 add lastUpdateTime, autoReload and autoReloadInterval; older
	 * files reread instanceId in those three slots.
	 */
	public static boolean importESPNDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = ESPNDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			int version = sdb.getVersion();
			c = sdb.query("config", new String[] { "_id",
					"instanceId", "league",
					"currentPanel", "bgcolor",
					"textColor", "height",
					version > 1 ? "lastUpdateTime"
							: "instanceId",
					version > 1 ? "autoReload"
							: "instanceId",
					version > 1 ? "autoReloadInterval"
							: "instanceId", }, null, null, null,
					null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instanceId", c.getInt(1));
				cv.put("league", c.getString(2));
				cv.put("currentPanel", c.getInt(3));
				cv.put("bgcolor", c.getInt(4));
				cv.put("textColor", c.getInt(5));
				cv.put("height", c.getInt(6));
				if (version > 1) {
					// lastUpdateTime is read as a long so millisecond timestamps keep their full
					// range.
					cv.put("lastUpdateTime", c.getLong(7));
					cv.put("autoReload", c.getInt(8) == 1);
					cv.put("autoReloadInterval", c.getInt(9));
				}
				array[i++] = cv;
			}
			success = ESPNDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	/**
	 * No version check: all nine columns must exist in the source table, including lastUpdateTime
	 * read as a long.
	 */
	public static boolean importRSSReaderDatabase(Context context, File db) {
		SQLiteDatabase sdb = null;
		Cursor c = null;
		try {
			if (!db.exists()) {
				return false;
			}

			boolean success = RSSReaderDBUtil.deleteAll(context);
			if (!success) {
				return false;
			}

			sdb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);

			c = sdb.query("config", new String[] { "_id",
					"instanceId", "bgcolor",
					"textColor", "autoReload",
					"autoReloadInterval", "height",
					"lastUpdateTime", "feedIds" }, null,
					null, null, null, null);

			final int count = c.getCount();
			ContentValues[] array = new ContentValues[count];
			int i = 0;
			for (boolean cont = c.moveToFirst(); cont; cont = c.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("_id", c.getInt(0));
				cv.put("instanceId", c.getInt(1));
				cv.put("bgcolor", c.getInt(2));
				cv.put("textColor", c.getInt(3));
				cv.put("autoReload", c.getInt(4) == 1);
				cv.put("autoReloadInterval", c.getInt(5));
				cv.put("height", c.getInt(6));
				cv.put("lastUpdateTime", c.getLong(7));
				cv.put("feedIds", c.getString(8));
				array[i++] = cv;
			}
			success = RSSReaderDBUtil.insertAll(context, array);
			return success;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}

			if (sdb != null) {
				sdb.close();
			}
		}
	}

	public static final String getExtension(File f) {
		String ext = "";
		try {
			// Uses the canonical path, so a linked file reports its target's extension. An
			// IOException returns "".
			ext = getExtension(f.getCanonicalPath());
		} catch (IOException e) {
		}
		return ext;
	}

	/**
	 * Takes the text after the last dot of the last path segment, with case kept, e.g. "photo.JPG"
	 * gives "JPG". "dir.v2/file" gives "", because the search starts at the last separator. A
	 * slash-free name beginning with a dot, such as ".nomedia", gives "".
	 */
	public static final String getExtension(String path) {
		int offset = path.lastIndexOf(File.separatorChar);
		if (offset == -1) {
			offset = 0;
		}
		int dotPos = path.substring(offset).lastIndexOf('.');
		if (dotPos == -1 || dotPos == 0) {
			return "";
		} else {
			return path.substring(offset + dotPos + 1);
		}
	}

	public static String getSizeString(long size) {
		// Uses binary units with up to two decimals, e.g. 1023 gives "1023B", 1536 gives "1.5KB"
		// and 1048576 gives "1MB". DecimalFormat takes the default locale's symbols, so the
		// decimal separator may be a comma.
		return size < 1024 ? size + "B"
				: (size < 1024 * 1024 ? new DecimalFormat("###0.##").format(size
								/ 1024.0F) + "KB"
						: (size < 1024 * 1024 * 1024 ? new DecimalFormat("###0.##")
										.format(size / (1024.0F * 1024)) + "MB"
								: new DecimalFormat("#######0.##")
										.format(size / (1024.0F * 1024 * 1024)) + "GB"));
	}

	/**
	 * Shifts the HSV brightness by 0.2: up when it is at most 0.8, otherwise down. Alpha is kept.
	 * The hsv array is caller-provided scratch of length at least 3 and holds the result
	 * afterwards. Example: brightness 0.5 becomes 0.7, and 0.9 becomes 0.7.
	 */
	public static int getPressColor(final int color, final float[] hsv) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		Color.RGBToHSV(r, g, b, hsv);
		hsv[2] = hsv[2] <= 0.8 ? (float) Math.min(1.0, hsv[2] + 0.2) : (float) Math
				.max(0.0, hsv[2] - 0.2);
		return Color.HSVToColor(a, hsv);
	}

	/**
	 * Builds a selector from the drawer focus colour. Each state is a vertical gradient in a
	 * rounded rectangle, with the brighter shade always on top. Dark colours, with brightness at
	 * most 0.5, are spread into two shades and then lightened further when pressed. Light colours
	 * are darkened when pressed.
	 */
	public static Drawable createGridSelector() {
		float hsv1[] = new float[3];
		float hsv2[] = new float[3];
		int color = PrefUtil.getDrawerIconFocusColor();
		StateListDrawable slist = new StateListDrawable();

		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		Color.RGBToHSV(red, green, blue, hsv1);
		Color.RGBToHSV(red, green, blue, hsv2);

		// Example with brightness 0.4: the normal state runs from 0.7 at the top to 0.2 at the
		// bottom. With brightness 0.8, hsv1 becomes 0.5 and hsv2 becomes 1.0 after the cap, so the
		// normal state runs from 1.0 down to 0.5.
		boolean lighter = hsv1[2] <= 0.5;
		hsv1[2] = lighter ? (float) Math.min(1.0, hsv1[2] + 0.3) : (float) Math
				.max(0.0, hsv1[2] - 0.3);
		hsv2[2] = lighter ? (float) Math.max(0.0, hsv2[2] - 0.2) : (float) Math
				.min(1.0, hsv2[2] + 0.2);

		final int color1 = Color
				.HSVToColor(alpha, lighter ? hsv1 : hsv2);
		final int color2 = Color
				.HSVToColor(alpha, lighter ? hsv2 : hsv1);
		// Eight radii are x,y pairs for the four corners, giving every corner a 4-pixel rounding.
		float[] r = new float[] { 4, 4, 4, 4, 4, 4, 4, 4 };
		RoundRectShape rect = new RoundRectShape(r, null, null);

		ShapeDrawable normal = new ShapeDrawable(rect);
		// The factory rebuilds the gradient at each size, so it always spans the drawable's full
		// height from top to bottom.
		normal.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { color1,
						color2 }, null, Shader.TileMode.MIRROR);
			}
		});

		// Continuing the examples: brightness 0.4 gives a pressed gradient from 0.9 to 0.4.
		// Brightness 0.8 gives hsv1 0.3 and hsv2 0.8, a pressed gradient from 0.8 down to 0.3.
		if (lighter) {
			hsv1[2] += 0.2;
			hsv2[2] = (float) Math.min(1.0, hsv2[2] + 0.2);
		} else {
			hsv1[2] -= 0.2;
			hsv2[2] = (float) Math.max(0.0, hsv2[2] - 0.2);
		}

		final int color3 = Color
				.HSVToColor(alpha, lighter ? hsv1 : hsv2);
		final int color4 = Color
				.HSVToColor(alpha, lighter ? hsv2 : hsv1);
		float[] pf = new float[8];
		pf[0] = 4;
		pf[1] = 4;
		pf[2] = 4;
		pf[3] = 4;
		pf[4] = 4;
		pf[5] = 4;
		pf[6] = 4;
		pf[7] = 4;
		RoundRectShape prect = new RoundRectShape(pf, null, null);

		ShapeDrawable pressed = new ShapeDrawable(prect);
		pressed.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, new int[] { color3,
						color4 }, null, Shader.TileMode.MIRROR);
			}
		});

		// Pressed is listed first so it wins over the window-focused state. In an unfocused window
		// with nothing pressed, neither entry matches.
		slist.addState(new int[] { android.R.attr.state_pressed }, pressed);
		slist.addState(new int[] { android.R.attr.state_window_focused }, normal);

		return slist;
	}

	/**
	 * 判断给定的文件是否是一个链接
	 */
	public static boolean isLink(File file) {
		// Compares the absolute and canonical paths, so any path whose canonical form differs,
		// such as one reached through a linked folder, counts. An IOException is logged and
		// returns false.
		try {
			return !file.getAbsolutePath().equals(file.getCanonicalPath());
		} catch (IOException e) {
			Log.e("FreshFace",
					e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * 判断给定的两个文件是否表示固定路径的同一个文件
	 */
	public static boolean isSameFile(File file1, File file2) {
		if (file1 == null || file2 == null) {
			return false;
		}

		// Both files are canonicalised before File.equals. If canonicalisation throws, the
		// comparison uses whatever form each file has reached by then.
		try {
			file1 = file1.getCanonicalFile();
			file2 = file2.getCanonicalFile();
		} catch (IOException e) {
		}

		return file1.equals(file2);
	}

	public static String getFilename(File file, boolean linkedFile) {
		if (!linkedFile) {// 不解析链接时直接返回文件名
			return file.getName();
		}

		try {
			// Returns the last component of the resolved target's path. A one-character canonical
			// path such as "/" is returned whole. An IOException is logged and falls back to the
			// plain name.
			String path = file.getCanonicalPath();

			int i = path.lastIndexOf(File.separatorChar);
			return i == -1 || path.length() <= 1 ? path : path
					.substring(i + 1);
		} catch (IOException e) {
			Log.e("FreshFace",
					e.getLocalizedMessage());
		}

		return file.getName();
	}

	/**
	 * Returns the path components of the file below root, last component
	 * first, followed by the given root string.
	 */
	public static List<CharSequence> getPathComponents(File path, File root, String rootLabel) {
		String filepath = path.getAbsolutePath();
		String rootpath = root.getAbsolutePath();
		// Only a path that starts with the root string is shortened. Any other path contributes
		// all of its absolute components.
		if (filepath.startsWith(rootpath)) {
			filepath = filepath.substring(rootpath.length());
		}

		// Components are returned deepest first, then the root label. Root /sdcard and path
		// /sdcard/a/b give ["b", "a", rootLabel].
		String[] parts = filepath.split("/");
		List<CharSequence> ret = new ArrayList<CharSequence>();

		for (int i = parts.length - 1; i >= 0; --i) {
			if (!TextUtils.isEmpty(parts[i])) {
				ret.add(parts[i]);
			}
		}
		ret.add(rootLabel);
		return ret;
	}

	public static String getRelativePath(Context context, String homePath,
			File path) {
		String absPath = path.getAbsolutePath();
		String relPath = absPath;

		// With home "/sdcard", "/sdcard/x" gives "/x" and "/sdcard" itself gives "/". A path
		// outside home is kept whole.
		if (absPath.startsWith(homePath)) {
			relPath = absPath.substring(homePath.length());
		}

		if (relPath.length() == 0) {
			relPath = "/";
		}

		// A home path ending in a slash leaves no leading slash, e.g. home "/sdcard/" with
		// "/sdcard/x" gives "x", which becomes "/x" here.
		if (!relPath.startsWith("/")) {
			relPath = "/" + relPath;
		}

		return relPath;
	}

	public static String pathByRemoveExtension(String path) {
		// Cuts at the last dot anywhere in the string, e.g. "dir/file.png" gives "dir/file". A
		// leading dot alone, as in ".nomedia", leaves the string unchanged.
		int i = path.lastIndexOf('.');
		if (i == -1) {
			return path;
		} else if (i == 0) {
			return path;
		} else {
			return path.substring(0, i);
		}
	}

	public static String appendPathComponent(String parent, String name) {
		StringBuilder buf = new StringBuilder(parent);

		// A separator is inserted only when neither side provides one, e.g. "a" + "b" gives "a/b".
		// When both do, both are kept: "a/" + "/b" gives "a//b".
		boolean parentEndsWithSlash = parent.endsWith("/");
		boolean nameStartWithSlash = name.startsWith("/");

		if (!parentEndsWithSlash && !nameStartWithSlash) {
			buf.append(File.separatorChar);
		}

		buf.append(name);
		return buf.toString();
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		// Builds a toast with the app's own layout, putting the text into tv_hint. The toast is
		// returned without being shown, so the caller must call show().
		Toast result = new Toast(context);

		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflate.inflate(R.layout.transient_notification, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_hint);
		tv.setText(text);

		result.setView(v);
		result.setDuration(duration);

		return result;
	}

	public static void saveWallpaper(Context context, File wallpaper) {
		// 获取并保存当前壁纸
		try {
			// Only bitmap wallpapers are saved. peekWallpaper can return null, which fails the
			// instanceof test, so nothing is written. The buffer is presized to 4 bytes per pixel.
			// PNG is lossless, so the quality value 100 has no effect. The file is overwritten and
			// saveFile's result is not checked.
			Drawable wallpaperDrawable = context.peekWallpaper();
			if (wallpaperDrawable instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) wallpaperDrawable).getBitmap();
				int size = b.getWidth() * b.getHeight() * 4;
				ByteArrayOutputStream out = new ByteArrayOutputStream(size);

				b.compress(Bitmap.CompressFormat.PNG, 100, out);

				out.flush();
				out.close();

				saveFile(out.toByteArray(), wallpaper, true);
			}
		} catch (Throwable ex) {
			Log.w("FreshFace",
					"Could not write photo");
		}
	}

	/**
	 * 判断是否是竖屏
	 */
	public static boolean isPortrait(Context context) {
		// FIXME, there are more better solutions to get the message:
		// context.getResources().getConfiguration().orientation.
		// the orientation attribute indicates whether the screen is vertical or
		// horizontal.
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getOrientation reports the display rotation. Only 0, the natural unrotated orientation,
		// returns true, so a 180-degree rotation returns false.
		int or = display.getOrientation();

		return or == 0;
	}

	/**
	 * 获取应用程序更新文件存储路径 需要sd卡支持
	 */
	public static File getFreshFaceUpdateFileLocalPath() {
		// Builds the fixed update path on external storage without checking that storage is
		// mounted or creating any folder.
		File extStrorageFile = Environment.getExternalStorageDirectory();
		File updateFile = new File(extStrorageFile,
				"FreshFace/Update/FreshFace.apk");
		return updateFile;
	}
}
