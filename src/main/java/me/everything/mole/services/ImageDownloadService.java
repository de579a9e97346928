/*
 * Handles each push on the IntentService worker thread in a fixed order: URL, download, apply,
 * gallery copy, notification. Any failure before the wallpaper is set returns early and is tracked
 * as not changed. The sender and image details come from the intent extras through ImageShareInfo,
 * and the notification shown depends on whether the sender's number belongs to a stored moler.
 */
package me.everything.mole.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.everything.mole.database.Moler;

import unnamed.AnalyticsHelper;
import unnamed.BitmapStorage;
import unnamed.ImageLoader;
import unnamed.IntentUtils;
import unnamed.MolerDataStore;
import unnamed.NotificationHelper;
import unnamed.ParseController;
import unnamed.ParseModels;
import unnamed.StringUtils;
import unnamed.WallpaperApplier;

/**
 * Turns a received wallpaper push into the new wallpaper: finds the image URL (by guid when the
 * push has none), downloads the image, sets it, keeps a copy in the gallery and tells the user
 * who sent it. Started by IntentUtils.startImageDownloadService.
 */
public class ImageDownloadService extends IntentService {

    private static final String TAG = ImageDownloadService.class.getSimpleName();

    /**
     * Longest wait for the download, in seconds.
     */
    private static final long DOWNLOAD_TIMEOUT = 30;

    public ImageDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ParseModels.ImageShareInfo info = new ParseModels.ImageShareInfo(intent.getExtras());
        Log.d(TAG, "wallpaper from " + info.getSenderName() + " url=" + info.getImageUrl() + " guid=" + info.getImageGuid());

        AnalyticsHelper analytics = AnalyticsHelper.getInstance();
        // Counted before any check, so every push counts as received, even one that later fails.
        analytics.trackWallpaperReceived();

        if (StringUtils.isEmpty(info.getImageUrl())) {
            // A blocking lookup by guid, tried only when the push carried no URL.
            info.setImageUrl(ParseController.getImageUrl(info.getImageGuid()));
        }
        // Catches both a push without a URL and a lookup that returned none.
        if (StringUtils.isEmpty(info.getImageUrl())) {
            // getImageUrl has logged the failure to Mint.
            Log.e(TAG, "no image url for guid " + info.getImageGuid());
            analytics.trackWallpaperChanged(false);
            return;
        }

        Bitmap bitmap;
        try {
            // Volley delivers on the main thread, so this worker thread waits for it.
            bitmap = ImageLoader.getInstance(this).loadBitmapFuture(info.getImageUrl(), 0, 0)
                    .get(DOWNLOAD_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // An interruption, a failed request and a wait past DOWNLOAD_TIMEOUT seconds all end
            // here the same way.
            Log.e(TAG, "failed downloading " + info.getImageUrl(), e);
            Mint.logException(e);
            analytics.trackWallpaperChanged(false);
            return;
        }

        // A failed apply stops after tracking, so only a wallpaper that was set gets a gallery
        // copy and a notification.
        boolean success = WallpaperApplier.apply(this, bitmap);
        analytics.trackWallpaperChanged(success);
        if (!success) {
            return;
        }

        // The saved copy is what the wallpaper-changed screen previews when the URL can't load.
        File file = BitmapStorage.saveToGallery(this, bitmap);
        // A failed save leaves the path null, and the wallpaper-changed intent is built with null.
        String imagePath = file != null ? file.getAbsolutePath() : null;

        // The sender's stored number has no "+", the synced molers' numbers are E.164.
        Moler sender = MolerDataStore.getInstance().getMolerByPhone("+" + info.getSenderPhone());
        // For example, a sender phone "15550001111" is looked up as "+15550001111".
        if (sender != null) {
            Intent clickIntent = IntentUtils.getWallpaperChangedIntent(this, sender, imagePath,
                    info.getImageUrl(), info.getImageCaption());
            NotificationHelper.showWallpaperNotification(getApplicationContext(),
                    sender.getContact().getName(), info.getImageCaption(), clickIntent);
        } else {
            // Not among the synced molers: offer to add the sender to the contacts.
            analytics.trackUnknownSenderWallpaper(info.getSenderObjectId(), info.getSenderName());
            NotificationHelper.showNonMolerWallpaperNotification(getApplicationContext(),
                    info.getSenderName(), info.getSenderPhone(), info.getImageCaption());
        }
    }
}
