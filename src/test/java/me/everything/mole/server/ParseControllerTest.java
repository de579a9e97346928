/*
 * Tests ParseController and AuthPresenter's registration against the server reached through Host,
 * checking results by reading server rows with ServerRows.find. Blocking calls go through
 * inBackground, and callback calls through checkRegistered or fetchImageUrl, which keep the first
 * result in an AtomicReference and poll until it is set. Most tests call register first, because
 * the user id that later calls read from PreferencesManager exists only once registration has
 * finished. The push test closes the loop by broadcasting each recorded push and reading the
 * started ImageDownloadService intent back as ImageShareInfo.
 */
package me.everything.mole.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.parse.ParseInstallation;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import me.everything.mole.Host;
import me.everything.mole.ServerRows;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.enums.Gender;
import me.everything.mole.exceptions.MoleException;
import me.everything.mole.exceptions.parse.ParseIsGetImageUrlMethodCallException;
import me.everything.mole.services.ImageDownloadService;
import unnamed.AnalyticsHelper;
import unnamed.AuthPresenter;
import unnamed.MolerDataStore;
import unnamed.ParseController;
import unnamed.ParseModels;
import unnamed.PreferencesManager;
import unnamed.ResultCallback;
import unnamed.UuidFactory;

/**
 * ParseController against the running Parse server stand-in, called as the app calls it: blocking
 * calls from a worker thread, callbacks back on the main looper. Data is random per test, since
 * the server is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseControllerTest {

    /**
     * Used for phones, image bytes and friend ids, so rows from other runs on the same server do
     * not match this run's queries.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void registrationSavesUserAndInstallationThenServerKnowsThePhoneAndHeartbeatLands() throws Exception {
        MoleApplication app = MoleApplication.getInstance();
        String phone = register("Ruth", Gender.GIRL);
        String userId = app.getManager().getUserId();

        // The server row is found by the digits-only phone that register returns.
        JSONArray users = ServerRows.find("MoleUserObject", "{\"phone\":\"" + phone + "\"}");
        assertEquals(1, users.length());
        assertEquals(userId, users.getJSONObject(0).getString("objectId"));
        assertEquals("Ruth", users.getJSONObject(0).getString("name"));
        // Gender.GIRL is stored on the server as the string "female".
        assertEquals("female", users.getJSONObject(0).getString("gender"));
        JSONObject installation = installationRow();
        assertEquals(userId, installation.getJSONObject("user").getString("objectId"));
        // The installation row links to the new user and carries this device's UUID, which is how
        // the server knows the phone.
        assertEquals(app.getDeviceUuid(), installation.getString("device_id"));

        assertEquals(Boolean.TRUE, checkRegistered(phone));
        // A fresh random number must come back FALSE rather than as an error, which would fail the
        // cast in checkRegistered.
        assertEquals(Boolean.FALSE, checkRegistered(randomPhone()));

        ParseController.updateHeartbeat(app);
        // optInt gives 0 while the field is absent, so this waits until the heartbeat lands as
        // exactly 1.
        assertTrue(Host.waitFor(() -> installationRow().optInt("heartbeat") == 1, 20000));
        assertEquals(1, app.getManager().getHeartbeatCount());
    }

    @Test
    public void syncContactsReturnsTheUsersAsMolersAndSubscribesToTheOthers() throws Exception {
        register("Adam", Gender.BOY);
        String userId = MoleApplication.getInstance().getManager().getUserId();
        String bobPhone = randomPhone();
        String carolPhone = randomPhone();
        // Other users are saved off the main thread because save() blocks.
        String bobId = inBackground(() -> saveUser(bobPhone, "Bob", "male"));
        String carolId = inBackground(() -> saveUser(carolPhone, "Carol", "female"));
        String xPhone = "+" + randomPhone();
        String yPhone = "+" + randomPhone();
        List<ParseModels.RemoteContact> contacts = Arrays.asList(contact("1", "Bobby", "+" + bobPhone),
                contact("2", "Xena", xPhone), contact("3", "Carol C", "+" + carolPhone), contact("4", "Yuri", yPhone));

        // Only contacts whose phone belongs to a user come back, in contact order: Bobby (id "1")
        // and Carol C. Xena and Yuri are dropped.
        Moler[] molers = inBackground(() -> ParseController.syncContacts(contacts));
        assertEquals(2, molers.length);
        assertEquals(bobId, molers[0].getObjectId());
        assertEquals(Gender.BOY.getKey(), molers[0].getGender());
        assertEquals("1", molers[0].getContact().getId());
        // The moler's name and "+" phone come from the phone's contact, not from the server's
        // "Bob".
        assertEquals("Bobby", molers[0].getName());
        assertEquals("+" + bobPhone, molers[0].getPhone());
        assertEquals(carolId, molers[1].getObjectId());
        assertEquals(Gender.GIRL.getKey(), molers[1].getGender());
        assertEquals("Carol C", molers[1].getName());

        inBackground(() -> {
            ParseController.subscribeToNonMolers(molers, contacts);
            return null;
        });
        JSONArray channels = installationRow().getJSONArray("channels");
        // The user's own "user_" channel comes first, then one "f_" channel per non-moler in
        // contact order, each with the "+" phone.
        assertEquals(Arrays.asList("user_" + userId, "f_" + xPhone, "f_" + yPhone), strings(channels));
    }

    @Test
    public void uploadedImageIsFoundByGuidAndSentToEachFriendAsAPushTheReceiverReads() throws Exception {
        MoleApplication app = MoleApplication.getInstance();
        String phone = register("Sam", Gender.BOY);
        String userId = app.getManager().getUserId();
        byte[] bytes = new byte[2048];
        // Random bytes serve only to prove the download returns the upload byte for byte.
        RANDOM.nextBytes(bytes);
        String guid = UuidFactory.randomUuid().toString();

        String url = inBackground(() -> ParseController.uploadBitmap(bytes, guid));
        assertNotNull(url);
        // Downloads from the returned URL directly; try-with-resources closes the stream even if
        // the comparison fails.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(url, inBackground(() -> ParseController.getImageUrl(guid)));
        // The blocking lookup returns null for an unknown guid.
        assertNull(inBackground(() -> ParseController.getImageUrl(UuidFactory.randomUuid().toString())));
        assertEquals(url, fetchImageUrl(guid));
        Object unknown = fetchImageUrl(UuidFactory.randomUuid().toString());
        // The callback form reports an unknown guid as this exception, and the message shows what
        // came back instead.
        assertTrue(String.valueOf(unknown), unknown instanceof ParseIsGetImageUrlMethodCallException);

        // Random ids keep each friend's "user_" channel unique, so exactly one push is found for
        // each.
        String friend1 = "f1" + RANDOM.nextInt(1 << 30);
        String friend2 = "f2" + RANDOM.nextInt(1 << 30);
        // Friends are read in the MolersTable JSON form, with gender 1 for Fay and 0 for Gus.
        List<Moler> friends = Arrays.asList(app.getJsonHelper().fromJson("{\"molers\":["
                + "{\"objectId\":\"" + friend1 + "\",\"gender\":1,\"contact\":{\"id\":\"5\",\"name\":\"Fay\",\"phone\":\"+15550001\"}},"
                + "{\"objectId\":\"" + friend2 + "\",\"gender\":0,\"contact\":{\"id\":\"6\",\"name\":\"Gus\",\"phone\":\"+15550002\"}}]}",
                MolerDataStore.MolersTable.class).molers);
        assertTrue(inBackground(() -> ParseController.sendToFriends("Sam", phone, url, friends, "for you")));

        for (String friend : new String[]{friend1, friend2}) {
            JSONArray pushes = ServerRows.find("PushRecord", "{\"channel\":\"user_" + friend + "\"}");
            assertEquals(1, pushes.length());
            JSONObject data = pushes.getJSONObject(0).getJSONObject("data");

            Host.broadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                    .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data.toString()));
            Intent started;
            do {
                // Binds to services not on this host are listed here too, without a component.
                started = shadowOf(app).getNextStartedService();
            } while (started.getComponent() == null);
            assertEquals(ImageDownloadService.class.getName(), started.getComponent().getClassName());
            // Reading the extras back as ImageShareInfo checks that every field of the push
            // reaches the download service.
            ParseModels.ImageShareInfo info = new ParseModels.ImageShareInfo(started.getExtras());
            assertEquals(userId, info.getSenderObjectId());
            assertEquals("Sam", info.getSenderName());
            assertEquals(phone, info.getSenderPhone());
            assertEquals(url, info.getImageUrl());
            assertEquals(guid, info.getImageGuid());
            assertEquals("for you", info.getImageCaption());
        }
    }

    @Test
    public void socialGraphNeedsAUserThenIsCreatedOnceAndUpdated() throws Exception {
        PreferencesManager prefs = MoleApplication.getInstance().getManager();
        List<ParseModels.ContactPair> first = Arrays.asList(new ParseModels.ContactPair("Ann", "+15550101"));
        // With no registered user yet, saving the graph returns false.
        assertFalse(inBackground(() -> ParseController.saveSocialGraph(first)));

        register("Gil", Gender.BOY);
        String pointer = "{\"userObject\":{\"__type\":\"Pointer\",\"className\":\"MoleUserObject\",\"objectId\":\""
                + prefs.getUserId() + "\"}}";
        assertTrue(inBackground(() -> ParseController.saveSocialGraph(first)));
        JSONArray rows = ServerRows.find("MolerContacts", pointer);
        assertEquals(1, rows.length());
        String rowId = rows.getJSONObject(0).getString("objectId");
        // The created row's id is stored locally, which is how the next save finds the same row.
        assertEquals(rowId, prefs.getContactsListId());
        // The graph is kept as a JSON string with short keys: "cntcts", "n" for the name and "p"
        // for the phone.
        assertEquals("{\"cntcts\":[{\"n\":\"Ann\",\"p\":\"+15550101\"}]}", rows.getJSONObject(0).getString("graph"));

        List<ParseModels.ContactPair> second = Arrays.asList(new ParseModels.ContactPair("Ann", "+15550101"),
                new ParseModels.ContactPair("Ben", "+15550102"));
        assertTrue(inBackground(() -> ParseController.saveSocialGraph(second)));
        rows = ServerRows.find("MolerContacts", pointer);
        assertEquals(1, rows.length());
        // The second save updates the same row rather than adding one: still one row, same
        // objectId, new graph.
        assertEquals(rowId, rows.getJSONObject(0).getString("objectId"));
        assertEquals("{\"cntcts\":[{\"n\":\"Ann\",\"p\":\"+15550101\"},{\"n\":\"Ben\",\"p\":\"+15550102\"}]}",
                rows.getJSONObject(0).getString("graph"));
    }

    @Test
    public void trackedEventReachesTheServerThroughTheLoggersSetAtStart() {
        // A unique source makes the query below match only this event.
        String source = "test-" + UuidFactory.randomUuid();
        AnalyticsHelper.getInstance().trackAddToContacts(source);

        String where = "{\"name\":\"AddToContacts\",\"dimensions.source\":\"" + source + "\"}";
        assertTrue(Host.waitFor(() -> rows("AnalyticsEvent", where) == 1, 20000));
    }

    /**
     * Delivers a push as Parse does, a broadcast to the app's receiver for it. Robolectric records
     * broadcasts to receivers declared in the manifest without running them, so the host's part is
     * done here: the declared receiver is made and given the intent.
     */
    /**
     * Registers as the registration screen does: the verified phone is stored (Digits' "+" form),
     * then AuthPresenter registers the name and gender and stores the user. Returns the stored phone.
     */
    private static String register(String name, Gender gender) {
        MoleApplication app = MoleApplication.getInstance();
        String phone = randomPhone();
        // Stored in the "+" form first; once registration is done the stored phone must be digits
        // only, e.g. "+15551234567" becomes "15551234567".
        app.getManager().setPhoneNumber("+" + phone);
        new AuthPresenter().registerUser(name, gender);
        // Registration runs asynchronously, so this waits for the registered flag for up to 20 s.
        assertTrue(Host.waitFor(() -> app.getManager().isRegisteredUser(), 20000));
        assertEquals(phone, app.getManager().getPhoneNumber());
        return phone;
    }

    private static Boolean checkRegistered(String phone) {
        // Holds either the Boolean or the exception; any non-null value means the callback ran. An
        // error fails the test at the cast below.
        AtomicReference<Object> result = new AtomicReference<>();
        ParseController.checkRegisteredOnParse(phone, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result.set(value);
            }

            @Override
            public void onError(MoleException e) {
                result.set(e);
            }
        });
        assertTrue(Host.waitFor(() -> result.get() != null, 20000));
        return (Boolean) result.get();
    }

    /** The URL on success, the exception on error. */
    private static Object fetchImageUrl(String guid) {
        // The same non-null-means-done pattern, but the raw value is returned so callers can check
        // for an exception.
        AtomicReference<Object> result = new AtomicReference<>();
        ParseController.fetchImageUrl(guid, new ResultCallback<String>() {
            @Override
            public void onSuccess(String url) {
                result.set(url);
            }

            @Override
            public void onError(MoleException e) {
                result.set(e);
            }
        });
        assertTrue(Host.waitFor(() -> result.get() != null, 20000));
        return result.get();
    }

    private static int rows(String className, String where) {
        try {
            // Returns the count of matches, wrapping checked exceptions for use in waitFor
            // lambdas.
            return ServerRows.find(className, where).length();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** This device's installation row on the server. */
    private static JSONObject installationRow() {
        try {
            // The row is found by the SDK's current installation id, and exactly one must exist.
            String id = ParseInstallation.getCurrentInstallation().getInstallationId();
            JSONArray rows = ServerRows.find("_Installation", "{\"installationId\":\"" + id + "\"}");
            assertEquals(1, rows.length());
            return rows.getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Another user of the app, saved as its registration saves one. */
    private static String saveUser(String phone, String name, String gender) throws Exception {
        ParseModels.UserObject user = new ParseModels.UserObject(phone, name, gender);
        user.save();
        return user.getObjectId();
    }

    private static ParseModels.RemoteContact contact(String id, String name, String phone) {
        ParseModels.RemoteContact contact = new ParseModels.RemoteContact();
        contact.id = id;
        contact.name = name;
        contact.phone = phone;
        return contact;
    }

    /**
     * Copies the JSONArray into a List so it can be compared with assertEquals.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** Digits only, as the app stores a user's phone; unique enough for a shared server. */
    private static String randomPhone() {
        // Adds a ten-digit number from 1000000000 to 9999999998 after "1"; for example, nextDouble
        // returning 0.5 gives 1000000000 + 4499999999, so "15499999999".
        return "1" + (1000000000L + (long) (RANDOM.nextDouble() * 8999999999L));
    }

    /** Runs a blocking call on a worker thread, as the app's services and tasks do, while the main looper runs. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        // FutureTask records the result or the exception, and task.get() returns it or rethrows it
        // wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // Polls isDone for up to 30 s instead of blocking on get(), so Host.waitFor can keep the
        // main looper going for callbacks the work needs.
        assertTrue(Host.waitFor(task::isDone, 30000));
        return task.get();
    }
}
