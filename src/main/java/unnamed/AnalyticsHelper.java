/*
 * Turns named app actions into analytics events and sends each one to every registered
 * AnalyticsLogger. Each public track method builds a map of string parameters, or none, and hands
 * it to sendEvent. sendEvent calls logEventWithParams or logEvent on each logger, in the order
 * given to setLoggers. The single shared instance holds the logger list, and sendEvent iterates
 * that list directly, so setLoggers must run before the first track call.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.everything.mole.enums.Gender;
import me.everything.mole.ui.component.CameraSurface;

public class AnalyticsHelper {

    /**
     * Creates the shared instance lazily with double-checked locking. The outer null test skips
     * the lock once the instance exists, and the inner test stops two threads that both saw null
     * from each creating an instance.
     */
    public static AnalyticsHelper getInstance() {
        if (instance == null) {
            synchronized (AnalyticsHelper.class) {
                if (instance == null) {
                    instance = new AnalyticsHelper();
                }
            }
        }
        return instance;
    }

    private static AnalyticsHelper instance;
    /**
     * Null until setLoggers runs, and sendEvent reads it without a null check.
     */
    private List<AnalyticsLogger> loggers;

    private AnalyticsHelper() {
        // body not required
    }

    /**
     * Replaces any earlier list rather than adding to it. Called with no arguments, it leaves an
     * empty list, so later events reach no logger and produce no log line.
     */
    public void setLoggers(AnalyticsLogger... loggers) {
        this.loggers = new ArrayList<>();
        for (int i = 0; i < loggers.length; i++) {
            this.loggers.add(loggers[i]);
        }
    }

    /**
     * @param success (true/false)
     */
    public void trackPhoneVerified(final boolean success) {
        // Booleans are sent as the strings true or false, e.g. success=false.
        Map<String, String> values = new HashMap<>(1);
        values.put("success", Boolean.toString(success));
        sendEvent("VerifyPhoneNumber", values);
    }

    public void trackGenderSelected(final Gender gender) {
        Map<String, String> values = new HashMap<>(1);
        // The gender is sent as its numeric key in decimal, not as its name.
        values.put("gender", Integer.toString(gender.getKey()));
        sendEvent("GenderSelected", values);
    }

    public void trackNameFilled() {
        sendSimpleEvent("NameFilled");
    }

    /**
     * @param success (true/false)
     * @param newUser (true/false)
     */
    public void trackRegistrationDone(final boolean success, boolean newUser, String gender) {
        Map<String, String> values = new HashMap<>(2);
        values.put("success", Boolean.toString(success));
        values.put("new_user", Boolean.toString(newUser));
        // The gender entry is added only for a non-empty string, so a null or empty gender yields
        // a map with just success and new_user.
        if (!StringUtils.isEmpty(gender)) {
            values.put("gender", gender);
        }
        sendEvent("RegistrationDone", values);
    }

    public void trackUnregister() {
        sendSimpleEvent("unregister");
    }

    public void trackCaptureImage(final CameraSurface.WhichCamera which) {
        Map<String, String> values = new HashMap<>(1);
        // The camera value is whatever WhichCamera's toString returns.
        values.put("camera", which.toString());
        sendEvent("CaptureImage", values);
    }

    public void trackWallpaperPickerOpened() {
        sendSimpleEvent("OpenWallpaperPicker");
    }

    public void trackGalleryOpened() {
        sendSimpleEvent("OpenGallery");
    }

    /**
     * @param accept (true/false)
     */
    public void trackImageReviewed(final boolean accept) {
        Map<String, String> values = new HashMap<>(1);
        values.put("accept", String.valueOf(accept));
        sendEvent("ReviewImage", values);
    }


    public void trackLonelyMole() {
        sendSimpleEvent("lonelyMole");
    }

    public void trackTargetsSelected(final int count, final boolean isLocal) {
        Map<String, String> values = new HashMap<>(2);
        values.put("count", String.valueOf(count));
        values.put("is_local", Boolean.toString(isLocal));
        sendEvent("TargetsSelected", values);
    }

    public void trackSendingStarted() {
        sendSimpleEvent("SendingStart");
    }

    /**
     * @param success (true/false)
     */
    public void trackSendingDone(final boolean success) {
        Map<String, String> values = new HashMap<>(1);
        values.put("success", Boolean.toString(success));
        sendEvent("SendingDone", values);
    }

    public void trackWallpaperReceived() {
        sendSimpleEvent("WallpaperReceived");
    }

    public void trackUnknownSenderWallpaper(final String senderObjectId, final String senderName) {
        Map<String, String> values = new HashMap<>(2);
        // Values are stored as given, and HashMap accepts null, so a null id or name reaches each
        // logger as a null value.
        values.put("senderObjectId", senderObjectId);
        values.put("senderName", senderName);
        sendEvent("wallpaperReceivedFromUnknownSender", values);
    }

    public void trackAddToContacts(String source) {
        Map<String, String> values = new HashMap<>(1);
        values.put("source", source);
        sendEvent("AddToContacts", values);
    }

    /**
     * @param success (true/false)
     */
    public void trackWallpaperChanged(final boolean success) {
        Map<String, String> values = new HashMap<>(1);
        values.put("success", String.valueOf(success));
        sendEvent("WallpaperChanged", values);
    }

    public void trackMoleBack(final String action) {
        Map<String, String> values = new HashMap<>(1);
        values.put("action", action);
        sendEvent("MoleBack", values);
    }

    public void trackMenuTap(final String name) {
        Map<String, String> values = new HashMap<>(1);
        values.put("name", name);
        sendEvent("MenuTap", values);
    }

    public void trackTermsOfUseClick() {
        sendSimpleEvent("TermsOfUseClick");
    }

    public void trackPrivacyPolicyClick() {
        sendSimpleEvent("PrivacyPolicyClick");
    }

    public void trackRating(final int count) {
        Map<String, String> values = new HashMap<>(1);
        values.put("count", Integer.toString(count));
        sendEvent("Rating", values);
    }

    public void trackRateUpReminder(final int interactionCount) {
        Map<String, String> values = new HashMap<>(1);
        values.put("interactionCount", Integer.toString(interactionCount));
        sendEvent("RateUpReminder", values);
    }

    public void trackAppInviteCompleted(final int numberInvites, final boolean success) {
        Map<String, String> values = new HashMap<>(1);
        values.put("invites", Integer.toString(numberInvites));
        values.put("success", String.valueOf(success));
        sendEvent("AppInviteCompleted", values);
    }

    public void trackAppInviteStarted(final String source) {
        Map<String, String> values = new HashMap<>(1);
        values.put("source", source);
        sendEvent("AppInviteStarted", values);
    }

    public void trackSyncContacts(final int count) {
        Map<String, String> values = new HashMap<>(1);
        values.put("count", String.valueOf(count));
        sendEvent("SyncContacts", values);
    }

    public void trackShareWithMole() {
        sendSimpleEvent("ShareWithMole");
    }

    /**
     * Passes a null map, which sendEvent takes as the signal to call logEvent instead of
     * logEventWithParams.
     */
    private void sendSimpleEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Each dispatch is logged at debug level with the logger's toString, which the concrete
     * loggers override to give a short label.
     */
    private void sendEvent(String eventName, Map<String, String> values) {
        for (AnalyticsLogger logger : loggers) {
            if (values != null) {
                Log.d("AnalyticsHelper", "sending event [name=" + eventName + "] with params to " + logger);
                logger.logEventWithParams(eventName, values);
            } else {
                Log.d("AnalyticsHelper", "sending event [name=" + eventName + "] without params to " + logger);
                logger.logEvent(eventName);
            }
        }
    }
}
