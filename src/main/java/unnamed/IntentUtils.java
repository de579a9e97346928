/*
 * Builds and launches the app's intents for its own screens, SMS, email, web, store and contacts
 * apps, the gallery picker, the media scanner and two background services. Methods that return an
 * Intent leave starting it to the caller, such as NotificationHelper wrapping it in a
 * PendingIntent. Start methods launch at once, several through startActivityForResult with fixed
 * request codes that the calling activity must match in onActivityResult. Extras go under string
 * keys that the receiver must read back with the same strings. Starts from a plain Context add
 * FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.services.ImageDownloadService;
import me.everything.mole.services.WallpaperSenderService;
import me.everything.mole.ui.activities.AddToContactsActivity;
import me.everything.mole.ui.activities.EntryActivity;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.OnWallpaperChangedActivity;
import me.everything.mole.ui.activities.SendToMoleActivity;
import me.everything.mole.ui.activities.introduction.IntroductionActivity;
import me.everything.mole.ui.activities.permissions.PermissionsActivity;
import me.everything.mole.ui.activities.rateus.RateUsActivity;
import me.everything.mole.ui.activities.registration.RegistrationActivity;
import me.everything.mole.ui.wallpaper.FindWallpaperActivity;

public class IntentUtils {

    /**
     * CLEAR_TOP with SINGLE_TOP clears activities above a running EntryActivity and hands it this
     * intent through onNewIntent instead of recreating it. The true source flag lets EntryActivity
     * tell this launch apart.
     */
    public static Intent getFriendJoinedIntent(Context context, String friendPhone) {
        Log.d("IntentUtils", "getFriendJoinedNotificationClickIntent");
        Intent intent = new Intent(context, EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("me.everything.mole.friend_phone", friendPhone);
        intent.putExtra("me.everything.mole.source_friend_joined", true);
        return intent;
    }

    /**
     * Moler must be Parcelable, since the same type goes into a parcelable list in
     * startWallpaperSenderService. The path, URL and caption share their keys with
     * startOnWallpaperChangedActivity.
     */
    public static Intent getWallpaperChangedIntent(Context context, Moler sender, String imagePath, String wallpaperUrl, String caption) {
        Log.d("IntentUtils", "getWallpaperChangedNotificationClickIntent");

        Intent intent = new Intent(context, EntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("me.everything.mole.source_wallpaper_changed_notification", true);
        intent.putExtra("me.everything.mole.moler", sender);
        intent.putExtra("me.everything.mole.wallpaper_path", imagePath);
        intent.putExtra("me.everything.mole.image_url", wallpaperUrl);
        intent.putExtra("me.everything.mole.caption", caption);

        return intent;
    }

    /**
     * Without SINGLE_TOP, a RateUsActivity already in the task is finished and recreated rather
     * than reused.
     */
    public static Intent getRateUsIntent(Context context) {
        Log.d("IntentUtils", "getRateUsIntent");
        Intent intent = new Intent(context, RateUsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The result returns under request code 101. The sender's phone uses the same friend_phone key
     * as getFriendJoinedIntent.
     */
    public static void startOnWallpaperChangedActivity(Activity activity, String wallpaperPath, String imageUrl, String senderPhone, String caption) {
        Intent intent = new Intent(activity, OnWallpaperChangedActivity.class);
        intent.putExtra("me.everything.mole.wallpaper_path", wallpaperPath);
        intent.putExtra("me.everything.mole.image_url", imageUrl);
        intent.putExtra("me.everything.mole.friend_phone", senderPhone);
        intent.putExtra("me.everything.mole.caption", caption);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Request code 100 identifies the registration result.
     */
    public static void startRegistrationActivity(Activity activity) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 100);
    }

    public static void startPermissionsActivity(Activity activity, Intent sourceIntent) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 105.
        activity.startActivityForResult(intent, 105);
    }

    /**
     * When forwardIntent is given, all its extras are copied so MainActivity receives what the
     * caller received. A null forwardIntent starts it with no extras. Request code 99.
     */
    public static void startMainActivity(Activity activity, Intent forwardIntent) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (forwardIntent != null) {
            intent.putExtras(forwardIntent);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 99);
    }

    public static void startIntroductionActivity(Activity activity) {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Plain startActivity, so no result comes back, unlike the other in-app starts here.
        activity.startActivity(intent);
    }

    public static void shareViaSms(Context context, String phoneNumber) {
        String shareText;
        Uri uri = Uri.parse("smsto:" + phoneNumber);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // A null custom invite text falls back to the default string; an empty one is kept. The
        // share link is always appended on its own line.
        String customSmsText = MoleApplication.getInstance().getManager().getUserInviteText();
        shareText = customSmsText != null ? customSmsText : context.getString(R.string.share_intent_text);
        sendIntent.putExtra("sms_body", shareText + "\n" + context.getString(R.string.share_link));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    public static void chooseSmsApp(Context context, String phoneNumber) {
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No body is set, and the chooser with an empty title makes the user pick the SMS app each
        // time.
        context.startActivity(Intent.createChooser(sendIntent, ""));
    }

    public static void openPrivacyPolicy(Context context) {
        // The link comes from string resources, as in openTermsOfUse.
        String privacyPolicyLink = context.getString(R.string.privacy_policy_link);
        Uri uri = Uri.parse(privacyPolicyLink);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    public static void openTermsOfUse(Context context) {
        String termsOfUseLink = context.getString(R.string.terms_of_use_link);
        Uri uri = Uri.parse(termsOfUseLink);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent);
    }

    public static void insertContact(Context context, String name, String phone) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

        // The RawContacts content type opens the system editor for a new contact with name and
        // phone filled in.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static Intent getAddToContactsIntent(Context context, String name, String phone) {
        // Opens the app's own screen rather than the system editor; NotificationHelper passes the
        // phone here with a leading plus.
        Intent intent = new Intent(context, AddToContactsActivity.class);
        intent.putExtra("me.everything.mole.non_moler_name", name);
        intent.putExtra("me.everything.mole.non_moler_phone", phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static void sendEmailTo(Context c, int resId) {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The resource holds a full URI, which ACTION_SENDTO uses to choose the handling apps; the
        // null title leaves the chooser's default heading.
        Uri uri = Uri.parse(c.getString(resId));
        emailIntent.setData(uri);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(Intent.createChooser(emailIntent, null));
    }

    public static void sendFeedbackEmail(Context context) {
        sendEmailTo(context, R.string.send_feedback_mailto);
    }

    public static void emailSupport(Context context) {
        sendEmailTo(context, R.string.email_support_mailto);
    }

    public static void openAppInStore(Context caller) {
        String appPackageName = caller.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If nothing handles the market URI, ActivityNotFoundException sends the same package id
        // to the web page. A failure there is not caught.
        try {
            caller.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // no store app installed, fall back to the web page
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            caller.startActivity(intent);
        }
    }

    public static Intent getMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Unlike startMainActivity, this carries no extras and asks for no result.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void shareText(Context context, String text) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // No chooser is wrapped around this, so the system may use a default app for text/plain.
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + context.getString(R.string.share_link));
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(sendIntent);
    }

    public static void openRateUs(Activity activity) {
        activity.startActivity(getRateUsIntent(activity));
    }

    public static void openFindWallpaper(Activity activity) {
        // Non-offer path, so the result arrives under request code 103.
        startFindWallpaperActivity(activity, true, false);
    }

    public static void startFindWallpaperActivity(Activity activity, boolean showCaption, boolean isOffer) {
        Intent intent = new Intent(activity, FindWallpaperActivity.class);

        intent.putExtra("me.everything.mole.show_caption", showCaption);

        // isOffer only picks the request code, 104 or 103, so onActivityResult can tell the two
        // flows apart.
        if (isOffer) {
            activity.startActivityForResult(intent, 104);
        } else {
            activity.startActivityForResult(intent, 103);
        }

        // Must follow the start call to remove that launch's animation.
        activity.overridePendingTransition(0, 0);
    }

    public static void startImageDownloadService(Context context, String senderObjectId, String senderName, String senderPhone, String imageUrl, String imageGuid, String imageCaption) {
        Bundle extras = new Bundle();
        extras.putString("sender_object_id", senderObjectId);
        extras.putString("sender_name", senderName);
        extras.putString("sender_phone", senderPhone);
        extras.putString("image_url", imageUrl);
        extras.putString("image_guid", imageGuid);
        extras.putString("image_caption", imageCaption);

        // The application context is used both to build the intent and to start the service.
        Intent intent = new Intent(context.getApplicationContext(), ImageDownloadService.class);
        intent.putExtras(extras);

        context.getApplicationContext().startService(intent);
    }

    public static void startWallpaperSenderService(Context context, String senderObjectId, String senderName,
                                            String senderPhone, String imageUrl, List<Moler> recipients, String imageCaption) {

        Bundle b = new Bundle();
        b.putString("sender_object_id", senderObjectId);
        b.putString("sender_name", senderName);
        b.putString("sender_phone", senderPhone);
        b.putString("image_url", imageUrl);
        // Recipients are copied into an ArrayList because putParcelableArrayList accepts only that
        // type, so any List works as input.
        b.putParcelableArrayList("molers", new ArrayList<Moler>(recipients));
        b.putString("image_caption", imageCaption);

        Intent intent = new Intent(context, WallpaperSenderService.class);
        // WallpaperSenderService reads this action through getAction.
        intent.setAction("action_send");
        intent.putExtras(b);

        context.startService(intent);
    }

    public static void pickImageFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The picked image returns under request code 102.
        activity.startActivityForResult(intent, 102);
    }

    public static void broadcastMediaScanner(Context context, File file) {

        Log.d("IntentUtils", "broadcastMediaScanner()");

        // Asks the media scanner to index the file so gallery apps list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void setSendToMoleEnabled(Context context, boolean enabled) {
        final int newState = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // DONT_KILL_APP keeps the running process alive while SendToMoleActivity is enabled or
        // disabled.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, SendToMoleActivity.class),
                newState, PackageManager.DONT_KILL_APP);
    }

    public static void startComposeForResult(Activity activity, String title, String message, String callToAction, int requestCode) {
        // The result returns under the caller's own requestCode rather than a fixed one.
        activity.startActivityForResult(new WallpaperIntents.Builder(title)
                                                .setMessage(message)
                                                .setCallToAction(callToAction)
                                                .setOption(14)
                                                .build(), requestCode);
    }

}
