package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this Android 16 class in its methods, and the SDK 35
 * jar that it runs on lacks it, so WallpaperManager cannot load. An empty class lets it load.
 */
public final class WallpaperDescription {
}
