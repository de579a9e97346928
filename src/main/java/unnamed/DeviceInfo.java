/*
 * Static readers of device facts: whether the SIM is ready, the owner's profile name, the model,
 * the OS version and the phone type. Each method looks up its system service or provider on every
 * call and keeps no state. The telephony lookups fall back to a "no" answer when the service is
 * missing.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * @return true only when a SIM is inserted and ready, since the phone number is verified by SMS
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any other state, such as absent, PIN-locked or unknown, counts as no SIM.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The name on the owner's profile card, or null when there is none or it cannot be read.
     */
    public static String getOwnerName(Context context) {
        Cursor cursor = null;
        try {
            // Only the display-name column of the profile is requested, and only the first row is
            // read.
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Without contacts permission the profile cannot be read; the user types the name.
            Log.w(TAG, "getOwnerName() failed reading profile", e);
        } finally {
            // Closed in finally, so the cursor is released after the early return and after an
            // exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getOsVersion() {
        // This is the numeric API level; getOsVersionName gives the release string instead.
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return one of the TelephonyManager.PHONE_TYPE_* values
     */
    public static int getPhoneType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
    }
}
