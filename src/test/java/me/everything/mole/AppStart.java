/*
 * Resolves the launcher activity from the manifest and starts it through Host. It then lets time
 * pass, runs any started services and follows any started activity, repeating this for up to ten
 * hops. Finally it prints the class of the last screen reached and that screen's visible texts.
 */
package me.everything.mole;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the LAUNCHER activity as Android would, does the host's
 * part and prints what the screen shows. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @After
    public void tearDown() throws Exception {
        // Clears the singletons and services, so the next test in the same JVM starts fresh.
        Host.reset();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("me.everything.mole");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The resolved component is written into the intent, so the activity sees the same intent
        // the launcher would send.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Host.launch(Activity.class.getClassLoader().loadClass(info.activityInfo.name).asSubclass(Activity.class), launcher);
        // Ten hops bound the loop when screens keep starting one another; it ends early once no
        // new activity was started.
        for (int step = 0; step < 10; step++) {
            Host.idle(1500);
            Host.runServices();
            Activity next = Host.follow();
            if (next == null) {
                break;
            }
            screen = next;
        }
        // A final three seconds let the last screen finish loading before its texts are read.
        Host.idle(3000);
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : Host.screen(screen)) {
            System.out.println(text);
        }
    }
}
