/*
 * Reads this app's own version name from the package manager and turns a lookup failure into an
 * empty result.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * @return the installed version name, or "" when the package cannot be read
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks only for the basic package info, which already includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName()", e);
            return "";
        }
    }
}
