/*
 * Runs the registration flow end to end under Robolectric and checks what it leaves behind. The
 * first test goes from the entry screen through the name, phone and gender steps. It then checks
 * the new server row, the stored preferences, that the share target now resolves, and that the
 * permissions screen comes next. The second test starts with a user already stored and expects an
 * immediate RESULT_OK. The third test covers a missing connection and an unreachable server, then
 * backing out. Each test gets a fresh random subscriber number, so rows left on the server by
 * earlier runs never match the query, and Host is reset after every test.
 */
package me.everything.mole.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.ServerRows;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.SendToMoleActivity;
import me.everything.mole.ui.activities.permissions.PermissionsActivity;
import me.everything.mole.ui.activities.registration.RegistrationActivity;

import unnamed.ParseModels;
import unnamed.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The application context that all system services and string resources in these tests are
     * taken from.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** A German mobile number, typed the local way ("0151 ...") and stored in international digits. */
    private final String subscriber = String.valueOf(10000000 + new Random().nextInt(90000000));
    /**
     * Digits only, with no plus sign, because this is the form the test expects in both the server
     * row and the preferences.
     */
    private final String phone = "49151" + subscriber;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed, so the next test does not start on
        // screens or state left over from this one.
        Host.reset();
    }

    @Test
    public void newUserRegistersOnTheServerAndTheEntryScreenGoesOn() throws Exception {
        // The Digits button parses numbers for the SIM country, so "de" is what lets the local
        // "0151 ..." form below parse as a German number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        Activity entry = Host.launch(EntryActivity.class, Host.launcher());
        Host.idle(500);
        // For a user who is not registered yet, the entry screen must hand over to
        // RegistrationActivity, as the next assertion checks.
        Activity registration = Host.follow(entry);
        assertTrue(registration instanceof RegistrationActivity);
        // Polls for up to 10 s until the splash has been replaced by the name form.
        assertTrue("splash ends in the name form", Host.waitFor(() -> registration.findViewById(R.id.btnRegister) != null, 10000));

        registration.findViewById(R.id.btnRegister).performClick();
        // An empty name only shows a toast and leaves the form in place, so the same button is
        // clicked again after the name is typed.
        assertEquals(app.getString(R.string.empty_name_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) registration.findViewById(R.id.etFullName)).setText("Ann");
        registration.findViewById(R.id.btnRegister).performClick();
        Host.idle(200);

        // The phone dialog reports an empty number as a failure, and the app shows its generic
        // error toast for it.
        enterPhone(registration, "");
        assertEquals(app.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        // The phone step's two links open the terms of use and the privacy policy.
        TextView links = registration.findViewById(R.id.links_text);
        Set<Uri> opened = new HashSet<>();
        // Each ClickableSpan starts an activity when clicked. getNextStartedActivity removes that
        // activity from the queue, so every pass of the loop reads the activity its own click
        // started.
        for (ClickableSpan link : ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)) {
            link.onClick(links);
            opened.add(shadowOf(registration).getNextStartedActivity().getData());
        }
        // Because a set is compared, the order of the links does not matter, but two links opening
        // the same page would leave only one entry and fail the test.
        assertEquals(Set.of(Uri.parse(app.getString(R.string.terms_of_use_link)), Uri.parse(app.getString(R.string.privacy_policy_link))), opened);
        // The local form with a leading 0 becomes valid only through the "de" SIM country set
        // above.
        enterPhone(registration, "0151 " + subscriber);
        assertTrue(Host.screen(registration).contains(app.getString(R.string.registration_subtitle_gender)));

        registration.findViewById(R.id.boy_button).performClick();
        // Allows up to 20 s for the server round trip before the activity finishes.
        assertTrue(Host.waitFor(registration::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // Exactly one row is expected, which would catch the user being saved twice.
        JSONArray rows = ServerRows.find("MoleUserObject", "{\"phone\":\"" + phone + "\"}");
        assertEquals(1, rows.length());
        assertEquals("Ann", rows.getJSONObject(0).getString("name"));
        assertEquals("male", rows.getJSONObject(0).getString("gender"));
        PreferencesManager prefs = MoleApplication.getInstance().getManager();
        assertTrue(prefs.isRegisteredUser());
        assertEquals(phone, prefs.getPhoneNumber());
        assertEquals("Ann", prefs.getUserName());
        // The stored user id has to be the objectId the server gave the row.
        assertEquals(rows.getJSONObject(0).getString("objectId"), prefs.getUserId());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app.getPackageName());
        // SendToMoleTest shows that the same share intent resolves to nothing before registration,
        // so registering is what enables it.
        assertEquals(SendToMoleActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);

        Host.back(entry, registration);
        // peekNextStartedActivity does not consume the activity, so the next line can read the
        // same one.
        assertTrue("the server knows the user now", Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        assertEquals(PermissionsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The presenter goes by the user stored on the phone: one stored already is logged in, with no step shown. */
    @Test
    public void storedUserIsLoggedInWithoutTheSteps() throws Exception {
        // A user is stored before launch, which is the case the presenter takes as already logged
        // in.
        MoleApplication.getInstance().getManager().setUser(new ParseModels.UserObject(phone, "Bo", "female"));
        Activity registration = Host.launch(RegistrationActivity.class, new Intent(app, RegistrationActivity.class));
        assertTrue(Host.waitFor(registration::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // No step fragment was ever added to the container.
        assertEquals(0, ((ViewGroup) registration.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(phone, MoleApplication.getInstance().getManager().getPhoneNumber());
    }

    /**
     * Losing the connection before the splash ends, and the server out of reach when registering,
     * each show a message and the name step again; giving up there closes the app.
     */
    @Test
    public void noConnectionShowsItsMessageAndTheStepToRetry() throws Exception {
        Activity entry = Host.launch(EntryActivity.class, Host.launcher());
        Host.idle(500);
        // The network is cut only after the entry screen has launched and idled, so it is the
        // splash's own check that sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity registration = Host.follow(entry);
        assertTrue(Host.waitFor(() -> registration.findViewById(R.id.btnRegister) != null, 10000));
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // Parse keeps both the server address and the default retry delay in static state, so they
        // are reached through reflection here.
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        server.setAccessible(true);
        Class<?> request = Class.forName("com.parse.ParseRequest");
        Method retryDelay = request.getMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        Method getRetryDelay = request.getMethod("getDefaultInitialRetryDelay");
        getRetryDelay.setAccessible(true);
        // The current delay is saved so that the finally block can restore it. The value is static
        // and would otherwise carry over to later tests in the same JVM.
        Object delay = getRetryDelay.invoke(null);
        try {
            // Robolectric's network state does not reach sockets: the server is put out of reach
            // instead, and Parse retries at once.
            server.set(null, new URL("http://127.0.0.1:9/parse/"));
            // A 1 ms delay lets Parse run through its retries quickly enough to fail within the 20
            // s wait below.
            retryDelay.invoke(null, 1L);
            ((EditText) registration.findViewById(R.id.etFullName)).setText("Cy");
            registration.findViewById(R.id.btnRegister).performClick();
            Host.idle(200);
            // The international "+" form parses without any SIM country, which this test does not
            // set.
            enterPhone(registration, "+" + phone);
            registration.findViewById(R.id.girl_button).performClick();
            assertTrue(Host.waitFor(() -> app.getString(R.string.something_wrong).equals(ShadowToast.getTextOfLatestToast()), 20000));
        } finally {
            retryDelay.invoke(null, delay);
        }
        Host.idle(200);
        assertFalse(registration.isFinishing());
        // The name form is back, showing the full-name hint.
        assertTrue(Host.screen(registration).contains("[" + app.getString(R.string.full_name_hint) + "]"));
        // Nothing was stored on the phone and no row was created on the server.
        assertNull(MoleApplication.getInstance().getManager().getPhoneNumber());
        assertEquals(0, ServerRows.find("MoleUserObject", "{\"phone\":\"" + phone + "\"}").length());

        // Giving up on registration closes the app.
        registration.onBackPressed();
        Host.back(entry, registration);
        // Backing out of registration also finishes the entry screen, which closes the app.
        assertTrue(entry.isFinishing());
    }


    /** Taps the Digits button, types the number into its dialog and confirms. */
    private static void enterPhone(Activity registration, String number) {
        // The button with id "button" is the Digits button. A click makes it build and show an
        // AlertDialog, and ShadowDialog returns the dialog that was shown last.
        registration.findViewById(R.id.button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(number);
        // The positive button passes the trimmed text to the button's callback, so an empty string
        // reaches the app as a failure.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }

    /**
     * Searches the view and then its children depth-first and returns the first view of the given
     * type, checking the view itself before any child. It returns null when nothing matches,
     * including for a view that is not a ViewGroup.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


}
