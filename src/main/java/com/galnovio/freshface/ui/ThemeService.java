/*
 * Caches theme assets in static fields that other classes read directly: folder icons, typefaces,
 * a grid selector, the drawer background bitmap and handle drawables for both orientations.
 * requestLoadThemeResources compares the theme package and source from PrefUtil with the last ones
 * loaded. When either differs, it clears the cache, refills it on a new thread, then sends
 * BROADCAST_THEME_RESOURCE_LOADED, and it can block until that thread ends. loadDefaultThemeIcons
 * fills the same fields from this app's own resources. Clients bind through LocalBinder to reach
 * the instance, and onDestroy releases the cache.
 */
package com.galnovio.freshface.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galnovio.freshface.R;
import com.galnovio.freshface.utils.PrefUtil;
import com.galnovio.freshface.utils.Utilities;

public class ThemeService extends Service {

	/**
	 * Action of the broadcast sent once a background reload has finished; receivers can then read
	 * the static fields below.
	 */
	static final String BROADCAST_THEME_RESOURCE_LOADED = "com.galnovio.freshface.broadcast.THEME_RESOURCE_LOADED";

	/**
	 * Static, so these outlive a single service instance. A null value means the asset is not
	 * loaded, and that is what loadThemeIcons tests for.
	 */
	public static Drawable sFolderClose;
	public static Drawable sFolderOpen;
	public static Typeface sDesktopTypeface;
	public static Typeface sDrawerTypeface;
	public static Drawable sGridSelector;
	public static Bitmap sDrawerBg;
	public static Drawable sPortraitHandleBg;
	public static TransitionDrawable sPortraitHandleIcon;
	public static Drawable sLandscapeHandleBg;
	public static TransitionDrawable sLandscapeHandleIcon;

	/**
	 * Last theme package and source loaded. Starting as the empty string and 0 means a stored null
	 * package with source 0 counts as unchanged, so the first request triggers no load.
	 */
	private String mThemePackage = "";
	private int mThemeSource = 0;

	private IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Callers in the same process cast the IBinder returned by onBind to this type and call
	 * getService to reach the running instance.
	 */
	public class LocalBinder extends Binder {
		ThemeService getService() {
			return ThemeService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.d("FreshFace", "Theme service created");
		super.onCreate();

		// PrefUtil must be initialized before requestLoadThemeResources reads the theme package
		// and source from it.
		PrefUtil.init(this);
	}

	@Override
	public void onDestroy() {
		Log.d("FreshFace", "Theme service destoryed");

		// Recycle
		clearCachedThemeIcon();

		super.onDestroy();
	}

	/**
	 * Fills every cached field from this app's resources rather than from a theme, overwriting
	 * earlier values without clearing them first.
	 */
	static void loadDefaultThemeIcons(Context context) {
		Resources res = context.getResources();

		sFolderClose = res.getDrawable(R.drawable.shortcut_folder);
		sFolderOpen = res.getDrawable(R.drawable.shortcut_opened_folder);
		sDesktopTypeface = Typeface.DEFAULT;
		sDrawerTypeface = Typeface.DEFAULT;

		sGridSelector = Utilities.createGridSelector();

		sDrawerBg = BitmapFactory.decodeResource(res, R.drawable.drawer_bg);

		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		// The handle drawables have portrait and landscape variants, so the shared Resources
		// configuration is switched to each orientation in turn. Afterwards the saved orientation
		// is restored, so later lookups see the real one.
		int oldOrientation = config.orientation;

		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		res.updateConfiguration(config, dm);
		sPortraitHandleBg = res.getDrawable(R.drawable.handle);
		sPortraitHandleIcon = (TransitionDrawable) res.getDrawable(R.drawable.handle_icon);

		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		res.updateConfiguration(config, dm);
		sLandscapeHandleBg = res.getDrawable(R.drawable.handle);
		sLandscapeHandleIcon = (TransitionDrawable) res.getDrawable(R.drawable.handle_icon);

		config.orientation = oldOrientation;
		res.updateConfiguration(config, dm);
	}

