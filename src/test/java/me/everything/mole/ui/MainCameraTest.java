/*
 * Checks the main screen's camera flow and a photo picked from the gallery. The package's other
 * tests reuse its static helpers. Those helpers fake a registered user and saved molers in the
 * app's stores, start MainActivity the way the launch gate would, move it behind and back from
 * screens started for result, and wait for the sender service's intent. Tests tell the camera
 * state from the offered state by which views are visible. Order matters: cameras and a user must
 * exist before startMain, and createSurface must run before the shutter is pressed.
 */
package me.everything.mole.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.services.WallpaperSenderService;
import me.everything.mole.ui.activities.MainActivity;
import unnamed.MolerDataStore;
import unnamed.ParseModels;
import unnamed.PreferencesManager;

/**
 * The main screen's camera, and a photo picked from the gallery. Its static helpers
 * set up the main screen for the other tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
public class MainCameraTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    static String randomId() {
        // The dashes are dropped from a random UUID and the first 10 hex characters kept, so ids
        // from earlier runs against the same server do not collide.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** A user as registration leaves them on the phone; returns the user's object id. */
    static String registeredUser(String gender) {
        // The phone is "1555" followed by a random 7-digit number from 1000000 up to 9999998.
        ParseModels.UserObject user = new ParseModels.UserObject("1555" + (1000000 + (int) (Math.random() * 8999999)), "Dana", gender);
        user.setObjectId(randomId());
        PreferencesManager prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setUser(user);
        // The intro is switched off so that it does not cover the main screen.
        prefs.setShowIntro(false);
        return user.getObjectId();
    }

    /** Molers as a contacts sync just saved them from the server's answer; returns their object ids. */
    static String[] savedMolers(String... names) throws Exception {
        String[] ids = new String[names.length];
        JSONArray molers = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            ids[i] = randomId();
            // Gender alternates 0, 1 by index. The contact id is "1" followed by the index, and
            // the phone ends with the index.
            molers.put(new JSONObject().put("objectId", ids[i]).put("gender", i % 2).put("contact",
                    new JSONObject().put("id", "1" + i).put("name", names[i]).put("phone", "+1555200000" + i)));
        }
        String answer = new JSONObject().put("molers", molers).toString();
        // The answer is parsed by the app's own JSON helper into the table type the sync reads,
        // and saved with no remote contacts.
        MolerDataStore.getInstance().saveMolers(MoleApplication.getInstance().getJsonHelper().fromJson(answer,
                MolerDataStore.MolersTable.class).molers, new ArrayList<ParseModels.RemoteContact>());
        // Setting the last sync time to now makes the sync not due. The lonely mole test relies on
        // the opposite by never calling this helper.
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setLastSyncTime(System.currentTimeMillis());
        return ids;
    }

    /**
     * Starts MainActivity with the intent EntryActivity gives it for a registered user, with the
     * entry intent's extras; the controller is kept for trips to other screens.
     */
    static ActivityController<MainActivity> startMain(Intent forwarded) {
        Host.start();
        // A null forwarded intent becomes an empty one so putExtras copies nothing. The flags
        // match those the gate sets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(forwarded == null ? new Intent() : forwarded)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setup takes the activity through create, start and resume, so it is on screen when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The main screen goes behind the screen it started for a result, as on Android. */
    static void leave(ActivityController<MainActivity> main) {
        // Pausing and then stopping mirrors another activity covering this one completely.
        main.pause().stop();
    }

    /** Back from that screen with its result: restart, the result, then resume, as on Android. */
    static void comeBack(ActivityController<MainActivity> main, int resultCode, Intent data) {
        // The pending start is taken so that the result can be matched to its intent. Restart,
        // result, then resume keeps Android's order.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.restart();
        shadowOf(main.get()).receiveResult(started, resultCode, data);
        main.resume();
    }

    /**
     * Waits for the app to start WallpaperSenderService (after any upload) and returns its intent,
     * left next in line; other intents started before it (the Facebook SDK's) are dropped.
     */
    static Intent sendRequest() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue("send started", Host.waitFor(() -> {
            // Intents without a component are dropped from the front of the queue until one with a
            // component, or nothing, is next.
            while (app.peekNextStartedService() != null && app.peekNextStartedService().getComponent() == null) {
                app.getNextStartedService();
            }
            return app.peekNextStartedService() != null;
        }, 20000));
        // Peeking leaves the intent queued, so a later Host.runServices can still run it.
        assertEquals(WallpaperSenderService.class.getName(), app.peekNextStartedService().getComponent().getClassName());
        return app.peekNextStartedService();
    }

    static boolean shown(Activity activity, int id) {
        // The id must be in the current layout; otherwise findViewById returns null and this
        // throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A phone with a back camera (id 0) and a front one (id 1). */
    static void cameras() {
        // The facing constants double as camera ids, so the back camera is id 0 and the front one
        // id 1, both at orientation 90.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** Android creates the preview surface once the window shows; Robolectric leaves that to the host. */
    static void createSurface(MainActivity main) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) main.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The callbacks are copied first, since a callback may change the holder's list while it
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The flash mode the app left on that camera (Robolectric keeps one set of parameters per camera). */
    private static String flashMode(int cameraId) {
        // Camera.open here returns the parameters kept for that id, so the assertion first makes
        // sure that id is the app's last opened camera.
        assertEquals("the app's camera", cameraId, ShadowCamera.getLastOpenedCameraId());
        return Camera.open(cameraId).getParameters().getFlashMode();
    }

    private static boolean offered(MainActivity main) {
        // The offered state has the taken-picture views shown, the camera views hidden, and a real
        // bitmap in the preview.
        return shown(main, R.id.rootTakenPictureLayout) && shown(main, R.id.previewImageView) && shown(main, R.id.caption_field)
                && !shown(main, R.id.rootCameraOverlayLayout) && !shown(main, R.id.surfaceView)
                && ((BitmapDrawable) ((ImageView) main.findViewById(R.id.previewImageView)).getDrawable()).getBitmap() != null;
    }

    private static boolean camera(MainActivity main) {
        return shown(main, R.id.rootCameraOverlayLayout) && shown(main, R.id.surfaceView) && !shown(main, R.id.rootTakenPictureLayout)
                && !shown(main, R.id.previewImageView) && !shown(main, R.id.caption_field);
    }

    @Test
    public void capturedPictureIsOfferedAndDeclineOrBackReturnsToTheCamera() throws Exception {
        cameras();
        registeredUser("male");
        MainActivity main = startMain(null).get();
        createSurface(main);
        assertTrue(camera(main));

        main.findViewById(R.id.takePhotoButton).performClick();
        // The capture finishes asynchronously, hence the wait.
        assertTrue(Host.waitFor(() -> offered(main), 5000));
        assertNotNull(main.getFlowController().getBitmap());
        EditText caption = main.findViewById(R.id.caption_field);
        caption.setText("not this one");
        // Declining must clear the caption and drop the bitmap as well as return to the camera.
        main.findViewById(R.id.declinePictureButton).performClick();
        assertTrue(camera(main));
        assertEquals("", caption.getText().toString());
        assertNull(main.getFlowController().getBitmap());

        main.findViewById(R.id.takePhotoButton).performClick();
        assertTrue(Host.waitFor(() -> offered(main), 5000));
        // Back on an offered picture also returns to the camera.
        main.onBackPressed();
        assertTrue(camera(main));
    }

    @Test
    public void flashWorksOnTheBackCameraOnlyAndEachSwitchTurnsItOff() throws Exception {
        cameras();
        registeredUser("female");
        MainActivity main = startMain(null).get();
        createSurface(main);
        View flash = main.findViewById(R.id.flashCameraButton);
        View switchCamera = main.findViewById(R.id.switchCameraButton);

        // Flash toggles on the back camera. The third click leaves it on just before the switch.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(0));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(0));
        flash.performClick();

        switchCamera.performClick();
        // Switching to the front camera sets flash off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(1));
        flash.performClick();
        // On the front camera a flash click shows only a toast, and the mode stays off.
        assertEquals(main.getString(R.string.flash_support), ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(1));
        main.findViewById(R.id.takePhotoButton).performClick();
        assertTrue(Host.waitFor(() -> offered(main), 5000));
        main.onBackPressed();

        switchCamera.performClick();
        // Back on camera 0, flash is off even though it was on before the first switch.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(0));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flashMode(0));
    }

    @Test
    public void photoPickedFromTheGalleryIsDecodedAndOffered() throws Exception {
        registeredUser("male");
        ActivityController<MainActivity> controller = startMain(null);
        MainActivity main = controller.get();

        main.findViewById(R.id.toolbar).findViewById(R.id.action_gallery).performClick();
        // The intent is peeked here, so comeBack can take it as the pending start.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        leave(controller);
        File photo = new File(main.getCacheDir(), "picked.png");
        // A png from the repository's stubs is copied into the cache dir and returned as a file
        // Uri, the way a gallery result would be.
        Files.copy(new File("stubs/photo-search/images/sea.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        comeBack(controller, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertTrue(Host.waitFor(() -> offered(main), 5000));
        assertNotNull(main.getFlowController().getBitmap());
        // Once the picture is offered, the loading view is hidden.
        assertTrue(!shown(main, R.id.loader));
    }
}
