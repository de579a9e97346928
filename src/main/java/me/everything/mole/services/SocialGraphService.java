/*
 * scheduleSync compares the last upload time in preferences with one day and starts the service
 * only when that much time has passed. onHandleIntent reads every contact, uploads them and
 * records the time only when the upload reports success. The due check runs before the start, not
 * in onHandleIntent.
 */
package me.everything.mole.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import me.everything.mole.application.MoleApplication;

import unnamed.ContactsReader;
import unnamed.ParseController;

/**
 * Uploads the names and numbers of the device's contacts as the user's social graph, at most
 * once a day.
 */
public class SocialGraphService extends IntentService {

    private static final String TAG = SocialGraphService.class.getSimpleName();

    /**
     * One day in milliseconds.
     */
    private static final long SYNC_INTERVAL = 24 * 60 * 60 * 1000L;

    public SocialGraphService() {
        super(TAG);
    }

    /**
     * Starts an upload when the last successful one is a day old or there was none.
     */
    public static void scheduleSync(Context context) {
        long lastSync = MoleApplication.getInstance().getManager().getLastSocialGraphTime();
        // For example, a last upload at 10,000,000 ms with now at 50,000,000 ms gives 40,000,000,
        // which is below 86,400,000, so it is not due.
        if (System.currentTimeMillis() - lastSync < SYNC_INTERVAL) {
            Log.d(TAG, "scheduleSync() not due");
            return;
        }
        context.startService(new Intent(context, SocialGraphService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent()");
        // saveSocialGraph reports its own failures to Mint; the time moves only on success, so a
        // failed upload is retried at the next start.
        if (ParseController.saveSocialGraph(ContactsReader.getAllContacts(this))) {
            MoleApplication.getInstance().getManager().setLastSocialGraphTime(System.currentTimeMillis());
        }
    }
}
