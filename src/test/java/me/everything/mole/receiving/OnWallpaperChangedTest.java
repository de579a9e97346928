/*
 * Checks OnWallpaperChangedActivity's preview and its list choices, with Host.start() at the top
 * of each test and Host.reset() after it. The first test opens the screen straight from
 * IntentUtils with a saved file path and a URL, and checks what the preview and caption show. The
 * second enters through MainActivity with a tapped notification's extras. Item 1 must hand an SMS
 * chooser to the system and finish the screen. Item 2 must return 802, after which MainActivity
 * starts a wallpaper search for result, and the image that search hands back is set as the system
 * wallpaper.
 */
package me.everything.mole.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.OnWallpaperChangedActivity;
import me.everything.mole.ui.wallpaper.FindWallpaperActivity;

import unnamed.IntentUtils;
import unnamed.PreferencesManager;

/**
 * The wallpaper-changed screen: its preview and its reply and change-wallpaper choices
 * (mole back is followed from the notification in PushReceiverTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OnWallpaperChangedTest {

    /**
     * The same image URL is used for the notification extras and for the direct onWallpaperChanged
     * call, so both visits to the screen load one image.
     */
    private static final String SEA = "http://127.0.0.1:8089/images/sea.png";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Pairs with the Host.start() that each test calls first, since this class has no @Before.
        Host.reset();
    }

    @Test
    public void previewFallsBackToTheSavedFileThenToTheUnavailableMessage() throws Exception {
        Host.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // A relative path resolves against the working directory, so the file is only found when
        // the tests run from the directory holding stubs/.
        String saved = Paths.get("stubs/photo-search/images/night.png").toAbsolutePath().toString();

        // A readable saved file goes with the gone.png URL. The assertions below need only that
        // one of the two yields a bitmap, which the file can.
        IntentUtils.startOnWallpaperChangedActivity(caller, saved, "http://127.0.0.1:8089/images/gone.png", "+16502000001", "Look");
        OnWallpaperChangedActivity fromFile = (OnWallpaperChangedActivity) Host.follow();
        // The loader turning GONE marks the end of loading, so the preview and caption are only
        // checked after it; polled for up to 20 s.
        assertTrue(Host.waitFor(() -> fromFile.findViewById(R.id.loader).getVisibility() == View.GONE, 20000));
        assertTrue(((ImageView) fromFile.findViewById(R.id.preview)).getDrawable() instanceof BitmapDrawable);
        assertTrue(Host.screen(fromFile).contains("Look"));

        // The ".deleted" suffix and a null URL leave the screen no source for an image at all.
        IntentUtils.startOnWallpaperChangedActivity(caller, saved + ".deleted", null, "+16502000001", "Look");
        OnWallpaperChangedActivity none = (OnWallpaperChangedActivity) Host.follow();
        assertTrue(Host.waitFor(() -> Host.screen(none).contains("Preview unavailable"), 20000));
        assertEquals(View.GONE, none.findViewById(R.id.loader).getVisibility());
        // The unavailable message replaces the caption, so "Look" must be absent even though it
        // was passed.
        assertFalse(Host.screen(none).contains("Look"));
    }

    @Test
    public void replyTextsTheSenderAndChangeWallpaperAppliesTheFoundOne() throws Exception {
        Host.start();
        PreferencesManager.getInstance(app).setShowIntro(false);
        // Dana's contact phone here is the number the reply SMS must be addressed to.
        Moler dana = MoleApplication.getInstance().getJsonHelper().fromJson(
                "{\"objectId\":\"d1\",\"gender\":1,\"contact\":{\"id\":\"3\",\"name\":\"Dana\",\"phone\":\"+16502000001\"}}", Moler.class);
        // What the launch gate hands on from the wallpaper notification's tap.
        Intent tapped = IntentUtils.getWallpaperChangedIntent(app, dana, null, SEA, "Hello");
        // The notification intent's extras are copied onto a plain MainActivity intent, and
        // MainActivity then starts the wallpaper screen that Host.follow() picks up.
        MainActivity main = Host.launch(MainActivity.class, new Intent(app, MainActivity.class).putExtras(tapped));

        OnWallpaperChangedActivity changed = (OnWallpaperChangedActivity) Host.follow();
        ((ListView) changed.findViewById(R.id.buttons_list)).performItemClick(null, 1, 1);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+16502000001"), sms.getData());
        // Choosing reply finishes the screen, which is why the second choice needs it opened again
        // below.
        assertTrue(changed.isFinishing());

        main.onWallpaperChanged(null, SEA, dana, "Hello");
        changed = (OnWallpaperChangedActivity) Host.follow();
        ((ListView) changed.findViewById(R.id.buttons_list)).performItemClick(null, 2, 2);
        assertEquals(802, shadowOf(changed).getResultCode());
        // Delivers the screen's 802 result to MainActivity, which reacts by starting the search
        // for result.
        Host.returnResult(main, changed);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104, search.requestCode);
        assertEquals(FindWallpaperActivity.class.getName(), search.intent.getComponent().getClassName());
        // The default passed is true, so this only passes when the extra is present and explicitly
        // false.
        assertFalse(search.intent.getBooleanExtra("me.everything.mole.show_caption", true));

        // The search's result, as its viewer hands back the image chosen.
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK,
                new Intent().putExtra("me.everything.mole.result_image_url", "http://127.0.0.1:8089/images/forest.png"));
        assertTrue(Host.waitFor(() -> "Your wallpaper was replaced".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The wallpaper is checked only by its height; the toast alone could come before the
        // bitmap is in place.
        assertEquals(480, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
    }
}
