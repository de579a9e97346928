package android.app.wallpaper;

/**
 * Stands in for the Android 16 (API 36) class of this name, absent from the API 35 android-all
 * these tests run on. Robolectric 4.18.1's ShadowWallpaperManager names it in method signatures,
 * so WallpaperManager cannot even be initialised on API 35 without it; nothing here calls it.
 */
public final class WallpaperDescription {
}
