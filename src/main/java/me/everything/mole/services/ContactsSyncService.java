/*
 * Handles one intent at a time on the IntentService worker thread. It checks the due time, reads
 * the contacts, calls the server, saves the answer and then subscribes to channels. startSync
 * passes no interval, so its intent always counts as due. startSyncIfDue checks twice: once when
 * asked and again when the intent is handled. Only a run that calls the server and saves, or one
 * that finds no contacts, moves the last sync time in preferences.
 */
package me.everything.mole.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.List;

import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.exceptions.parse.ParseSubscribeToNonMolersException;

import unnamed.AnalyticsHelper;
import unnamed.CollectionUtils;
import unnamed.ContactsReader;
import unnamed.EmptyResponse;
import unnamed.MolerDataStore;
import unnamed.ParseController;
import unnamed.ParseModels;

/**
 * Learns which contacts use the app: the device's contacts (E.164) go to the server, the molers
 * it finds replace the stored ones, and this installation is subscribed to the others' channels
 * so it hears when they join. An EmptyResponse goes to the store when there is no one to send to.
 */
public class ContactsSyncService extends IntentService {

    private static final String TAG = ContactsSyncService.class.getSimpleName();

    /**
     * Read back in onHandleIntent; an intent without it reads as 0, which is always due.
     */
    private static final String EXTRA_INTERVAL = "interval";

    public ContactsSyncService() {
        super(TAG);
    }

    public static void startSync(Context context) {
        Log.d(TAG, "startSync()");
        context.startService(new Intent(context, ContactsSyncService.class));
    }

    /**
     * Starts a sync when the last successful one is at least intervalMs old.
     *
     * @return true when a sync was started
     */
    public static boolean startSyncIfDue(Context context, long intervalMs) {
        if (!isDue(intervalMs)) {
            return false;
        }
        Log.d(TAG, "startSyncIfDue()");
        context.startService(new Intent(context, ContactsSyncService.class).putExtra(EXTRA_INTERVAL, intervalMs));
        return true;
    }

    private static boolean isDue(long intervalMs) {
        // Compares the time since the stored last sync with the interval. For example, a last sync
        // at 1,000,000 ms, now 2,000,000 ms and an interval of 3,600,000 ms gives 1,000,000, which
        // is below the interval, so it is not due.
        return System.currentTimeMillis() - MoleApplication.getInstance().getManager().getLastSyncTime() >= intervalMs;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent()");
        MoleApplication app = MoleApplication.getInstance();
        // A sync asked for when due may have waited behind one that has just run.
        if (!isDue(intent.getLongExtra(EXTRA_INTERVAL, 0))) {
            return;
        }

        List<ParseModels.RemoteContact> contacts = ContactsReader.readContacts(this, true);
        // ContactsReader has already logged why; without contacts there are no molers either.
        if (CollectionUtils.isEmpty(contacts)) {
            Log.w(TAG, "no contacts to sync");
            // Moving the time here keeps due checks from reading an empty address book again until
            // the interval passes.
            app.getManager().setLastSyncTime(System.currentTimeMillis());
            app.getStore().post(new EmptyResponse(this));
            return;
        }

        Moler[] molers;
        try {
            molers = ParseController.syncContacts(contacts);
            // Inside the same try as the server call, so a failed save also ends in the catch
            // below.
            MolerDataStore.getInstance().saveMolers(molers, contacts);
        } catch (Exception e) {
            // The stored molers stay and the last sync time is not moved, so the next due check
            // tries again.
            Log.e(TAG, "contacts sync failed", e);
            Mint.logException(e);
            return;
        }

        try {
            // A failure here is only logged: the molers are already saved, so the sync still
            // counts and the time below moves.
            ParseController.subscribeToNonMolers(molers, contacts);
        } catch (ParseSubscribeToNonMolersException e) {
            Log.e(TAG, "subscribing to non molers failed", e);
            Mint.logException(e);
        }

        app.getManager().setLastSyncTime(System.currentTimeMillis());
        AnalyticsHelper.getInstance().trackSyncContacts(contacts.size());
        Log.d(TAG, "synced " + contacts.size() + " contacts, " + molers.length + " molers");

        // Only an empty result posts an EmptyResponse; a non-empty result posts nothing from here,
        // and a failed run posts nothing at all.
        if (molers.length == 0) {
            app.getStore().post(new EmptyResponse(this));
        }
    }
}
