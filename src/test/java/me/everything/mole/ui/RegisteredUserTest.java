/*
 * Takes a user already stored on the phone through the launch gate. When the server knows the
 * user, the gate opens the permissions screen, which asks for contacts, camera and storage in
 * turn. After that screen returns its result, the gate starts the contacts sync and the main
 * screen, and the introduction shows over the main screen only the first time. When the server
 * does not know the user, the gate clears the stored user and sends the person to registration.
 * The system's permission dialog is replayed by hand: pause, result, resume.
 */
package me.everything.mole.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.services.ContactsSyncService;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.introduction.IntroductionActivity;
import me.everything.mole.ui.activities.permissions.PermissionsActivity;
import me.everything.mole.ui.activities.registration.RegistrationActivity;

import unnamed.ParseModels;

/**
 * A user registered on this phone at the launch gate: the server check, the permissions screen
 * and, the first time in the main screen, the introduction.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredUserTest {

    /**
     * Both storage permissions are asked for in one request, so they are kept together and in this
     * order.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void knownUserGrantsPermissionsInTurnThenSyncAndMainStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity entry = startRegistered(true);
        Activity permissions = Host.follow(entry);
        assertTrue(permissions instanceof PermissionsActivity);

        // Contacts uses request code 1. A denial gives a toast and the same request again.
        assertAsked(permissions, 1, Manifest.permission.READ_CONTACTS);
        answer(permissions, false);
        assertEquals("You must grant Contacts permissions in order to use this app", ShadowToast.getTextOfLatestToast());
        assertAsked(permissions, 1, Manifest.permission.READ_CONTACTS);
        answer(permissions, true);
        // Camera uses request code 0 and is asked only after contacts is granted. A denial toasts,
        // and the next answer grants it.
        assertAsked(permissions, 0, Manifest.permission.CAMERA);
        answer(permissions, false);
        assertEquals("You must grant Camera permissions in order to use this app", ShadowToast.getTextOfLatestToast());
        answer(permissions, true);
        // Storage uses code 2. The screen finishes only after this last grant, with result code
        // 800.
        assertAsked(permissions, 2, STORAGE);
        assertFalse(permissions.isFinishing());
        answer(permissions, true);
        assertTrue(permissions.isFinishing());
        assertEquals(800, shadowOf(permissions).getResultCode());

        // Back on the gate with the permissions result, it starts its services and the main
        // screen.
        Host.back(entry, permissions);
        List<String> services = new ArrayList<>();
        // All queued service starts are drained, so the contacts sync is found wherever it sits in
        // the queue.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(String.valueOf(started.getComponent()));
        }
        assertTrue(services.toString(), services.contains(new ComponentName(app, ContactsSyncService.class).toString()));
        // The main screen is started for result with request code 99.
        ShadowActivity.IntentForResult main = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals(99, main.requestCode);
        // The application-level record of that same start is dropped. After that, no further start
        // within two seconds shows the permissions screen was not opened again.
        shadowOf(app).getNextStartedActivity();
        assertFalse("the permissions screen once", Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 2000));
    }

    @Test
    public void userUnknownOnTheServerIsClearedAndRegistersAgain() throws Exception {
        Activity entry = startRegistered(false);
        // The gate has already cleared the local user, since the server did not know them.
        assertFalse(MoleApplication.getInstance().getManager().isRegisteredUser());
        assertNull(MoleApplication.getInstance().getManager().getPhoneNumber());
        Activity registration = Host.follow(entry);
        assertTrue(registration instanceof RegistrationActivity);
        // btnRegister only appears once registration reaches the step for a new user's name.
        assertTrue("a new user's name step", Host.waitFor(() -> registration.findViewById(R.id.btnRegister) != null, 10000));
    }

    /** Shown over the main screen until done; its pages are moved by the arrows and only the last one can end it. */
    @Test
    public void introductionIsShownOnceFromTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission is granted beforehand, so the permissions screen asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
        Activity entry = startRegistered(true);
        Activity permissions = Host.follow(entry);
        Host.back(entry, permissions);
        // The main intent is peeked before follow consumes it, so the screen can be launched again
        // at the end.
        Intent mainIntent = shadowOf(app).peekNextStartedActivity();
        Host.follow(entry);
        Activity intro = Host.follow();
        assertTrue(intro instanceof IntroductionActivity);

        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        View left = intro.findViewById(R.id.imgArrowLeft);
        View right = intro.findViewById(R.id.imgArrowRight);
        View indicator = intro.findViewById(R.id.indicator);
        Button done = (Button) intro.findViewById(R.id.btnSkip);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Host.screen(intro).contains(app.getString(R.string.intro_1_title)));
        // First page: no left arrow and no done button.
        assertVisible(new View[]{left, right, indicator, done}, false, true, true, false);
        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Host.screen(intro).contains(app.getString(R.string.intro_2_title)));
        assertVisible(new View[]{left, right, indicator, done}, true, true, true, false);
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(Host.screen(intro).contains(app.getString(R.string.intro_3_title)));
        // Last page: the right arrow and indicator are hidden and done is shown.
        assertVisible(new View[]{left, right, indicator, done}, true, false, false, true);
        assertEquals(app.getString(R.string.intro_done), done.getText().toString());
        left.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Back does not end the introduction.
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        // Only the last page's done button ends it, and that clears the show-intro flag.
        right.performClick();
        done.performClick();
        assertTrue(intro.isFinishing());
        assertFalse(MoleApplication.getInstance().getManager().shouldShowIntro());

        Host.launch(MainActivity.class, mainIntent);
        // Launched again, the main screen starts nothing, so the introduction shows once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Stores a user on this phone, on the server too when asked, and launches the app; returns
     * the launch gate once it has asked for the next screen.
     */
    private static Activity startRegistered(boolean onServer) throws Exception {
        // The phone is "1555" followed by a random 7-digit number from 1000000 to 9999999.
        String phone = "1555" + (1000000 + new Random().nextInt(9000000));
        ParseModels.UserObject user = new ParseModels.UserObject(phone, "Di", "male");
        if (onServer) {
            // The user is saved on the server only when asked. Otherwise only the phone knows
            // them.
            user.save();
        }
        MoleApplication.getInstance().getManager().setUser(user);
        Activity entry = Host.launch(EntryActivity.class, Host.launcher());
        // The gate starts its next screen only after the server check, so the test waits up to ten
        // seconds.
        assertTrue("the server answers", Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        return entry;
    }

    private static void assertAsked(Activity activity, int requestCode, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    /**
     * The person answers the permission dialog, an activity of the system's: the screen is paused
     * under it, gets the answer as that activity's result and is resumed.
     */
    private static void answer(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The application's copy of the same start is dropped so it does not show up in later
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so a grant only needs the
        // shadow to grant the names too.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The screen is paused under the dialog, gets the answer as a result, and is then resumed,
        // as on a device.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
    }

    private static void assertVisible(View[] views, boolean... visible) {
        for (int i = 0; i < views.length; i++) {
            // Views and expected visibilities pair up by index; a shorter visible list throws.
            assertEquals("view " + i, visible[i], views[i].getVisibility() == View.VISIBLE);
        }
    }


}
