package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.enums.Gender;
import me.everything.mole.exceptions.JsonResponseParsingException;
import me.everything.mole.exceptions.MoleException;
import me.everything.mole.exceptions.parse.ParseGetImageUrlException;
import me.everything.mole.exceptions.parse.ParseIsGetImageUrlMethodCallException;
import me.everything.mole.exceptions.parse.ParseRegisterNewUserException;
import me.everything.mole.exceptions.parse.ParseSaveFileException;
import me.everything.mole.exceptions.parse.ParseSendToFriendsMethodCallException;
import me.everything.mole.exceptions.parse.ParseSocialGraphException;
import me.everything.mole.exceptions.parse.ParseSubscribeToNonMolersException;
import me.everything.mole.exceptions.parse.ParseSyncContactsMethodCallException;
import me.everything.mole.exceptions.parse.ParseUploadImageException;

/**
 * Methods without a callback block on network or datastore calls, so they must run off the UI
 * thread. Failures are logged to Mint and turned into null, false or a typed exception rather than
 * a ParseException.
 */
@SuppressWarnings("unused")
public class ParseController {

    private static final String TAG = ParseController.class.getSimpleName();

    /**
     * Runs in the background. The callback gets the cloud function's String result, or a
     * ParseIsGetImageUrlMethodCallException that wraps the ParseException and is also logged to
     * Mint.
     */
    public static void fetchImageUrl(String imageGuid, final ResultCallback<String> callback) {
        Log.d(TAG, "[Request] ---> getImageUrl (imageGuid=" + imageGuid + ")");

        ParseCloud.callFunctionInBackground("getImageUrl", EventParams.ImageParams.forImageGuid(imageGuid), new FunctionCallback() {

            @Override
            public void done(Object s, ParseException e) {
                handleResponse((String) s, e);
            }

            // Both done overloads go through handleResponse, so success and failure are handled in
            // one place.
            @Override
            public void done(Object s, Throwable e) {
                handleResponse((String) s, (ParseException) e);
            }

            public void handleResponse(String response, ParseException e) {
                if (e == null) {
                    Log.d(TAG, "[Response] <--- getImageUrl SUCCESS (response=" + response + ")");
                    callback.onSuccess(response);
                } else {
                    Log.e(TAG, "[Response] <--- getImageUrl FAILURE (exc=" + e + ")");
                    ParseIsGetImageUrlMethodCallException innerException = new ParseIsGetImageUrlMethodCallException("[ParseController] failed getting image url", e);
                    Mint.logException(innerException);
                    callback.onError(innerException);
                }
            }
        });
    }

    /**
     * Blocks until the cloud function returns. The result is true unless callFunction throws; the
     * function's return value is never inspected. userId is null when getUserObjectId finds no id.
     */
    public static boolean sendToFriends(String senderName, String senderPhone, String imageUrl, List<Moler> molers, String caption) {
        String userId = getUserObjectId();
        Log.d(TAG, "sendToFriends (" + userId + " >> " + molers + " :: " + imageUrl + ")");
        boolean success;
        try {
            // Set before the call so that the catch block is the only path to false.
            success = true;
            ParseCloud.callFunction("sendToFriends", EventParams.ShareParams.forShare(userId, senderName, senderPhone, molers, imageUrl, caption));
        } catch (ParseException e) {
            ParseSendToFriendsMethodCallException parseException = new ParseSendToFriendsMethodCallException("[ParseController] failed sending wallpaper to friends", e);
            Mint.logException(parseException);
            success = false;
        }
        return success;
    }

