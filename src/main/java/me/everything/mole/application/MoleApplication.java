/*
 * Runs once per process, before any screen or service. onCreate keeps a static reference to this
 * object and makes the shared EventBus and JSON helper. It then registers Parse's model
 * subclasses, starts Parse and the Facebook SDK, hands both event loggers to analytics, opens the
 * molers store and runs the startup checks. Last, it starts listening for network changes. Other
 * classes reach all of this through getInstance, so nothing here may be used before onCreate has
 * run.
 */
package me.everything.mole.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseObject;

import de.greenrobot.event.EventBus;
import me.everything.mole.R;

import unnamed.AnalyticsHelper;
import unnamed.ConnectivityEvent;
import unnamed.FacebookEventLogger;
import unnamed.JsonHelper;
import unnamed.MolerDataStore;
import unnamed.NetworkUtils;
import unnamed.ParseEventLogger;
import unnamed.ParseModels;
import unnamed.PreferencesManager;
import unnamed.StartupCheck;
import unnamed.UuidFactory;

/**
 * The app's process-wide state: the store (event bus), the preferences, the JSON helper and the
 * device id. onCreate brings up Parse, Facebook, analytics and the molers database before any
 * screen or service runs.
 */
public class MoleApplication extends Application {

    private static final String TAG = MoleApplication.class.getSimpleName();

    /**
     * Set in onCreate and never cleared; the process holds a single Application object.
     */
    private static MoleApplication instance;

    /**
     * Created in onCreate; the services and the connectivity receiver post on it.
     */
    private EventBus store;
    private JsonHelper jsonHelper;
    /**
     * Null until the first getDeviceUuid call, then cached for the life of the process.
     */
    private String deviceId;

    /**
     * Every network change is posted on the store; the main screen's banner and the picker's
     * done button follow it.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNetworkInfo is null when no network is active, and the null check below
            // reads that as not on Wi-Fi.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isConnected = NetworkUtils.isConnected(context);
            Log.d(TAG, "connectivity changed connected=" + isConnected + " wifi=" + isWifi);
            // onReceive runs on the main thread, and EventBus delivers on the posting thread by
            // default, so subscribers get this on the main thread unless they choose another
            // thread mode.
            store.post(new ConnectivityEvent(MoleApplication.this, isConnected, isWifi));
        }
    };

    /**
     * Returns null before onCreate runs; callers rely on Android creating the Application before
     * any component.
     */
    public static MoleApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Assigned before anything below is called, so code that uses getInstance during setup
        // already finds this object.
        instance = this;
        store = new EventBus();
        jsonHelper = new JsonHelper();

        // Subclasses must be registered before Parse is initialised.
        ParseObject.registerSubclass(ParseModels.UserObject.class);
        ParseObject.registerSubclass(ParseModels.MolerContactsObject.class);
        // The local datastore backs the fromLocalDatastore queries and pins in ParseController.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        // The id is set first, so the SDK does not depend on the manifest for it.
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);

        // FacebookEventLogger needs the SDK initialised above.
        AnalyticsHelper.getInstance().setLoggers(new ParseEventLogger(), new FacebookEventLogger(this));

        MolerDataStore.getInstance().init(this);

        // Runs only after every SDK, logger and store above is ready.
        StartupCheck.runStartupChecks(this);

        // Registered last, because onReceive posts on the store made above.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public PreferencesManager getManager() {
        // A fresh lookup on each call, with this Application as the context.
        return PreferencesManager.getInstance(this);
    }

    public EventBus getStore() {
        return store;
    }

    public JsonHelper getJsonHelper() {
        return jsonHelper;
    }

    /**
     * A random id made on first use and kept in its own preferences file, so clearing the user's
     * preferences does not change it.
     */
    public String getDeviceUuid() {
        // Looks in the field, then the private file, then makes a new UUID. On a fresh install
        // both are empty, so a UUID is made, written and cached; later calls return the field
        // without touching the disk.
        if (deviceId == null) {
            SharedPreferences devicePrefs = getSharedPreferences("mole_device", MODE_PRIVATE);
            deviceId = devicePrefs.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UuidFactory.randomUuid().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                devicePrefs.edit().putString("device_id", deviceId).commit();
            }
        }
        return deviceId;
    }
}
