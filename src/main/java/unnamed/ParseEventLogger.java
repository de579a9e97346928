/*
 * Adapter that forwards analytics events to Parse. Parse's trackEventInBackground sends them
 * without blocking the caller, and the parameter map is passed through unchanged.
 */
package unnamed;

import com.parse.ParseAnalytics;

import java.util.Map;

public class ParseEventLogger implements AnalyticsLogger {
    @Override
    public void logEvent(String eventName) {
        ParseAnalytics.trackEventInBackground(eventName);
    }

    @Override
    public void logEventWithParams(String eventName, Map<String, String> params) {
        ParseAnalytics.trackEventInBackground(eventName, params);
    }

    @Override
    public String toString() {
        return "ParseLogger";
    }
}
