/*
 * Reads and writes the app's user and usage state in one private SharedPreferences file named
 * mole_prefs, through one shared instance. setUser writes or clears all user fields together in a
 * single edit. isRegisteredUser depends on both the is_registered flag and a stored phone number.
 * Some setters use commit, which writes synchronously and returns success. Others use apply, which
 * returns at once and writes in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import me.everything.mole.enums.Gender;

public class PreferencesManager {
    private static final String TAG = PreferencesManager.class.getSimpleName();
    private static PreferencesManager instance;
    private SharedPreferences prefs;

    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferencesManager.class) {
                if (instance == null) {
                    instance = new PreferencesManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private PreferencesManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("mole_prefs", Context.MODE_PRIVATE);
    }

    public boolean setPhoneNumber(String phoneNumber) {
        // The number is stored after stripFormatting, so getPhoneNumber returns that form rather
        // than the raw input. The boolean is commit's success result.
        phoneNumber = PhoneNumberUtils.stripFormatting(phoneNumber);
        return prefs.edit().putString("user_phone_number", phoneNumber).commit();
    }

    public String getUserId() {
        return prefs.getString("user_id", null);
    }

    public String getUserName() {
        return prefs.getString("user_name", null);
    }

    private boolean isRegistered() {
        return prefs.getBoolean("is_registered", false);
    }

    /**
     * @return true if the user is registered and a phone number is stored
     */
    public boolean isRegisteredUser() {

        // Both conditions must hold: a stored flag with a null or empty phone number still counts
        // as not registered.
        return isRegistered() && !StringUtils.isEmpty(getPhoneNumber());
    }

    public String getPhoneNumber() {
        return prefs.getString("user_phone_number", null);
    }

    /**
     * Stores the given user, or clears the stored user when it is null.
     *
     * @param user user
     */
    public void setUser(ParseModels.UserObject user) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null user removes the four user keys and sets is_registered to false, so
        // isRegisteredUser then returns false.
        if (user == null) {
            editor.remove("user_id")
                    .remove("user_name")
                    .remove("user_phone_number")
                    .remove("user_gender")
                    .putBoolean("is_registered", false);
        } else {
            String objectId = user.getObjectId();
            String name = user.getName();
            String phoneNumber = user.getPhone();
            // Any gender string other than GIRL's name, including an unknown value, is stored as
            // BOY.
            Gender gender = user.getGender().equals(Gender.GIRL.getGenderName())
                    ? Gender.GIRL : Gender.BOY;

            Log.d(TAG, "setUser() objectId=" + objectId + " name=" + name + " phone=" + phoneNumber);

            editor.putString("user_id", objectId)
                    .putString("user_name", name)
                    .putString("user_phone_number", phoneNumber)
                    .putInt("user_gender", gender.getKey())
                    .putBoolean("is_registered", true);
        }
        // commit writes every put and remove in this edit together and synchronously.
        editor.commit();
    }

    /**
     * Reads the same user_id key as getUserId.
     */
    public String getStoredUserId() {
        return prefs.getString("user_id", null);
    }

    public long getLastSyncTime() {
        // Returns 0 when no sync time has been stored.
        return prefs.getLong("last_sync_time", 0);
    }

    public void setLastSyncTime(long time) {
        prefs.edit().putLong("last_sync_time", time).apply();
    }

    public void clearPreferences() {
        // Removes every key in the file, including counters and the intro and rate-us flags, which
        // then fall back to their getters' defaults.
        prefs.edit().clear().commit();
    }

    public long getLastSocialGraphTime() {
        return prefs.getLong("last_social_graph_time", 0);
    }

    public void setLastSocialGraphTime(long time) {
        prefs.edit().putLong("last_social_graph_time", time).apply();
    }

    public String getContactsListId() {
        return prefs.getString("contacts_list_id", null);
    }

    public void setContactsListId(String objectId) {
        prefs.edit().putString("contacts_list_id", objectId).apply();
    }

    public String getUserInviteText() {
        return prefs.getString("user_defined_invite_text", null);
    }

    public void setUserInviteText(String text) {
        prefs.edit().putString("user_defined_invite_text", text).apply();
    }

    public int getInteractionsCount() {
        return prefs.getInt("interactions_count", 0);
    }

    public boolean shouldShowRateUs() {
        // Defaults to true, so the rate-us prompt is allowed until false is stored.
        return prefs.getBoolean("rate_us_interactions_should_show", true);
    }

    public void setRateUsInteractionsShouldShow(boolean shouldShow) {
        prefs.edit().putBoolean("rate_us_interactions_should_show", shouldShow).commit();
    }

    public void incrementInteractionsCount() {
        // Reads then writes, e.g. a stored 4 becomes 5. With no stored value, the first call
        // stores 1.
        int count = prefs.getInt("interactions_count", 0);
        prefs.edit().putInt("interactions_count", ++count).commit();
    }

    public void setRateUsRating(int rating) {
        prefs.edit().putInt("rate_us_rating", rating).commit();
    }

    public int getRateUsRating() {
        return prefs.getInt("rate_us_rating", 0);
    }

    public boolean setCountryCode(String countryCode) {
        return prefs.edit().putString("country_code", countryCode).commit();
    }

    public String getCountryCode() {
        return prefs.getString("country_code", null);
    }

    public Gender getUserGender() {
        // With no stored gender, the BOY key is the default, so a cleared user reads as BOY.
        int genderInt = prefs.getInt("user_gender", Gender.BOY.getKey());
        return Gender.fromKey(genderInt);
    }

    public int getHeartbeatCount() {
        return prefs.getInt("heartbeat_count", 0);
    }

    public void setHeartbeatCount(int count) {
        prefs.edit().putInt("heartbeat_count", count).apply();
    }

    public boolean shouldShowIntro() {
        // Defaults to true until setShowIntro stores false.
        return prefs.getBoolean("show_intro", true);
    }

    public void setShowIntro(boolean show) {
        prefs.edit().putBoolean("show_intro", show).apply();
    }
}
