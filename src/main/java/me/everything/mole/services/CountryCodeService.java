/*
 * Chooses between a stored code and the device's country, stores the device's code when it is
 * used, and tells listeners on the store which source applied or that there is none. Listeners
 * must handle both CountryCodeEvent and EmptyEvent. The event carries the source but not the code,
 * which is in preferences by the time the event is posted.
 */
package me.everything.mole.services;

import android.content.Context;
import android.util.Log;

import me.everything.mole.application.MoleApplication;

import unnamed.CountryCodeEvent;
import unnamed.CountryCodes;
import unnamed.EmptyEvent;
import unnamed.PreferencesManager;
import unnamed.StringUtils;

/**
 * Finds the country code that contact numbers are read with and reports it on the store. Both
 * lookups are local and quick, so the work runs in the call itself and no service is started.
 */
public class CountryCodeService {

    private static final String TAG = CountryCodeService.class.getSimpleName();

    /**
     * Where the code came from. No server answers EVME_API or IP_API here; they stay for the
     * entry screen's switch.
     */
    public enum FetchSource {
        EVME_API, IP_API, DEVICE, PREFS
    }

    /**
     * Posts a CountryCodeEvent (PREFS for a stored code, DEVICE for the SIM or network country,
     * which is then stored), or an EmptyEvent when neither knows a country.
     */
    public static void requestCountryCode(Context context) {
        Log.d(TAG, "requestCountryCode()");
        MoleApplication app = MoleApplication.getInstance();
        PreferencesManager manager = app.getManager();

        // A stored code always wins, so a later change of SIM or network has no effect while a
        // code is stored.
        if (!StringUtils.isEmpty(manager.getCountryCode())) {
            app.getStore().post(new CountryCodeEvent(context, FetchSource.PREFS, true));
            return;
        }

        // Nothing is stored, so this is the device's country.
        String countryCode = CountryCodes.getCountryCode(context);
        if (StringUtils.isEmpty(countryCode)) {
            Log.e(TAG, "no country code from the SIM or the network");
            app.getStore().post(new EmptyEvent(context));
            return;
        }

        // Stored before the post, so a listener that reads preferences when the event arrives
        // finds the code.
        manager.setCountryCode(countryCode);
        app.getStore().post(new CountryCodeEvent(context, FetchSource.DEVICE, true));
    }
}
