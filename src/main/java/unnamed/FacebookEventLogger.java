/*
 * Adapter that sends analytics events to the Facebook SDK's AppEventsLogger, created once per
 * instance from the given context.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.Map;

public class FacebookEventLogger implements AnalyticsLogger {
    private AppEventsLogger logger;

    public FacebookEventLogger(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void logEvent(String eventName) {
        logger.logEvent(eventName);
    }

    @Override
    public void logEventWithParams(String eventName, Map<String, String> params) {
        // AppEventsLogger takes parameters as a Bundle, so each map entry is copied into one as a
        // string. An empty map gives an empty Bundle.
        Bundle parameters = new Bundle();
        for (String key : params.keySet()) {
            parameters.putString(key, params.get(key));
        }
        logger.logEvent(eventName, parameters);
    }

    @Override
    public String toString() {
        // Short label shown in AnalyticsHelper's debug log lines.
        return "FacebookEventLogger";
    }
}
