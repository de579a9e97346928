/*
 * Reads the JSON string from the Parse data extra and acts on its push_type. A wallpaper push
 * starts the image download service with the sender and image fields. A friend_joined push shows a
 * notification and starts a contacts sync. Any other type is logged. onPushReceive is overridden
 * without calling the superclass.
 */
package me.everything.mole.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IntentUtils;
import unnamed.NotificationHelper;

/**
 * Receives the app's Parse pushes. They carry data only: the app builds its own notifications,
 * so Parse's default one is never shown.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        String json = intent.getStringExtra(KEY_PUSH_DATA);
        Log.d(TAG, "onPushReceive() " + json);
        try {
            JSONObject data = new JSONObject(json);
            // optString without a fallback returns an empty string when the type is missing, which
            // ends in the unknown branch.
            String pushType = data.optString("push_type");
            // Fields missing from the push are passed on as null, because each optString below has
            // null as its fallback.
            if ("wallpaper".equals(pushType)) {
                // The keys are the ones ImageShareInfo reads.
                IntentUtils.startImageDownloadService(context,
                        data.optString("sender_object_id", null),
                        data.optString("sender_name", null),
                        data.optString("sender_phone", null),
                        data.optString("image_url", null),
                        data.optString("image_guid", null),
                        data.optString("image_caption", null));
            } else if ("friend_joined".equals(pushType)) {
                // gender is the gender name, "male" or "female".
                NotificationHelper.showFriendJoinedNotification(context,
                        data.optString("phone", null),
                        data.optString("gender", null));
                // The friend is stored as a moler before the notification is tapped.
                ContactsSyncService.startSync(context);
            } else {
                Log.w(TAG, "unknown push type " + pushType);
            }
        } catch (JSONException e) {
            // Data that is not valid JSON drops the push after logging, and no notification is
            // shown.
            Log.e(TAG, "bad push data", e);
            Mint.logException(e);
        }
    }
}