    /**
     * Saves the current installation with a new, not-yet-saved user object under "user". On
     * success the callback receives that same userObject instance.
     */
    public static void registerNewUser(String name, Gender gender, final ResultCallback<ParseModels.UserObject> callback) {
        String phone = MoleApplication.getInstance().getManager().getPhoneNumber();

        Log.d(TAG, "registerNewUser() [name=" + name + " phone=" + phone + " gender=" + gender + "]");

        final ParseModels.UserObject userObject = createUserObject(phone, name, gender);
        final ParseInstallation installation = prepareInstallation(userObject);

        Log.d(TAG, "[Request] ---> installation saveInBG");
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d(TAG, "[Response] <--- saveInBG SUCCESS");
                    callback.onSuccess(userObject);
                } else {
                    Log.d(TAG, "[Response] <--- saveInBG FAILURE (e=" + e + ")");
                    ParseRegisterNewUserException parseException = new ParseRegisterNewUserException("[ParseController] failed registering new user", e);
                    Mint.logException(parseException);
                    callback.onError(parseException);
                }
            }
        });
    }

    /**
     * Blocks. A transport error or a null or empty response throws
     * ParseSyncContactsMethodCallException. A body that fails JSON parsing throws
     * JsonResponseParsingException.
     */
    public static Moler[] syncContacts(List<ParseModels.RemoteContact> contacts) throws JsonResponseParsingException, ParseSyncContactsMethodCallException {
        final int contactsCount = contacts.size();

        Log.d(TAG, "[Request] ---> syncContacts (" + contactsCount + ")");
        try {
            String response = (String) ParseCloud.callFunction("syncContacts", EventParams.ContactsParams.forContacts(contacts));
            // Checked before parsing, so an empty body is reported as a sync failure rather than a
            // parse error.
            if (StringUtils.isEmpty(response)) {
                Log.e(TAG, "[Response] <--- syncContacts FAILURE response is null/empty");
                throw new ParseSyncContactsMethodCallException("[ParseController] contacts sync response is null/empty");
            }
            Log.d(TAG, "[Response] <--- syncContacts SUCCESS (response=" + response + ")");
            try {
                MoleApplication app = MoleApplication.getInstance();
                return app.getJsonHelper().fromJson(response, MolerDataStore.MolersTable.class).molers;
            } catch (JsonSyntaxException e) {
                throw new JsonResponseParsingException("[ParseController] parsing molers response error", e);
            }
        } catch (ParseException e) {
            Log.e(TAG, "[Response] <--- syncContacts FAILURE (e=" + e + ")");
            throw new ParseSyncContactsMethodCallException("[ParseController] conatcts sync error", e);
        }
    }

    /**
     * Two blocking saves: first the file, then an ImageUpload row that points to it. The file URL
     * is returned only if both succeed; otherwise the result is null.
     */
    public static String uploadBitmap(byte[] bitmap, String guid) {
        Log.d(TAG, "uploadBitmap(bitmap=" + (bitmap != null) + ")");
        String imageUrl;
        // The stored name is guid plus ".jpg"; for example, guid "abc" gives "abc.jpg".
        final ParseFile parseFile = new ParseFile(guid + ".jpg", bitmap);

        try {
            parseFile.save();
        } catch (ParseException e) {
            Log.e(TAG, "failed saving file into parse storage", e);
            ParseSaveFileException saveFileException = new ParseSaveFileException("[ParseController] save file error", e);
            Mint.logException(saveFileException);
            return null;
        }

        // Read only after save, because the file URL is assigned when the file is saved.
        imageUrl = parseFile.getUrl();

        // Keeping guid and image_url on the same row lets getImageUrl find the URL by guid.
        ParseObject object = new ParseObject("ImageUpload");
        object.put("guid", guid);
        object.put("image_file", parseFile);
        object.put("image_url", imageUrl);

        try {
            object.save();
        } catch (ParseException e) {
            Log.e(TAG, "failed saving ImageUpload object to parse with selected file", e);
            Mint.logException(new ParseUploadImageException("[ParseController] image upload error", e));
            return null;
        }

        Log.d(TAG, "successfully uploaded image file");
        return imageUrl;
    }

    /**
     * Blocks and returns image_url from the first ImageUpload row with a matching guid. Any
     * ParseException gives null, including no match, because getFirst throws when nothing is
     * found.
     */
    public static String getImageUrl(String guid) {
        Log.d(TAG, "[Request] ---> getImageUrl(guid=" + guid + ")");
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ImageUpload");
        query.whereEqualTo("guid", guid);

        String result = null;
        ParseObject object;
        try {
            object = query.getFirst();
            Log.d(TAG, "[Response] <--- getImageUrl SUCCESS");
            result = object.getString("image_url");
        } catch (ParseException e) {
            Log.d(TAG, "[Response] <--- getImageUrl FAILURE (e=" + e + ")");
            Mint.logException(new ParseGetImageUrlException("[ParseController] get image url error", e));
        }

        return result;
    }

    /**
     * Tries the id cached by the manager, then the pinned MoleUserObject, then the local datastore
     * copy. Returns null when none has a value or a query throws. count() is checked first because
     * getFirst throws on an empty result.
     */
    public static String getUserObjectId() {
        try {
            String userId = MoleApplication.getInstance().getManager().getUserId();
            if (!StringUtils.isEmpty(userId)) {
                return userId;
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery("MoleUserObject").fromPin();
            if (query.count() > 0) {
                return query.getFirst().getObjectId();
            }
            ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("MoleUserObject").fromLocalDatastore();
            if (localQuery.count() > 0) {
                return localQuery.getFirst().getObjectId();
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed getting user object id", e);
            Mint.logException(e);
        }

        return null;
    }

    /**
     * Same three-step fallback as getUserObjectId, reading "name".
     */
    public static String getUserName() {
        try {
            String userName = MoleApplication.getInstance().getManager().getUserName();
            if (!StringUtils.isEmpty(userName)) {
                return userName;
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery("MoleUserObject").fromPin();
            if (query.count() > 0) {
                return (String) query.getFirst().get("name");
            }
            ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("MoleUserObject").fromLocalDatastore();
            if (localQuery.count() > 0) {
                return (String) localQuery.getFirst().get("name");
            }
        } catch (ParseException e) {
            Log.e(TAG, "getUserName()", e);
            Mint.logException(e);
        }
        return null;
    }

    /**
     * Same three-step fallback as getUserObjectId, reading "phone".
     */
    public static String getUserPhone() {
        try {
            String result = MoleApplication.getInstance().getManager().getPhoneNumber();
            if (!StringUtils.isEmpty(result)) {
                return result;
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery("MoleUserObject").fromPin();
            if (query.count() > 0) {
                return (String) query.getFirst().get("phone");
            }
            ParseQuery<ParseObject> localQuery = ParseQuery.getQuery("MoleUserObject").fromLocalDatastore();
            if (localQuery.count() > 0) {
                return (String) localQuery.getFirst().get("phone");
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed getting user phone number", e);
            Mint.logException(e);
        }

        return null;
    }

    // ======================
    // PARSE INTERNAL LOGIC
    // ======================

    public static void subscribeToNonMolers(Moler[] molers, List<ParseModels.RemoteContact> phoneNumbers) throws ParseSubscribeToNonMolersException {
        // Subscribes this installation to its own user channel plus one channel per contact who is
        // not yet a moler, then saves with a blocking call.
        List<String> molersNumbers = new ArrayList<>();
        List<String> nonMolersNumbers = new ArrayList<>();
        for (Moler contact : molers) {
            molersNumbers.add(contact.getPhone());
        }
        for (ParseModels.RemoteContact contact : phoneNumbers) {
            nonMolersNumbers.add(contact.phone);
        }
        // removeAll drops every occurrence of each moler phone, so duplicates in phoneNumbers are
        // removed too. Matching is exact string equality, with no normalisation.
        nonMolersNumbers.removeAll(molersNumbers);

        try {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            setChannels(nonMolersNumbers, installation);
            addDeviceInfo(installation);
            installation.save();
        } catch (ParseException e) {
            throw new ParseSubscribeToNonMolersException("[ParseController] subscribe error", e);
        }
    }

    /**
     * Replaces the installation's channels rather than adding to them. The first channel is
     * "user_" plus the stored user id, followed by each number passed through prefixedKey, in list
     * order.
     */
    private static void setChannels(List<String> nonMolersNumbers, ParseInstallation installation) {
        List<String> channels = new ArrayList<>();
        channels.add("user_" + PreferencesManager.getInstance(MoleApplication.getInstance()).getStoredUserId());
        for (String number : nonMolersNumbers) {
            channels.add(EventParams.KeyPrefixer.prefixedKey(number));
        }
        installation.put("channels", channels);
    }

    /**
     * Blocks. Returns false without contacting the server when no user id is cached. The first
     * call creates a MolerContacts row; later calls overwrite that row using the id kept in
     * preferences.
     */
    public static boolean saveSocialGraph(List<ParseModels.ContactPair> contacts) {
        boolean res;

        PreferencesManager prefsm = MoleApplication.getInstance().getManager();
        String userId = prefsm.getUserId();
        if (StringUtils.isEmpty(userId)) {
            ParseSocialGraphException exc = new ParseSocialGraphException("[ParseController] cannot create social graph without user id");
            Mint.logException(exc);
            res = false;
        } else {
            // createWithoutData only builds a pointer from the id; nothing is fetched.
            ParseModels.UserObject userObject = ParseObject.createWithoutData(ParseModels.UserObject.class, userId);
            Mint.leaveBreadcrumb("userId = " + userId);

            ParseModels.ContactsPayload payload = new ParseModels.ContactsPayload();
            // An empty list gives an empty array, not null.
            payload.contacts = contacts.toArray(new ParseModels.ContactPair[contacts.size()]);

            String contactsListObjectId = prefsm.getContactsListId();
            ParseModels.MolerContactsObject contactsListObject;
            if (StringUtils.isEmpty(contactsListObjectId)) {
                contactsListObject = ParseObject.create(ParseModels.MolerContactsObject.class);
            } else {
                contactsListObject = ParseObject.createWithoutData(ParseModels.MolerContactsObject.class, contactsListObjectId);
            }

            Log.d(TAG, "MolerContacts id " + contactsListObjectId);
            contactsListObject.put("userObject", userObject);
            contactsListObject.put("graph", MoleApplication.getInstance().getJsonHelper().toJson(payload));

            try {
                contactsListObject.save();
                // Stored only after a successful save, because a new object gets its id from that
                // save. The next call then updates this row instead of creating another.
                prefsm.setContactsListId(contactsListObject.getObjectId());
                res = true;
            } catch (ParseException e) {
                Mint.logException(new ParseSocialGraphException("[ParseController] failed saving social graph object", e));
                res = false;
            }
        }

        return res;
    }

    /**
     * Sets fields on the current installation but does not save it; registerNewUser does the
     * save.
     */
    private static ParseInstallation prepareInstallation(ParseModels.UserObject userObject) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("device_id", MoleApplication.getInstance().getDeviceUuid());
        installation.put("device_name", DeviceInfo.getDeviceName());
        installation.put("user", userObject);
        addDeviceInfo(installation);
        return installation;
    }

    private static ParseModels.UserObject createUserObject(String phone, String name, Gender gender) {
        ParseModels.UserObject userObject = new ParseModels.UserObject(phone, name, gender.getGenderName());
        // Anyone can read the user object; this ACL grants no write access.
        ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        userObject.setACL(acl);
        return userObject;
    }

    private static void addDeviceInfo(ParseInstallation installation) {
        MoleApplication app = MoleApplication.getInstance();
        String countryCode = CountryCodes.getCountryCode(app);
        // Set only when known, so an existing value is not overwritten with an empty one.
        if (!StringUtils.isEmpty(countryCode)) {
            installation.put("country_code", countryCode);
        }

        installation.put("os_version", DeviceInfo.getOsVersion());
        installation.put("os_version_name", DeviceInfo.getOsVersionName());
        installation.put("phone_type", DeviceInfo.getPhoneType(app));
    }

    /**
     * The local count is incremented and stored even if the queued saveEventually never reaches
     * the server.
     */
    public static void updateHeartbeat(Context context) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            PreferencesManager prefs = PreferencesManager.getInstance(context.getApplicationContext());
            int newHeartbeat = prefs.getHeartbeatCount() + 1;
            installation.put("heartbeat", newHeartbeat);
            prefs.setHeartbeatCount(newHeartbeat);
            installation.saveEventually();
        }
    }

    public static void checkRegisteredOnParse(String phoneNumber, final ResultCallback<Boolean> callback) {
        Log.d(TAG, "[Request] ---> isRegisteredOnParse (" + phoneNumber + ")");

        ParseCloud.callFunctionInBackground("isRegisteredCheck", EventParams.PhoneParams.forPhoneNumber(phoneNumber), new FunctionCallback() {
            @Override
            public void done(Object s, ParseException e) {
                handleResponse((String) s, e);
            }

            @Override
            public void done(Object s, Throwable e) {
                handleResponse((String) s, (ParseException) e);
            }

            public void handleResponse(String response, ParseException e) {
                if (e == null) {
                    boolean result;
                    Log.d(TAG, "[Response] <--- isRegisteredOnParse " + response + " SUCCESS");
                    // True only for "true" in any letter case; null or any other text gives false.
                    result = Boolean.valueOf(response);
                    callback.onSuccess(result);
                } else {
                    Log.e(TAG, "[Response] <--- isRegisteredOnParse (exc=" + e + ")");
                    callback.onError(new MoleException("isRegisteredOnParse", e));
                }
            }
        });
    }
}
