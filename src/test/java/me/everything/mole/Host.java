/*
 * Static helpers that tests call in a set order. launch or launchRegistered runs start first. The
 * test then alternates waitFor or idle, runServices and follow to move the app between screens,
 * and calls reset afterwards. Services built by runServices stay in SERVICES, so later starts
 * reach the same instance until reset. Activity results go back by taking the caller's recorded
 * request and giving it the finished activity's result code and intent.
 */
package me.everything.mole;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseReset;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import me.everything.mole.ui.activities.EntryActivity;
import unnamed.ImageLoader;
import unnamed.MolerDataStore;
import unnamed.PreferencesManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which only records what the app starts: runs
 * the main looper (and its clock, for animations), the services started and the activities started.
 */
public final class Host {

    /**
     * Keyed by service class; one controller per class lives until reset, so repeated starts reach
     * the same service.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private Host() {
    }

    /**
     * Does what Android does before the app's first screen: grants the manifest's normal
     * permissions (Robolectric grants none), gives the SIM a country, and answers for this host,
     * which has no Google Play services: binding to its advertising-id service (the Facebook SDK
     * asks for it) fails here as on such a phone. A bind made while the Application started,
     * before the host could say so, is answered by Robolectric with a null binder that the SDK
     * cannot take; that one answer is dropped.
     */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Only these five permissions are granted here; the runtime ones are granted separately in
        // launchRegistered.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.SET_WALLPAPER, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A country a test has already set is kept; otherwise "us" is set, so country lookups find
        // one.
        if (phone.getSimCountryIso() == null || phone.getSimCountryIso().isEmpty()) {
            shadowOf(phone).setSimCountryIso("us");
        }
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException e) {
            // Frame 2 of the trace must lie in the attribution-identifier lookup; any other null
            // pointer is rethrown.
            if (!e.getStackTrace()[2].getClassName().startsWith("com.facebook.internal.AttributionIdentifiers")) {
                throw e;
            }
            // Idling again runs the tasks still queued when the exception stopped the first pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts an activity as the launcher or another app would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        start();
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Launches the app for the user stored on the phone, with the permissions already granted:
     * the entry screen checks the user on the server, the permissions screen ends at once with
     * 800 and the entry screen asks for the main screen. Returns the entry screen.
     */
    public static EntryActivity launchRegistered() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        EntryActivity entry = launch(EntryActivity.class, launcher());
        // Waits up to 30 seconds of real time for the entry screen to start the next activity.
        // peek leaves that intent queued for follow.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);
        // follow takes the permissions screen's intent off the queue and builds it; returnResult
        // then answers the entry screen's recorded request with that screen's result.
        returnResult(entry, follow());
        return entry;
    }

    /** Delivers a broadcast to the receivers the manifest declares for it (Robolectric only records it). */
    public static void broadcast(Intent intent) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the match to this app's receivers. Each receiver is built with its
        // no-argument constructor and called directly on this thread, with the application as
        // context.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; background work posts back to it. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in wall-clock time. Each pass also advances the looper's clock by 50 ms,
        // so delayed posts and animations move on while real background threads get real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is checked at least once, even when millis is 0.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle(long millis) {
        // A condition that never holds makes this run for the full time, idling the looper
        // throughout.
        waitFor(() -> false, millis);
    }

    /**
     * Runs the app's services started so far (others are not on this host) and returns how many
     * starts ran. As on Android, a service that is already running gets the later starts.
     */
    @SuppressWarnings("unchecked")
    public static int runServices() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // An intent with no component names no service of this app, so it is reported and
            // skipped.
            if (intent.getComponent() == null) {
                System.out.println("not on this host: " + intent);
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = SERVICES.get(type);
            if (service == null) {
                // create runs onCreate only for a class not seen before; later starts go straight
                // to startCommand.
                service = Robolectric.buildService(type, intent).create();
                SERVICES.put(type, service);
            }
            // The start id counts from 1 within each call, so it begins again at 1 on the next
            // call.
            service.withIntent(intent).startCommand(0, ++count);
        }
        return count;
    }

    /** Starts the next activity that the app asked for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The started activity goes through launch, which runs start again before building it.
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The intent the launcher starts the app with. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("me.everything.mole", EntryActivity.class.getName());
    }

    /** Starts the activity the caller asked for; the caller is paused under it, as on a phone. */
    public static Activity follow(Activity caller) throws ClassNotFoundException {
        // Only onPause runs; the caller is not stopped.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(caller);
        return follow();
    }

    /** Hands the result back and resumes the caller, as on a phone. */
    public static void back(Activity caller, Activity finished) {
        returnResult(caller, finished);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(caller);
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        // Takes the caller's recorded startActivityForResult off its list; its request code lets
        // receiveResult reach onActivityResult with the matching code.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The texts a person sees on the activity (and an open dialog), top to bottom. */
    public static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The latest dialog is read together with the activity, but only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        collect(activity.getWindow().getDecorView(), texts);
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden parent hides every view under it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint in brackets, for example "[Name]"; an empty plain
            // TextView is skipped.
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        // Depth-first in child order, so the texts come out in layout-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Android gives each run a new process; Robolectric gives each test a new Application but keeps
     * static state, so the app's singletons bound to the old one are dropped.
     */
    public static void reset() throws ReflectiveOperationException {
        // Parse is destroyed first, so the next Application can initialise it again.
        ParseReset.reset();
        SERVICES.clear();
        // The static field named instance is cleared in each class; a class without that field
        // makes getDeclaredField throw.
        for (Class<?> type : new Class<?>[]{MolerDataStore.class, PreferencesManager.class, ImageLoader.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
