/*
 * Covers sending a picture to friends. A picture is taken and accepted on the main screen. The
 * friends picker then lists molers followed by other contacts, and the test reads each row's name
 * and selection flag while it filters, selects and invites. Done hands the chosen molers to the
 * sending service, and the resulting push and upload are checked in the server rows. The file also
 * covers a friend-joined intent preselecting that friend, and the lonely mole screen with invite
 * counting. Its setup helpers come from MainCameraTest and must run in order: cameras, user and
 * molers before startMain, and createSurface before a photo.
 */
package me.everything.mole.ui;

import static me.everything.mole.ui.MainCameraTest.cameras;
import static me.everything.mole.ui.MainCameraTest.comeBack;
import static me.everything.mole.ui.MainCameraTest.createSurface;
import static me.everything.mole.ui.MainCameraTest.leave;
import static me.everything.mole.ui.MainCameraTest.registeredUser;
import static me.everything.mole.ui.MainCameraTest.savedMolers;
import static me.everything.mole.ui.MainCameraTest.sendRequest;
import static me.everything.mole.ui.MainCameraTest.shown;
import static me.everything.mole.ui.MainCameraTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.everything.mole.DeviceContacts;
import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.ServerRows;
import me.everything.mole.database.Moler;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.fragments.FriendsPickerFragment;
import me.everything.mole.ui.fragments.LonelyMoleFragment;
import unnamed.IntentUtils;
import unnamed.WallpaperIntents;
import unnamed.WeightedItem;

