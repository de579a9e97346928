/*
 * Sets the device wallpaper from a bitmap through WallpaperManager and turns its checked
 * IOException into a boolean result.
 */
package unnamed;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

public class WallpaperApplier {

    private static final String TAG = WallpaperApplier.class.getSimpleName();

    /**
     * Sets bitmap as the device wallpaper.
     *
     * @return true on success, false when the wallpaper service refused it
     */
    public static boolean apply(Context context, Bitmap bitmap) {
        try {
            // Only IOException is caught here; any other exception goes to the caller.
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "apply() failed setting wallpaper", e);
            return false;
        }
    }
}
