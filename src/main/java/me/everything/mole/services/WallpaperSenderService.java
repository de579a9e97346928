/*
 * Unpacks the sender, image URL, caption and chosen molers from the intent extras into a
 * PushMessage. It then makes one blocking call and tracks its start and its result.
 */
package me.everything.mole.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import unnamed.AnalyticsHelper;
import unnamed.ParseController;
import unnamed.ParseModels;

/**
 * Asks the server to send an uploaded image to the chosen molers. Started by
 * IntentUtils.startWallpaperSenderService; the request blocks, so it runs on the service's
 * worker thread.
 */
public class WallpaperSenderService extends IntentService {

    private static final String TAG = WallpaperSenderService.class.getSimpleName();

    public WallpaperSenderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action, or with none, is dropped after a warning.
        if (!"action_send".equals(intent.getAction())) {
            Log.w(TAG, "unknown action " + intent.getAction());
            return;
        }

        ParseModels.PushMessage message = new ParseModels.PushMessage(intent.getExtras());
        Log.d(TAG, "sending " + message.getImageUrl() + " to " + message.getMolers().size() + " molers");

        AnalyticsHelper analytics = AnalyticsHelper.getInstance();
        analytics.trackSendingStarted();
        // sendToFriends logs a failure to Mint itself.
        boolean success = ParseController.sendToFriends(message.getSenderName(), message.getSenderPhone(),
                message.getImageUrl(), message.getMolers(), message.getImageCaption());
        // Tracks the call's boolean result; nothing here retries a failure.
        analytics.trackSendingDone(success);
    }
}
