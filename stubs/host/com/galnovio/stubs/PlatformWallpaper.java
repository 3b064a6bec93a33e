/*
 * Stand-in for the part of the platform's wallpaper service that gives the current wallpaper back to an app
 * (Context.peekWallpaper, i.e. WallpaperManager.peekDrawable): Robolectric keeps the wallpaper an app sets but
 * hands none back. Registered for the tests and the start in src/test/resources/robolectric.properties.
 */
package com.galnovio.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class PlatformWallpaper extends ShadowWallpaperManager {

    @Implementation
    protected Drawable peekDrawable() {
        return peekDrawable(WallpaperManager.FLAG_SYSTEM);
    }

    /** The wallpaper set last, or null when none was. */
    @Implementation
    protected Drawable peekDrawable(int which) {
        Bitmap bitmap = getBitmap(which);
        return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
