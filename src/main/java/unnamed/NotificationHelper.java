/*
 * Builds and posts the app's notifications for a received wallpaper, a friend who joined, a
 * rate-us prompt and a wallpaper from a non-user. Each wraps an intent from IntentUtils in a
 * PendingIntent whose request code is the current time, truncated to int. That keeps
 * FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's matching
 * PendingIntent. Notification ids decide replacement: the wallpaper, rate-us and non-user
 * notifications use fixed ids, so a new one replaces the last. Friend-joined notifications rotate
 * through fifty ids kept in a static counter.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.splunk.mint.Mint;

import me.everything.mole.R;

public class NotificationHelper {

    final static private String logTag = NotificationHelper.class.getSimpleName();

    /**
     * Offset that nextRequestCode adds to 888; it stays in 0..49.
     */
    private static int requestCounter = 0;

    public static void showWallpaperNotification(Context appContext, String senderName, String caption, Intent i) {

        PendingIntent pi = PendingIntent.getActivity(appContext, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = appContext.getString(R.string.notification_title, senderName);
        // A non-empty caption is rewritten with the sender's name. A null or empty one stays as is
        // and later hides the subtitle.
        if (!StringUtils.isEmpty(caption)) {
            caption = appContext.getString(R.string.notification_caption, senderName, caption);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(caption);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext);
        // The vibration pattern alternates off and on times in ms, so three 100 ms pulses with no
        // gaps make one 300 ms buzz. The light blinks 400 ms on and 100 ms off. VISIBILITY_SECRET
        // hides the notification on a secure lock screen.
        notificationBuilder
            .setSmallIcon(R.drawable.moled__icon_statusbar)
            .setWhen(System.currentTimeMillis())
            .setTicker(appContext.getString(R.string.notification_ticker, senderName))
            .setContentTitle(title)
            .setContentText(caption)
            .setVibrate(new long[] {0, 100, 0, 100, 0, 100})
            .setLights(Color.argb(255, 255, 0, 131), 400, 100)
            .setSound(Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.moler_wallpaper_notification))
            .setStyle(bigStyle)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setAutoCancel(true)
            .setContentIntent(pi);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        Notification compatNotification = notificationBuilder.build();
        RemoteViews notificationView = new RemoteViews(appContext.getPackageName(), R.layout.notification_moled_layout);
        notificationView.setTextViewText(R.id.title, title);

        if (StringUtils.isEmpty(caption)) {
            notificationView.setViewVisibility(R.id.subtitle, View.GONE);
        } else {
            notificationView.setTextViewText(R.id.subtitle, caption);
            notificationView.setViewVisibility(R.id.subtitle, View.VISIBLE);
        }
        // Assigned after build(), the custom layout replaces the standard content view the builder
        // made.
        compatNotification.contentView = notificationView;

        // Fixed id 999, so a newer wallpaper notification replaces the one shown.
        notificationManager.notify(999, compatNotification);
    }

    public static void showFriendJoinedNotification(Context context, String friendPhone, String gender) {
        // Without a phone there is nothing to look up or put in the intent, so nothing is posted.
        if (friendPhone == null) {
            Log.e(logTag, "null friendPhone - not showing notification");
            Mint.logEvent("showFriendJoinedNotification - got friend phone == null");
            return;
        }

        context = context.getApplicationContext();
        String friendName = ContactsReader.getContactName(context, friendPhone);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        Intent i = IntentUtils.getFriendJoinedIntent(context, friendPhone);
        PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        String friendJoinedNotificationTitle = context.getString(R.string.friend_joined_notification_title, friendName);

        String friendJoinedNotificationText;
        // Null or any value other than "female" gets the male text; null is also reported to Mint.
        if (gender == null) {
            Mint.logEvent("showFriendJoinedNotification - got friend gender == null");
            Log.e(logTag, "null gender string");
            friendJoinedNotificationText = context.getString(R.string.friend_joined_text_m);
        } else if (gender.equals("female")) {
            friendJoinedNotificationText = context.getString(R.string.friend_joined_text_f);
        } else {
            friendJoinedNotificationText = context.getString(R.string.friend_joined_text_m);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(friendJoinedNotificationTitle)
                .bigText(friendJoinedNotificationText);

        // setDefaults enables the default notification sound
        notificationBuilder
                .setSmallIcon(R.drawable.moled__icon_statusbar)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(friendJoinedNotificationTitle)
                .setContentText(friendJoinedNotificationText)
                .setStyle(bigStyle)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_SOUND);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification compatNotification = notificationBuilder.build();

        // Up to 50 friend-joined notifications can stand side by side; the 51st reuses the first
        // id and replaces it.
        int requestCode = nextRequestCode();
        notificationManager.notify(requestCode, compatNotification);
    }

    public static void showRateUsNotification(Context context) {
        context = context.getApplicationContext();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        Intent i = IntentUtils.getRateUsIntent(context);

        PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_ONE_SHOT);

        String rateUsText = context.getString(R.string.rate_us_dialog_text);
        String rateUsTitle = context.getString(R.string.rate_us_dialog_title);

        notificationBuilder
                .setSmallIcon(R.drawable.moled__icon_statusbar)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(rateUsTitle)
                .setContentText(rateUsText)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setAutoCancel(true)
                .setContentIntent(pi); // Intent starts activity, that the notification anchors to.  FLAG_ONE_SHOT - intent can only be used once.

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification compatNotification = notificationBuilder.build();

        // Fixed id, so repeated prompts replace each other.
        int notificationId = 333;
        notificationManager.notify(notificationId, compatNotification);
    }

    /**
     * With the counter at 49 this returns 937 and resets the counter to 0, so the next call
     * returns 888.
     */
    private static int nextRequestCode() {
        int startValue = 888;
        int requestCode = startValue + requestCounter;
        requestCounter = (requestCounter + 1) % 50;
        return requestCode;
    }

    public static void showNonMolerWallpaperNotification(Context context, String senderName, String senderPhone, String wallpaperCaption) {

        Log.d(logTag, "showNonMolerSentWallpaperNotification");

        // The log treats both null and empty here; without a phone no contact can be added.
        if (StringUtils.isEmpty(senderPhone)) {
            Log.d(logTag, "phone number null or empty");
            return;
        }

        Intent i = IntentUtils.getAddToContactsIntent(context, senderName, "+" + senderPhone);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        PendingIntent pi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = context.getString(R.string.non_moler_notification_title, senderName);

        String noMolerNotificationText = "";
        // With no caption the text stays empty, so only the title shows.
        if (!StringUtils.isEmpty(wallpaperCaption)) {
            noMolerNotificationText = "\n" + context.getString(R.string.non_moler_notification_caption_text, wallpaperCaption);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(noMolerNotificationText);

        // setDefaults enables the default notification sound
        notificationBuilder
                .setSmallIcon(R.drawable.moled__icon_statusbar)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(noMolerNotificationText)
                .setStyle(bigStyle)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setAutoCancel(true)
                .addAction(R.drawable.add_contact_action_white, context.getString(R.string.non_moler_notification_action), pi)
                .setContentIntent(pi)
                .setDefaults(Notification.DEFAULT_SOUND);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Notification compatNotification = notificationBuilder.build();

        // Id 798 is shared with cancelNonMolerNotification. The same PendingIntent backs the
        // add-contact button and a tap on the body.
        notificationManager.notify(798, compatNotification);
    }

    public static void cancelNonMolerNotification(Context context) {
        // Cancelling an id that is not shown has no effect.
        NotificationManagerCompat.from(context).cancel(798);
    }
}
