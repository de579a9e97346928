/*
 * schedule sets one inexact repeating alarm whose PendingIntent starts this service; each start
 * runs onHandleIntent, which reports the heartbeat through ParseController. The lookup and the
 * alarm must use the same intent and request code 0, since FLAG_NO_CREATE finds an existing
 * PendingIntent only when both match.
 */
package me.everything.mole.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import unnamed.ParseController;

/**
 * Counts a heartbeat on this installation every 12 hours, started by a repeating alarm.
 */
public class HeartbeatService extends IntentService {

    private static final String TAG = HeartbeatService.class.getSimpleName();

    public HeartbeatService() {
        super(TAG);
    }

    /**
     * Sets the repeating alarm, first due now. An alarm set by an earlier call is kept, so opening
     * the app again doesn't push the next heartbeat back.
     */
    public static void schedule(Context context) {
        Intent intent = new Intent(context, HeartbeatService.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null means the
        // alarm still has to be set.
        if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            Log.d(TAG, "schedule() already scheduled");
            return;
        }
        Log.d(TAG, "schedule()");
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact and on elapsed time, so the system may batch it and it doesn't wake the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HALF_DAY, pi);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent()");
        // Runs on the IntentService worker thread, so a blocking server call does not hold up the
        // main thread.
        ParseController.updateHeartbeat(this);
    }
}
