/*
 * Drives the launch gate, EntryActivity, from a launcher intent and checks where it sends the
 * person. With no stored user it hands on to registration, whose name step is read off the screen.
 * With no SIM, or with no active network, it shows only the matching message and starts no next
 * screen. tearDown calls Host.reset after every test, so neither test may count on state the other
 * leaves behind.
 */
package me.everything.mole.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import me.everything.mole.Host;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.registration.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }


    @Test
    public void newUserIsSentFromTheLauncherToRegistration() throws Exception {
        Host.launch(EntryActivity.class, Host.launcher());
        // The gate picks its next screen after launch, so time is let pass before asking which
        // activity it started.
        Host.idle(500);

        Activity registration = Host.follow();
        assertTrue(registration instanceof RegistrationActivity);
        // Registration fills its views later still, so more time passes before its texts are read.
        // The assertion message prints the whole screen list if the check fails.
        Host.idle(3000);
        List<String> screen = Host.screen(registration);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Become a mole", "[Your name]")));
    }

    @Test
    public void noSimAndNoConnectionEachShowTheirMessageAndGoNowhere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Activity entry = Host.launch(EntryActivity.class, Host.launcher());
        Host.idle(500);
        assertEquals(Arrays.asList(app.getString(me.everything.mole.R.string.no_sim)), Host.screen(entry));
        // A null from follow is how the test shows that no next screen was started.
        assertEquals(null, Host.follow());

        // The SIM is set back to ready first. Otherwise the no-SIM message would win again and the
        // connection case would never be reached.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports that there is no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        entry = Host.launch(EntryActivity.class, Host.launcher());
        Host.idle(500);
        assertEquals(Arrays.asList(app.getString(me.everything.mole.R.string.no_connection)), Host.screen(entry));
        assertEquals(null, Host.follow());
    }
}
