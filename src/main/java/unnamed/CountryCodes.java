/*
 * Finds the user's country for phone-number handling by trying its sources in order and stopping
 * at the first non-empty one.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Country codes are upper-case ISO 3166 codes ("US"), the region form libphonenumber takes.
 */
public class CountryCodes {

    /**
     * The code stored in preferences, else the SIM's country, else the network's; null when none
     * is known.
     */
    public static String getCountryCode(Context context) {
        // A saved code wins over the SIM; for example, a saved "gb" on a US SIM gives "GB".
        String code = PreferencesManager.getInstance(context).getCountryCode();
        if (StringUtils.isEmpty(code)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
                if (StringUtils.isEmpty(code)) {
                    code = tm.getNetworkCountryIso();
                }
            }
        }
        // Locale.US makes the upper-casing the same whatever the device locale, so a telephony
        // code such as "us" becomes "US".
        return StringUtils.isEmpty(code) ? null : code.toUpperCase(Locale.US);
    }

    /**
     * The region phone numbers without a country prefix are read in; same as getCountryCode.
     */
    public static String getDefaultCountryCode(Context context) {
        return getCountryCode(context);
    }
}