/** Sending to friends from the picker, the lonely mole screen, and invites. */
@RunWith(RobolectricTestRunner.class)
public class FriendsPickerTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Lets checks that throw, such as server queries, be polled by Host.waitFor. A checked
     * exception is rethrown unchecked so that it fails the test instead of being lost. The result
     * is whether the condition held within millis.
     */
    private static boolean until(Callable<Boolean> condition, long millis) {
        return Host.waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, millis);
    }

    /** Takes a picture with the back camera, captions it and accepts it. */
    private static void captureAndAccept(MainActivity main, String caption) {
        // The surface callbacks are run before the shutter, as they would be on a device once the
        // window shows.
        createSurface(main);
        main.findViewById(R.id.takePhotoButton).performClick();
        assertTrue(Host.waitFor(() -> shown(main, R.id.acceptPictureButton), 5000));
        ((EditText) main.findViewById(R.id.caption_field)).setText(caption);
        main.findViewById(R.id.acceptPictureButton).performClick();
    }

    /** The picker's list once loaded; the first row is the blank one under the invite button. */
    private static ListView picker(MainActivity main, int rows) {
        // The picker is added under the tag friends_picker, but the same tag can hold a
        // LonelyMoleFragment (see the last test), so the type is checked and not only presence.
        assertTrue(Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("friends_picker") instanceof FriendsPickerFragment, 5000));
        ListView list = main.findViewById(R.id.friendsListView);
        // The test waits for the exact count, which includes the blank first row. A list still
        // loading reports fewer rows.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == rows, 5000));
        return list;
    }

    /** Each row's name, with a * when selected. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Items are read through the adapter rather than from views, so rows that are off screen
        // count too. A selected row named Bea reads Bea*.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            WeightedItem item = (WeightedItem) list.getAdapter().getItem(i);
            rows.add(item.getName() + (item.isFlagged() ? "*" : ""));
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // A fresh row view is built from the adapter and passed to performItemClick, so the list's
        // item-click listener runs as it would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private static void setNetwork(NetworkInfo network) {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow's network is changed first, then the connectivity broadcast is sent so that
        // screens listening for it update. The idle lets their receivers run before the caller
        // asserts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(100);
    }

    private static int invitesCounted(int invites) throws Exception {
        // Counts AppInviteCompleted analytics rows whose invites dimension equals the count as a
        // string. For 345 invites the query matches dimensions.invites of "345".
        return ServerRows.find("AnalyticsEvent", "{\"name\":\"AppInviteCompleted\",\"dimensions.invites\":\"" + invites + "\"}").length();
    }

    /** The invite composer the main screen started comes back with this many people invited. */
    private static void invite(ActivityController<MainActivity> main, int invites) {
        // This peeks rather than takes, so that comeBack can still take the same intent for
        // result.
        Intent compose = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(12345, shadowOf(main.get()).peekNextStartedActivityForResult().requestCode);
        assertTrue(compose.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.get().getString(R.string.share_intent_text)));
        leave(main);
        // Builds names invitation-0 up to invitation-(n-1); for 0 the array is empty. comeBack
        // then returns them as the composer's OK result.
        String[] targets = new String[invites];
        for (int i = 0; i < invites; i++) {
            targets[i] = "invitation-" + i;
        }
        comeBack(main, Activity.RESULT_OK, new Intent().putExtra(WallpaperIntents.EXTRA_PICKED_TARGETS, targets));
    }

    @Test
    public void pickedFriendsGetTheUploadedPictureWithItsCaption() throws Exception {
        // Each contact is given as id, name, phone and a null last field. The first contact's
        // number is the first saved moler's phone, so that person is listed only once, as a moler.
        DeviceContacts.set(new String[]{"10", "Avi", "+1 555-200-0000", null}, new String[]{"21", "Carl", "+1 555-300-0001", null});
        cameras();
        String user = registeredUser("male");
        String[] molers = savedMolers("Avi", "Bea");
        MainActivity main = startMain(null).get();
        // The nanoTime suffix makes the caption unique, so the push found later belongs to this
        // run.
        String caption = "look " + System.nanoTime();
        captureAndAccept(main, caption);

        // Molers first, then the contacts who are not.
        ListView list = picker(main, 4);
        // Four rows: the blank one, the two molers, then the contact who is not a moler.
        assertEquals(List.of("", "Avi", "Bea", "Carl"), rows(list));
        main.findViewById(R.id.doneButton).performClick();
        // Done with no one selected only shows a toast and stays on the picker.
        assertEquals(main.getString(R.string.no_moler_selected_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.txtMolerName)).setText("bE");
        // The filter ignores case: "bE" leaves only Bea after the blank row.
        assertTrue(Host.waitFor(() -> rows(list).equals(List.of("", "Bea")), 5000));
        // The selection is made while filtered. Clearing the filter keeps it. Tapping position 1
        // twice then turns Avi on and back off, and tapping the contact at 3 sets no flag, so only
        // Bea* remains.
        tap(list, 1);
        ((EditText) main.findViewById(R.id.txtMolerName)).setText("");
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
        tap(list, 1);
        tap(list, 1);
        tap(list, 3);
        assertEquals(List.of("", "Avi", "Bea*", "Carl"), rows(list));

        // The picker's invite button starts the invite composer; a contact who is not a user gets
        // an SMS invite.
        main.findViewById(R.id.invite_button).performClick();
        // This get consumes the composer's start, so the next check sees the SMS intent and not
        // this one.
        assertEquals(12345, shadowOf(main).getNextStartedActivityForResult().requestCode);
        list.getAdapter().getView(3, null, list).findViewById(R.id.invite).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The SMS target is the contact's number with only its digits kept.
        assertEquals(Uri.parse("smsto:15553000001"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").endsWith(main.getString(R.string.share_link)));

        // The current network is kept so that it can be restored once the offline case is checked.
        NetworkInfo network = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        assertTrue(shown(main, R.id.no_connection));
        // While offline, Done shows the no-connection toast instead of sending.
        main.findViewById(R.id.doneButton).performClick();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        setNetwork(network);
        assertFalse(shown(main, R.id.no_connection));

        main.findViewById(R.id.doneButton).performClick();
        // With a selection and a network, Done shows the sent text, removes the picker and returns
        // to the camera surface.
        assertTrue(shown(main, R.id.wallpaper_sent_view));
        Host.idle(100);
        assertNull(main.getFragmentManager().findFragmentByTag("friends_picker"));
        assertTrue(shown(main, R.id.surfaceView));
        // The sent animation ends by hiding its text again.
        assertTrue(Host.waitFor(() -> !shown(main, R.id.wallpaper_sent_view), 5000));
        // The sound pool is read from the activity's field by reflection, so the shadow can
        // confirm the sent sound played.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool")).wasResourcePlayed(R.raw.sent_sound));

        sendRequest();
        // sendRequest waits for the sender service's intent, and runServices must run exactly that
        // one.
        assertEquals(1, Host.runServices());
        JSONArray[] pushes = new JSONArray[1];
        // The one-slot array lets the lambda keep the last query result. The push is looked up on
        // the channel of the selected moler, the second saved one.
        assertTrue("sent", until(() -> (pushes[0] = ServerRows.find("PushRecord", "{\"channel\":\"user_" + molers[1] + "\"}")).length() > 0, 20000));
        JSONObject data = pushes[0].getJSONObject(0).getJSONObject("data");
        assertEquals(user, data.getString("sender_object_id"));
        assertEquals(caption, data.getString("image_caption"));
        assertTrue(data.getString("image_url").startsWith("http://127.0.0.1:1337/parse/files/"));
        // Exactly one upload row carries the guid named in the push.
        assertEquals(1, ServerRows.find("ImageUpload", "{\"guid\":\"" + data.getString("image_guid") + "\"}").length());
        // The first moler was toggled off, so no push reaches that moler's channel.
        assertEquals(0, ServerRows.find("PushRecord", "{\"channel\":\"user_" + molers[0] + "\"}").length());
    }

    @Test
    public void friendWhoJustJoinedIsPreSelected() throws Exception {
        cameras();
        registeredUser("female");
        String[] molers = savedMolers("Avi", "Bea");
        // The friend-joined notification was tapped; EntryActivity forwards its intent.
        MainActivity main = startMain(IntentUtils.getFriendJoinedIntent(RuntimeEnvironment.getApplication(), "+15552000001")).get();
        assertTrue(Host.waitFor(() -> main.getString(R.string.friend_joined_flow_msg, "Bea").equals(ShadowToast.getTextOfLatestToast()), 5000));
        captureAndAccept(main, "");

        ListView list = picker(main, 3);
        // The preselected friend is moved ahead of the other moler.
        assertEquals(List.of("", "Bea*", "Avi"), rows(list));
        main.findViewById(R.id.doneButton).performClick();
        // sendRequest leaves the service intent queued, and its molers extra holds the chosen
        // recipients.
        List<Moler> recipients = sendRequest().getParcelableArrayListExtra("molers");
        assertEquals(1, recipients.size());
        assertEquals(molers[1], recipients.get(0).getObjectId());
    }

    @Test
    public void lonelyMoleWhenTheSyncFindsNoFriendsAndInvitesAreCounted() throws Exception {
        registeredUser("female");
        ActivityController<MainActivity> controller = startMain(null);
        MainActivity main = controller.get();
        // The sync is due at the first start; this phone has no contacts.
        assertEquals(1, Host.runServices());
        assertTrue(Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("lonely_mole") != null, 5000));
        assertTrue(Host.screen(main).contains(main.getString(R.string.you_re_a_lonely_mole_f)));

        // A random count from 100 to 999 keeps this run's counter apart from rows left by earlier
        // runs. The check then needs exactly one more.
        int invites = 100 + (int) (Math.random() * 900);
        int before = invitesCounted(invites);
        main.findViewById(R.id.inviteButton).performClick();
        invite(controller, invites);
        // The event reaches the server rows some time after the result, hence the long wait.
        assertTrue("counted", until(() -> invitesCounted(invites) == before + 1, 40000));
        // The lonely mole that prompted the invite is gone; the resume's look-up, still finding no
        // friends, shows one again (the sync is not due), not a second on top.
        Host.idle(1000);
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        // The drawer's invite item starts the same composer.
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.invite, 0);
        // Zero invites gives an empty target array. This call only checks that the drawer starts
        // the composer.
        invite(controller, 0);
        // With no friends, an accepted picture also ends at the lonely mole.
        cameras();
        captureAndAccept(main, "");
        // With no friends, the picker's tag holds a LonelyMoleFragment instead of a picker.
        assertTrue(Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("friends_picker") instanceof LonelyMoleFragment, 5000));
    }
}
