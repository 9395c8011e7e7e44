/*
 * Robolectric 4.18.1's wallpaper shadow names this class, which android-all 15 lacks; an empty one
 * lets WallpaperManager load under tests.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
