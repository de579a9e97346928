package me.everything.mole.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.everything.mole.DeviceContacts;
import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.ServerRows;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.services.ContactsSyncService;
import me.everything.mole.services.HeartbeatService;
import me.everything.mole.services.SocialGraphService;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.registration.RegistrationActivity;
import unnamed.CountryCodes;
import unnamed.MolerDataStore;
import unnamed.ParseModels;
import unnamed.PreferencesManager;
import unnamed.WeightedItem;

/**
 * The work the app does behind its screens, from its own start: contacts sync, social graph,
 * heartbeat, country code, connectivity and analytics, against the running Parse stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Shared by all tests; it only varies the phone numbers so each run creates new server users.
     */
    private static final Random RANDOM = new Random();

    /**
     * The application singleton and its preferences manager are shared by every test; the tests
     * both seed and read the stored sync times and counts through prefs.
     */
    private final MoleApplication app = MoleApplication.getInstance();
    private final PreferencesManager prefs = app.getManager();

    @Before
    public void setUp() {
        // With no rows the address book starts empty, which is what the tests that set no contacts
        // rely on.
        DeviceContacts.set();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the debug logging one test turns on, so later tests do not fill ShadowLog with
        // SDK events.
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Host.reset();
    }

    @Test
    public void appStartSyncsContactsIntoMolersSubscribesToTheOthersAndUploadsTheGraphWhenDue() throws Exception {
        // Three fresh numbers such as "(201) 345-6789". Bob's is also saved as a server user in
        // the stored form, e.g. "12013456789", the E.164 form without its plus.
        String bob = number();
        String xena = number();
        String nameless = number();
        ParseModels.UserObject bobUser = saveUser(e164(bob).substring(1), "Robert");
        DeviceContacts.set(new String[]{"1", "Bob", bob, "content://photos/1"},
                new String[]{"2", "Toll free", "(800) 234-5678", null},
                new String[]{"3", "Xena", xena, null},
                new String[]{"4", "", nameless, null});
        // The user is registered only on the server and in prefs. The contacts are in place before
        // the launch, so the entry screen's sync reads them.
        String me = startRegistered();

        // The entry screen's start queued two services; running them starts the contacts sync and
        // the social graph upload.
        assertEquals(2, Host.runServices());
        // Both stored times stay 0 until the jobs finish, so waiting for both to become positive
        // means both are done (30 s at most).
        assertTrue(Host.waitFor(() -> prefs.getLastSyncTime() > 0 && prefs.getLastSocialGraphTime() > 0, 30000));
        List<WeightedItem> molers = MolerDataStore.getInstance().queryMolers(true);
        // Of the four contacts only Bob, whose number matches a server user, becomes a moler. It
        // takes the contact's name rather than the server's "Robert", the E.164 phone, and the
        // photo URI as its label.
        assertEquals(1, molers.size());
        Moler moler = (Moler) molers.get(0);
        assertEquals(bobUser.getObjectId(), moler.getObjectId());
        assertEquals("Bob", moler.getName());
        assertEquals(e164(bob), moler.getPhone());
        assertEquals("content://photos/1", moler.getLabel());
        // The installation is subscribed to its own user channel and to an "f_" channel for Xena's
        // E.164 number. The toll-free and nameless contacts get no channel, and Bob, already a
        // moler, gets none either.
        assertEquals("[\"user_" + me + "\",\"f_" + e164(xena) + "\"]", installation().getJSONArray("channels").toString());
        // The where clause matches the graph row by a Pointer to this user's MoleUserObject id.
        JSONArray graphs = ServerRows.find("MolerContacts", "{\"userObject\":{\"__type\":\"Pointer\",\"className\":\"MoleUserObject\",\"objectId\":\"" + me + "\"}}");
        assertEquals(1, graphs.length());
        // The uploaded graph keeps every contact, in address-book order, with names and numbers
        // exactly as displayed, including the empty name.
        assertEquals("{\"cntcts\":[{\"n\":\"Bob\",\"p\":\"" + bob + "\"},{\"n\":\"Toll free\",\"p\":\"(800) 234-5678\"},{\"n\":\"Xena\",\"p\":\""
                + xena + "\"},{\"n\":\"\",\"p\":\"" + nameless + "\"}]}", graphs.getJSONObject(0).getString("graph"));

        // The main screen's resume finds the sync fresh and starts none; past the interval both start.
        Host.follow();
        SocialGraphService.scheduleSync(app);
        assertEquals(0, Host.runServices());
        // 301000 ms is one second past the 300000 ms interval passed to startSyncIfDue below, so
        // the contacts sync is due.
        prefs.setLastSyncTime(System.currentTimeMillis() - 301000);
        // One second more than a day before now, which makes the social graph upload due again.
        prefs.setLastSocialGraphTime(System.currentTimeMillis() - 24 * 3600 * 1000 - 1000);
        // Returns true because it started a sync; a fresh time, as just above, started none.
        assertTrue(ContactsSyncService.startSyncIfDue(app, 300000));
        SocialGraphService.scheduleSync(app);
        // getNextStartedService consumes each entry, so these two lines also check the order:
        // contacts sync first, then the social graph.
        assertEquals(ContactsSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SocialGraphService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void whenNoContactUsesTheAppMainShowsTheLonelyMoleAndBothLoggersGetTheEvents() throws Exception {
        String since = Instant.now().minusSeconds(5).toString();
        // Debug logging with APP_EVENTS makes the SDK log each event under the tag facebookEvents
        // reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        String xena = number();
        DeviceContacts.set(new String[]{"1", "Xena", xena, null});
        startRegistered();
        MainActivity main = (MainActivity) Host.follow();

        // The entry screen's sync, its social graph upload and the main screen's sync (none done yet).
        assertEquals(3, Host.runServices());
        // Done when the sync has tracked its count and the upload has stored its time; the main
        // screen's sync, queued behind the entry screen's, finds it done.
        assertTrue(Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("lonely_mole") != null
                && prefs.getLastSocialGraphTime() > 0 && facebookEvents().contains("\"SyncContacts\""), 30000));
        // Gives the main screen's queued sync time to run, so a duplicate event or fragment would
        // show up below.
        Host.idle(1000);
        // Counts occurrences by splitting. One "SyncContacts" token gives two pieces, hence 1. The
        // newline after every message keeps the last piece non-empty, so split never drops it.
        assertEquals(1, facebookEvents().split("\"SyncContacts\"").length - 1);
        // A single back-stack entry means the lonely-mole fragment was added once, not once per
        // sync.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(MolerDataStore.getInstance().isEmpty());
        // Xena is not a server user, yet her number still gets a subscription channel.
        assertEquals("[\"user_" + prefs.getUserId() + "\",\"f_" + e164(xena) + "\"]", installation().getJSONArray("channels").toString());

        // With and without parameters: the Parse logger's rows reach the stand-in, the Facebook
        // logger's events are made by the SDK.
        assertTrue(Host.waitFor(() -> tracked("SyncContacts", since).contains("{\"count\":\"1\"}")
                && tracked("lonelyMole", since).contains("{}"), 30000));
        String facebook = facebookEvents();
        // The whole log is the failure message, so a mismatch shows what the SDK logged.
        assertTrue(facebook, facebook.contains("{\"_eventName\":\"SyncContacts\",") && facebook.contains(",\"count\":\"1\"}"));
        assertTrue(facebook, facebook.contains("{\"_eventName\":\"lonelyMole\","));
    }

    /** A sync that reads no contacts records its time too, so main's due-sync queued behind it does not run again. */
    @Test
    public void anEmptyAddressBookShowsTheLonelyMoleOnce() throws Exception {
        startRegistered();
        MainActivity main = (MainActivity) Host.follow();
        // The same three services as the previous test, with no contacts to read.
        assertEquals(3, Host.runServices());
        assertTrue(Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("lonely_mole") != null, 30000));
        Host.idle(1000);
        // Only one lonely-mole entry, even though two syncs ran.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void mainScreenSchedulesTheHeartbeatThatCountsOnTheInstallation() throws Exception {
        startRegistered();
        Host.follow();

        // The main screen's start scheduled exactly one repeating alarm, every half day.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        // Scheduling again leaves a single alarm, so repeated main-screen starts do not stack
        // heartbeats.
        HeartbeatService.schedule(app);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Clearing the started services makes runServices count only what firing the alarm starts.
        shadowOf((Application) app).clearStartedServices();
        // Fires the alarm's PendingIntent as the system would.
        alarm.operation.send();
        assertEquals(1, Host.runServices());
        // The heartbeat counter appears on the server's installation row and in prefs, both at 1
        // after one beat.
        assertTrue(Host.waitFor(() -> installation().optInt("heartbeat") == 1, 30000));
        assertEquals(1, prefs.getHeartbeatCount());
    }

    @Test
    public void countryCodeIsTheStoredOneElseTheDevicesElseTheEntryScreenSaysSo() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        EntryActivity entry = Host.launch(EntryActivity.class, new Intent(Intent.ACTION_MAIN));
        // The first launch leaves "US" stored and goes on to registration.
        assertEquals("US", prefs.getCountryCode());
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A SIM country appearing later does not replace a code already stored.
        shadowOf(phone).setSimCountryIso("fr");
        entry = restart(entry);
        assertEquals("US", prefs.getCountryCode());
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no stored code and no SIM country, the network country is used and stored
        // upper-cased, "de" becoming "DE".
        prefs.setCountryCode(null);
        shadowOf(phone).setSimCountryIso("");
        shadowOf(phone).setNetworkCountryIso("de");
        entry = restart(entry);
        assertEquals("DE", prefs.getCountryCode());
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With neither source set, no code is found. The entry screen shows only the failure
        // string and starts no activity.
        prefs.setCountryCode(null);
        shadowOf(phone).setNetworkCountryIso("");
        entry = restart(entry);
        assertNull(CountryCodes.getCountryCode(app));
        assertEquals("[" + app.getString(R.string.country_code_failed) + "]", Host.screen(entry).toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void networkChangesMoveTheMainBannerAndThePickersDoneButton() throws Exception {
        // Bob must be a server user so the friends list has a row to pick.
        String bob = number();
        saveUser(e164(bob).substring(1), "Robert");
        DeviceContacts.set(new String[]{"1", "Bob", bob, null});
        startRegistered();
        Host.runServices();
        assertTrue(Host.waitFor(() -> prefs.getLastSyncTime() > 0 && prefs.getLastSocialGraphTime() > 0, 30000));
        MainActivity main = (MainActivity) Host.follow();
        View banner = main.findViewById(R.id.no_connection);
        assertEquals(View.GONE, banner.getVisibility());

        // Opens the target picker. The list is filled asynchronously, so the test waits for more
        // than one row before clicking position 1.
        main.findViewById(R.id.acceptPictureButton).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.friendsListView) != null
                && ((ListView) main.findViewById(R.id.friendsListView)).getCount() > 1, 10000));
        ListView list = (ListView) main.findViewById(R.id.friendsListView);
        // getView builds the row view the click needs, since the list is not laid out here.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        View done = main.findViewById(R.id.doneButton);
        // Selecting a target gives the done button its enabled background.
        assertEquals(R.drawable.pick_targets_button_background, shadowOf(done.getBackground()).getCreatedFromResId());

        // Going offline shows the banner and swaps in the disabled background. Tapping done then
        // only toasts the no-connection text.
        setConnected(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.pick_targets_button_background_disable, shadowOf(done.getBackground()).getCreatedFromResId());
        done.performClick();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // Reconnecting reverses both changes through the same broadcast.
        setConnected(true);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(R.drawable.pick_targets_button_background, shadowOf(done.getBackground()).getCreatedFromResId());
    }

    /** The device's network changes as Android reports it: a new active network and the broadcast. */
    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; the connected case is a
        // Wi-Fi network in CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // Receivers react only to the broadcast, not to the shadow change alone, and idle gives
        // them 200 ms to run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(200);
    }

    /** Starts the app again from its launcher screen, the previous entry screen paused under registration. */
    private static EntryActivity restart(EntryActivity previous) {
        // Pausing the old entry screen mirrors it sitting under registration; setup() then runs
        // the new one through create, start and resume.
        new Instrumentation().callActivityOnPause(previous);
        return Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * Starts the app from its launcher screen as a registered user the server knows, through the
     * permissions screen (all granted), until the entry screen has asked for the main screen;
     * returns the user's id.
     */
    private String startRegistered() throws Exception {
        // A fresh random number means a new server user in every run. The number is stored, like
        // Bob's, as E.164 without the plus.
        ParseModels.UserObject me = saveUser(e164(number()).substring(1), "Me");
        prefs.setUser(me);
        // With a user and the intro turned off, the launch skips registration.
        prefs.setShowIntro(false);
        Host.launchRegistered();
        // peek leaves the intent queued, so a later Host.follow can still start the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf((Application) app).peekNextStartedActivity().getComponent().getClassName());
        return me.getObjectId();
    }

    /** Another user of the app, saved as its registration saves one. */
    private static ParseModels.UserObject saveUser(String phone, String name) throws Exception {
        ParseModels.UserObject user = new ParseModels.UserObject(phone, name, "male");
        user.save();
        return user;
    }

    /** A random New Jersey number as a contacts app shows it. */
    private static String number() {
        return "(201) " + (200 + RANDOM.nextInt(300)) + "-" + (1000 + RANDOM.nextInt(9000));
    }

    private static String e164(String number) {
        // Drops every non-digit and prefixes the US code: "(201) 345-6789" becomes "+12013456789".
        return "+1" + number.replaceAll("\\D", "");
    }

    private static JSONObject installation() {
        try {
            String id = ParseInstallation.getCurrentInstallation().getInstallationId();
            JSONArray rows = ServerRows.find("_Installation", "{\"installationId\":\"" + id + "\"}");
            // No match, or several, yields an empty object, so optInt reads 0 and a waitFor
            // condition keeps polling.
            return rows.length() == 1 ? rows.getJSONObject(0) : new JSONObject();
        } catch (Exception e) {
            // Wrapping the checked exception lets the polling conditions call this without a
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /** The dimensions of the analytics events of that name the stand-in kept since the given time. */
    private static String tracked(String name, String since) {
        try {
            // $gte on createdAt with a Parse Date object limits the rows to this run's window.
            JSONArray rows = ServerRows.find("AnalyticsEvent", "{\"name\":\"" + name + "\",\"createdAt\":{\"$gte\":{\"__type\":\"Date\",\"iso\":\"" + since + "\"}}}");
            List<String> dimensions = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                dimensions.add(rows.getJSONObject(i).getJSONObject("dimensions").toString());
            }
            // The list's string form, e.g. [{"count":"1"}], is checked with contains by the
            // callers.
            return dimensions.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The app events the Facebook SDK made, as its debug log tells them. */
    private static String facebookEvents() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // One message per line, so callers can search or count event names across the whole
            // log.
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }
}
