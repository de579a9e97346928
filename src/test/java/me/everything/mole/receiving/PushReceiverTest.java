/*
 * Follows pushes from their arrival as a Parse broadcast to what the phone then shows: the system
 * wallpaper, notification 999 for a sender among the saved molers or 798 for an unknown one,
 * ImageDownloadService log lines on failure, and the friend-joined notification. Each test first
 * builds the server side with real ParseController calls: users, a contact sync and sendAs for the
 * sender's send. It then switches the stored user to the recipient, takes the single push recorded
 * on the recipient's channel with pushFor and hands it to deliver, after which Host.runServices()
 * runs the services the receiver started. Notification taps are followed through openMain, and
 * assertPickerStartsWithSelected checks where the tap ends up.
 */
package me.everything.mole.receiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import me.everything.mole.DeviceContacts;
import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.ServerRows;
import me.everything.mole.database.Moler;
import me.everything.mole.ui.activities.AddToContactsActivity;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.OnWallpaperChangedActivity;
import me.everything.mole.ui.activities.permissions.PermissionsActivity;

import unnamed.MolerDataStore;
import unnamed.ParseController;
import unnamed.ParseModels;
import unnamed.PreferencesManager;
import unnamed.WeightedItem;

/**
 * Receiving a wallpaper or a friend-joined push, adding an unknown sender to the contacts and the
 * mole back from the notification, from the manifest's push receiver on, with the push data the
 * server stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Shared by phone() and contact(), so each test gets new numbers and its users and pushes do
     * not match rows left by other tests.
     */
    private static final Random RANDOM = new Random();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
        // Runs before every test so that opening MainActivity from a notification is not held up
        // by the intro.
        PreferencesManager.getInstance(app).setShowIntro(false);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void wallpaperFromAKnownSenderIsSetAndItsNotificationLeadsToMoleBack() throws Exception {
        ParseModels.UserObject me = serverUser("Robin", "male");
        ParseModels.UserObject sender = serverUser("Sam", "male");
        // Syncing Robin's own contact returns Robin as a Moler, which is the recipient type
        // sendToFriends takes.
        Moler robin = ParseController.syncContacts(Arrays.asList(contact("Robin", me)))[0];
        String guid = UUID.randomUUID().toString();
        // The upload ties the image to the guid, so the push carries both the guid and the
        // returned URL.
        String url = ParseController.uploadBitmap(Files.readAllBytes(Paths.get("stubs/photo-search/images/night.png")), guid);
        // sendAs stores the sender as the current user, so the stored user has to be switched back
        // to Robin afterwards, before the push is delivered.
        sendAs(sender, robin, url, "Hi from Sam");
        PreferencesManager.getInstance(app).setUser(me);
        // In this phone's contacts the sender is "Sammy", a moler.
        Moler sammy = saveMolers(contact("Sammy", sender))[0];

        JSONObject push = pushFor("user_" + me.getObjectId());
        assertEquals(guid, push.getString("image_guid"));
        // Without image_url the receiver has to find the image by its guid on the server; the
        // failure test shows that lookup logging "no image url for guid" when the guid is unknown.
        push.remove("image_url");
        deliver(push);
        // Exactly one service must have been started by the broadcast.
        assertEquals(1, Host.runServices());
        // Waits up to 30 s because the download and the wallpaper change run in the background
        // before the notification is posted.
        assertTrue(Host.waitFor(() -> notification(999) != null, 30000));

        // Kept, since the same bitmap is later given to the picker as the taken picture.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(270, wallpaper.getWidth());
        assertEquals(480, wallpaper.getHeight());
        Notification notification = notification(999);
        // The title uses the phone's own contact name "Sammy", not the "Sam" the sender put in the
        // push.
        assertEquals("Sammy moled you!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sammy says: Hi from Sam", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        MainActivity main = openMain();
        OnWallpaperChangedActivity changed = (OnWallpaperChangedActivity) Host.follow();
        // The screen gets Sammy's locally stored "+" phone, not the digits-only number from the
        // push.
        assertEquals(sammy.getPhone(), changed.getIntent().getStringExtra("me.everything.mole.friend_phone"));
        assertTrue(Host.screen(changed).contains("Hi from Sam"));
        ImageView preview = (ImageView) changed.findViewById(R.id.preview);
        assertTrue(Host.waitFor(() -> preview.getDrawable() != null, 20000));
        assertEquals(View.GONE, changed.findViewById(R.id.loader).getVisibility());

        ListView actions = (ListView) changed.findViewById(R.id.buttons_list);
        actions.performItemClick(null, 0, 0);
        // Item 0 returns result code 801. Handing it back to MainActivity makes it toast and open
        // the picker with Sammy first.
        assertEquals(801, shadowOf(changed).getResultCode());
        Host.returnResult(main, changed);
        assertEquals("Pick a picture for Sammy", ShadowToast.getTextOfLatestToast());
        assertPickerStartsWithSelected(main, wallpaper, "Sammy");
    }

    @Test
    public void wallpaperFromAnUnknownSenderOffersToAddTheSenderToContacts() throws Exception {
        ParseModels.UserObject me = serverUser("Robin", "male");
        ParseModels.UserObject stranger = serverUser("Stan", "male");
        Moler robin = ParseController.syncContacts(Arrays.asList(contact("Robin", me)))[0];
        sendAs(stranger, robin, "http://127.0.0.1:8089/images/forest.png", "Guess who");
        PreferencesManager.getInstance(app).setUser(me);

        deliver(pushFor("user_" + me.getObjectId()));
        // The service count is not checked here; the wait on notification 798 stands in for it.
        Host.runServices();
        assertTrue(Host.waitFor(() -> notification(798) != null, 30000));

        assertEquals(270, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        // An unknown sender still gets the wallpaper set (width 270), but only the 798
        // notification, never 999.
        assertNull(notification(999));
        Notification notification = notification(798);
        assertEquals("Stan changed your wallpaper", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text starts with a newline and labels the caption; the title carries the sender's
        // name instead.
        assertEquals("\nCaption: Guess who", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String where = new JSONObject().put("name", "wallpaperReceivedFromUnknownSender")
                .put("dimensions.senderObjectId", stranger.getObjectId()).toString();
        // Both the event name and the sender's object id must match, so only this test's analytics
        // row is counted.
        assertTrue(Host.waitFor(() -> rows("AnalyticsEvent", where).length() == 1, 20000));

        assertEquals("Add to contacts", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        Activity add = Host.follow();
        assertTrue(add instanceof AddToContactsActivity);
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("Stan", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The sender's stored phone is digits only; the insert intent gets it with a leading "+".
        assertEquals("+" + stranger.getPhone(), insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // Opening AddToContactsActivity cancels notification 798 and then finishes the activity.
        assertNull(notification(798));
        assertTrue(add.isFinishing());
    }

    @Test
    public void failedDownloadsAreLoggedAndNothingIsShown() throws Exception {
        ParseModels.UserObject me = serverUser("Robin", "male");
        ParseModels.UserObject sender = serverUser("Sam", "male");
        Moler robin = ParseController.syncContacts(Arrays.asList(contact("Robin", me)))[0];
        // A random file name under /images/ makes the download fail, and the caption is empty.
        sendAs(sender, robin, "http://127.0.0.1:8089/images/missing-" + UUID.randomUUID() + ".png", "");
        PreferencesManager.getInstance(app).setUser(me);
        JSONObject push = pushFor("user_" + me.getObjectId());

        deliver(push);
        Host.runServices();
        assertTrue(Host.waitFor(() -> logged("failed downloading"), 30000));

        // Without a URL, an unknown guid finds none on the server.
        push.remove("image_url");
        // A new random guid is unknown to the server, so the guid lookup finds no URL.
        push.put("image_guid", UUID.randomUUID().toString());
        deliver(push);
        Host.runServices();
        assertTrue(Host.waitFor(() -> logged("no image url for guid"), 30000));

        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Neither failure may set a wallpaper or post a notification; the rate-us reminder is left
        // out by notifications().
        assertEquals(0, notifications().size());
    }

    @Test
    public void friendJoinedNotificationLeadsToMainWithThatFriendPreSelected() throws Exception {
        ParseModels.UserObject me = serverUser("Robin", "male");
        PreferencesManager.getInstance(app).setUser(me);
        // The friend registers; the server tells the phones that have the number among their contacts.
        ParseModels.UserObject friend = serverUser("Fran", "female");
        // Puts the friend on this phone as "Frankie", with the "+" form of the friend's
        // digits-only number.
        DeviceContacts.set(new String[]{"7", "Frankie", "+" + friend.getPhone()});
        // The friend-joined channel is "f_" followed by the "+" phone, the same form
        // subscribeToNonMolers uses for contacts who are not molers yet.
        JSONObject push = pushFor("f_+" + friend.getPhone());
        assertEquals("friend_joined", push.getString("push_type"));

        // The receiver's own sync stores the friend; main looks the friend up before the tap's sync runs.
        deliver(push);
        assertEquals(1, Host.runServices());
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        // The title uses the device's contact name "Frankie", not the "Fran" registered on the
        // server.
        assertEquals("Frankie joined Mole", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Send her a wallpaper!", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shown.get(0).contentIntent.send();
        MainActivity main = openMain();
        assertTrue(Host.waitFor(() -> "Pick a picture for Frankie".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A blank 270 by 480 RGB_565 bitmap serves as the taken picture; only the picker's first
        // entry matters here.
        assertPickerStartsWithSelected(main, Bitmap.createBitmap(270, 480, Bitmap.Config.RGB_565), "Frankie");
    }

    /** A US mobile-style number as the app stores it: digits with the country code, no "+". */
    private static String phone() {
        // Gives "1650" followed by seven digits from 2000000 to 8999999; for example, nextInt
        // returning 1234567 gives "16503234567".
        return "1650" + (2000000 + RANDOM.nextInt(7000000));
    }

    /** A registered user on the server, with a new number. */
    private static ParseModels.UserObject serverUser(String name, String gender) throws Exception {
        ParseModels.UserObject user = new ParseModels.UserObject(phone(), name, gender);
        // Saved before returning, so getObjectId() and the "user_" channel built from it are set.
        user.save();
        return user;
    }

    /** The contact a phone holds for a user, in E.164 as the sync reads contacts. */
    private static ParseModels.RemoteContact contact(String name, ParseModels.UserObject user) {
        ParseModels.RemoteContact contact = new ParseModels.RemoteContact();
        contact.name = name;
        // Users store their number without "+", so the contact gets the "+" form that the sync and
        // the contacts both use.
        contact.phone = "+" + user.getPhone();
        contact.id = String.valueOf(RANDOM.nextInt(1000));
        return contact;
    }

    /** What the contacts sync does with this phone's contacts: asks the server, keeps the molers. */
    private static Moler[] saveMolers(ParseModels.RemoteContact... contacts) throws Exception {
        Moler[] molers = ParseController.syncContacts(Arrays.asList(contacts));
        // Storing the molers with their contacts is what lets the receiver find the sender on this
        // phone.
        MolerDataStore.getInstance().saveMolers(molers, Arrays.asList(contacts));
        return molers;
    }

    /** The sender's phone sending a wallpaper, as WallpaperSenderService does. */
    private void sendAs(ParseModels.UserObject sender, Moler recipient, String url, String caption) {
        PreferencesManager.getInstance(app).setUser(sender);
        // Fails the test at once if the send reports failure, before any push is looked for.
        assertTrue(ParseController.sendToFriends(sender.getName(), sender.getPhone(), url, Arrays.asList(recipient), caption));
    }

    /** The data of the one push the server recorded on the channel. */
    private static JSONObject pushFor(String channel) throws Exception {
        JSONArray pushes = ServerRows.find("PushRecord", new JSONObject().put("channel", channel).toString());
        // Exactly one push per channel, which holds because every channel is built from a new user
        // id or phone.
        assertEquals(1, pushes.length());
        return pushes.getJSONObject(0).getJSONObject("data");
    }

    /**
     * Turns checked exceptions into unchecked ones so the call can be used inside a waitFor
     * lambda.
     */
    private static JSONArray rows(String className, String where) {
        try {
            return ServerRows.find(className, where);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Delivers the push as Parse does: a broadcast that the manifest routes to the app's receiver. */
    private static void deliver(JSONObject data) throws Exception {
        Host.broadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString()));
    }

    private Notification notification(int id) {
        // Returns null until a notification with that id is posted, which is what the waits poll
        // for.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The notifications shown, but the rate-us reminder (333) that the app's first starts show. */
    private List<Notification> notifications() {
        return Arrays.stream(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
                .filter(shown -> shown.getId() != 333).map(StatusBarNotification::getNotification).collect(Collectors.toList());
    }

    private static boolean logged(String message) {
        // Matches by prefix, since the log lines go on past the asserted words.
        return ShadowLog.getLogsForTag("ImageDownloadService").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    /** Follows a notification tap: launch gate, permissions (all granted), then the main screen. */
    private MainActivity openMain() throws Exception {
        // Granted before the entry screen runs, so the permissions screen can return at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity entry = Host.follow();
        assertTrue(entry instanceof EntryActivity);
        // Waits for the entry screen's next start without taking it from the queue, so
        // Host.follow() can take it next.
        assertTrue(Host.waitFor(started(), 20000));
        Activity permissions = Host.follow();
        assertTrue(permissions instanceof PermissionsActivity);
        // The permissions result must reach the entry screen before it starts MainActivity.
        Host.returnResult(entry, permissions);
        Activity main = Host.follow();
        assertTrue(main instanceof MainActivity);
        return (MainActivity) main;
    }

    private BooleanSupplier started() {
        return () -> shadowOf(app).peekNextStartedActivity() != null;
    }

    /** Accepts a picture as the camera would and checks the picker opens with the friend selected first. */
    private static void assertPickerStartsWithSelected(MainActivity main, Bitmap picture, String name) {
        // Sets the picture directly and presses accept, which moves the flow on to the friends
        // list.
        main.getFlowController().setBitmap(picture);
        main.acceptPictureButton.performClick();
        assertTrue(Host.waitFor(() -> {
            ListView list = (ListView) main.findViewById(R.id.friendsListView);
            // Waits for more than one row so that position 1, the one checked as the first friend,
            // exists.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
        }, 10000));
        WeightedItem first = (WeightedItem) ((ListView) main.findViewById(R.id.friendsListView)).getAdapter().getItem(1);
        assertEquals(name, first.getName());
        // The friend from the notification must come first and be flagged as selected.
        assertTrue(first.isFlagged());
    }
}
