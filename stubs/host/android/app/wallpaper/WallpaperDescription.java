/*
 * Stand-in for a platform class that Robolectric 4.18.1's ShadowWallpaperManager names in its method signatures
 * but that android-all 35 doesn't hold (it came with API 36): without it WallpaperManager can't be initialised
 * under SDK 35, so no wallpaper can be read or set. Only its name is needed; no SDK 35 path uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