	private void loadThemeIcons() {
		// Each field is loaded only while it is still null, so values already present are kept.
		// After clearCachedThemeIcon the cleared fields are all refilled from the current theme,
		// passing the matching app resource ids.
		if (sFolderClose == null) {
			sFolderClose = Utilities.loadThemeDrawable(this, "folder", R.drawable.shortcut_folder, true, true);
		}
		if (sFolderOpen == null) {
			sFolderOpen = Utilities.loadThemeDrawable(this, "folder_open", R.drawable.shortcut_opened_folder, true, true);
		}
		if (sDesktopTypeface == null) {
			sDesktopTypeface = Utilities.loadDesktopTypeface(this);
		}
		if (sDrawerTypeface == null) {
			sDrawerTypeface = Utilities.loadDrawerTypeface(this);
		}
		if (sGridSelector == null) {
			sGridSelector = Utilities.createGridSelector();
		}
		if (sPortraitHandleBg == null) {
			// The boolean distinguishes the portrait (true) and landscape (false) variants of the
			// same named theme resource.
			sPortraitHandleBg = Utilities.loadTheme3StateDrawable(this, "tray_handle", true, R.drawable.handle);
		}
		if (sLandscapeHandleBg == null) {
			sLandscapeHandleBg = Utilities.loadTheme3StateDrawable(this, "tray_handle", false, R.drawable.handle);
		}
		if (sPortraitHandleIcon == null) {
			sPortraitHandleIcon = Utilities.loadThemeTransitionDrawable(this, "ic_tray", true, R.drawable.handle_icon);
		}
		if (sLandscapeHandleIcon == null) {
			sLandscapeHandleIcon = Utilities.loadThemeTransitionDrawable(this, "ic_tray", false, R.drawable.handle_icon);
		}
		if (sDrawerBg == null) {
			sDrawerBg = Utilities.loadThemeBitmap(this, "drawer_bg", R.drawable.drawer_bg);
		}
	}

	/**
	 * Detaches each drawable's callback so it no longer refers to a view it was drawn in, recycles
	 * the bitmap, then nulls each field so the next load refills it.
	 */
	private void clearCachedThemeIcon() {
		if (sFolderClose != null) {
			sFolderClose.setCallback(null);
			sFolderClose = null;
		}
		if (sFolderOpen != null) {
			sFolderOpen.setCallback(null);
			sFolderOpen = null;
		}
		if (sGridSelector != null) {
			sGridSelector.setCallback(null);
			sGridSelector = null;
		}
		if (sPortraitHandleBg != null) {
			sPortraitHandleBg.setCallback(null);
			sPortraitHandleBg = null;
		}
		if (sLandscapeHandleBg != null) {
			sLandscapeHandleBg.setCallback(null);
			sLandscapeHandleBg = null;
		}
		if (sPortraitHandleIcon != null) {
			sPortraitHandleIcon.setCallback(null);
			sPortraitHandleIcon = null;
		}
		if (sLandscapeHandleIcon != null) {
			sLandscapeHandleIcon.setCallback(null);
			sLandscapeHandleIcon = null;
		}
		if (sDrawerBg != null) {
			// Recycling frees the pixel memory, so any holder of this Bitmap must not draw it
			// afterwards.
			sDrawerBg.recycle();
			sDrawerBg = null;
		}
	}

	void requestLoadThemeResources(boolean wait) {
		String theme = PrefUtil.getThemePackage();
		int source = PrefUtil.getThemeSource();

		// A missing package is treated as the empty string so the equals check below cannot throw.
		if (theme == null) {
			theme = "";
		}

		// Reloads when either the package or the source differs; for example, a source change from
		// 1 to 3 with the same package still reloads.
		boolean themeChanged = !(mThemePackage.equals(theme) && mThemeSource == source);

		if (themeChanged) {
			Log.d("FreshFace", "theme changed, reload theme resource");

			mThemePackage = theme;
			mThemeSource = source;

			// Theme was changed, need to recycle old instances of theme icons
			clearCachedThemeIcon();

			// Loading runs off the calling thread because reading theme resources can take a
			// while; the broadcast tells listeners when the fields are filled.
			Thread t = new Thread() {
				@Override
				public void run() {
					// We may need a considerable amount of time to reload
					// theme icons.
					loadThemeIcons();

					// When Thread reaches here, that means we have loaded
					// theme icons, so a broadcast will be sent to notify
					// receivers.
					Intent intent = new Intent(ThemeService.BROADCAST_THEME_RESOURCE_LOADED);
					sendBroadcast(intent);
				}
			};

			t.start();

			// In some cases, we have to wait until theme resources are loaded.
			if (wait) {
				try {
					t.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
