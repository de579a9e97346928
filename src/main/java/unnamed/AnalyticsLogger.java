/*
 * Two-method contract through which AnalyticsHelper sends events, with or without string
 * parameters, to one analytics backend.
 */
package unnamed;

import java.util.Map;

public interface AnalyticsLogger {
    void logEvent(String eventName);

    void logEventWithParams(String eventName, Map<String, String> params);
}
