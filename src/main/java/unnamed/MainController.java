package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;
import me.everything.mole.ui.activities.MainActivity;

public class MainController {

    private static final String TAG = MainController.class.getSimpleName();
    private MainActivity activity;
    private String imageUrl;
    private Bitmap bitmap;
    private Moler moler = null;

    private boolean friendLoading = false;
    private boolean hasLocalImage;
    private boolean launchingExternal = false;
    private boolean moleConsumed;

    public void onCreate(MainActivity activity) {
        Log.d(TAG, "onCreate");
        this.activity = activity;
    }

    public void onResume(MainActivity activity) {
        Log.d(TAG, "onResume");
        this.activity = activity;
        // Register activity with the store
        MoleApplication application = MoleApplication.getInstance();
        application.getStore().register(activity);
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        // Deregister activity
        MoleApplication application = MoleApplication.getInstance();
        application.getStore().unregister(activity);
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        // Flags survive a stop caused by this controller launching another app (sharePrimary or
        // shareSecondary), so the flow can resume on return. Otherwise they are cleared.
        // launchingExternal is one-shot and is reset on every stop.
        if(!launchingExternal) {
            friendLoading = false;
            moleConsumed = false;
        }
        launchingExternal = false;
    }

    public void reset() {
        // Clear bitmap + imageUrl
        setBitmap(null);
        setImageUrl(null);
    }

    public void onFriendJoined(String phone) {
        // Set before the lookup runs, so isMoleReady can turn true as soon as a moler arrives.
        friendLoading = true;

        new AsyncTask<String, Void, Moler>() {

            @Override
            protected Moler doInBackground(String... params) {
                String number = params[0];
                MolerDataStore dataStore = MolerDataStore.getInstance();
                return dataStore.getMolerByPhone(number);
            }

            @Override
            protected void onPostExecute(Moler moler) {
                onMolerFound(moler);
            }

            protected void onMolerFound(Moler moler) {
                // Stored even when null, replacing any earlier moler. In that case the toast is
                // skipped.
                setMoler(moler);

                if(moler != null) {
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.friend_joined_flow_msg, moler.getContact().getName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
    }

    public void setMoler(Moler moler) {
        this.moler = moler;
    }

    /**
     * Marks the moler as consumed only when one exists. A null moler leaves moleConsumed false.
     */
    public Moler consumeMoler() {
        moleConsumed = true;
        if(moler == null) {
            Log.e(TAG, "onMoleBack(): null == mMoler");
            moleConsumed = false;
            return null;
        }
        return moler;
    }

    public void onPickPhoto(Uri uri) {
        String path = PhotoUtils.getRealPath(activity, uri);
        boolean isLocal = PhotoUtils.isLocalFile(path);
        Log.d(TAG, "onPickPhoto local " + isLocal);
        // A local file is decoded off the main thread into a bitmap for upload. Anything else is
        // treated as a URL, previewed through Picasso, and later sent as is.
        if(isLocal){
            hasLocalImage = true;
            // Decode bitmap (async)
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected void onPreExecute() {
                    activity.setLoaderVisible(true);
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    String path = params[0];
                    Bitmap bitmap = null;

                    Mint.leaveBreadcrumb("path=" + path);
                    try {
                        // Decode failures are reported and turned into a null bitmap, which
                        // showCapturedBitmap answers with a retry toast.
                        bitmap = BitmapUtils.fitBitmapToSize(path);
                    } catch(Exception e) {
                        Mint.logException(e);
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showCapturedBitmap(bitmap);
                }

                @Override
                protected void onCancelled() {
                    // The loader must also be hidden on cancel, because onPostExecute does not run
                    // then.
                    activity.setLoaderVisible(false);
                }

                protected void showCapturedBitmap(Bitmap bitmap) {
                    activity.setLoaderVisible(false);
                    if(bitmap == null) {
                        Toast.makeText(activity, "Failed retrieving captured bitmap. Try again...", Toast.LENGTH_SHORT).show();
                    } else {
                        // Show bitmap and wait for decision
                        setBitmap(bitmap);
                        activity.setOverlay(MainActivity.Overlay.ACCEPT_DECLINE_DELAYED_IMAGE);
                        // Show preview
                        activity.previewImageView.setImageBitmap(bitmap);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);

        } else {
            this.hasLocalImage = false;
            // Image Url
            setImageUrl(path);
            // Load image (see ActivityCallback)...
            Picasso.with(activity).load(path).into(activity.previewImageView,
                    new ActivityCallback(activity));
        }
    }

    public void loadImageFromUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        ImageLoader.getInstance(activity).loadImage(imageUrl, new MoleImageCallback(activity));
    }

    public boolean onChangeSelfWallpaper(String imageUrl) {
        Log.d(TAG, "onChangeSelfWallpaper - image url: " + imageUrl);
        ImageLoader.getInstance(activity).loadImage(imageUrl, new WallpaperCallback(activity));
        return true;
    }

    public void sharePrimary() {
        launchingExternal = true;
        IntentUtils.openFindWallpaper(activity);
    }

    public void shareSecondary() {
        launchingExternal = true;
        IntentUtils.pickImageFromGallery(activity);
    }

    public void submitMolers(List<Moler> molers, String caption) {
        // Flags are cleared before the upload starts, so isMoleReady is false while sending.
        moleConsumed = false;
        friendLoading = false;

        AnalyticsHelper.getInstance().trackTargetsSelected(molers.size(), hasLocalImage);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Upload image
                String fileUrl = null;
                // hasLocalImage and bitmap are read when the background work runs, not when submit
                // is called.
                if (hasLocalImage) {
                    byte[] byteData = BitmapUtils.toJpegBytes(bitmap, 100);
                    if (byteData != null) {
                        String filename = UuidFactory.randomUuid().toString();
                        fileUrl = ParseController.uploadBitmap(byteData, filename);
                    }

                    // If there is no image to upload or the upload fails, the sender service is
                    // not started. reset still runs in onPostExecute.
                    if (StringUtils.isEmpty(fileUrl)) {
                        Log.e(TAG, ">>> Failed uploading image to parse");
                        return null;
                    }
                } else {
                    fileUrl = imageUrl;
                }

                IntentUtils.startWallpaperSenderService(activity, ParseController.getUserObjectId(),
                        ParseController.getUserName(), ParseController.getUserPhone(),
                        fileUrl, molers, caption);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onSendFinished(aVoid);
            }

            protected void onSendFinished(Void aVoid) {
                reset();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public boolean isMoleReady() {
        // Needs a moler and either an explicit consume or a pending friend-joined lookup.
        return (moleConsumed || friendLoading) && (moler != null);
    }

    public Moler getMoler() {
        return moler;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Holds the application context, not the activity, so applying a wallpaper can finish after
     * the activity is gone.
     */
    static class WallpaperCallback implements ImageLoader.ImageCallback {

        private final WeakReference<Context> contextRef;

        WallpaperCallback(Activity activity) {
            this.contextRef = new WeakReference<>(activity.getApplicationContext());
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            Log.d(TAG, "onImageLoaded()");
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            boolean success = WallpaperApplier.apply(context, bitmap);
            if (success) {
                Toast.makeText(context, R.string.wallpaper_replaced, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onImageError(String error) {
            Log.e(TAG, "onImageError() error=" + error);

            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    static class MoleImageCallback implements ImageLoader.ImageCallback {

        private final WeakReference<MainActivity> activityRef;

        MoleImageCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Stores the bitmap on the activity's own controller, then simulates the accept tap so
            // the normal accept flow runs.
            activity.getFlowController().setBitmap(bitmap);
            activity.acceptPictureButton.performClick();
        }

        @Override
        public void onImageError(String error) {
            Log.e(TAG, "onImageError() error=" + error);
        }
    }

    /**
     * Picasso callback. It holds the activity weakly so a slow load does not keep the activity
     * alive.
     */
    static class ActivityCallback implements Callback {

        private final WeakReference<MainActivity> activityRef;

        public ActivityCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.setLoaderVisible(false);
            activity.setOverlay(MainActivity.Overlay.ACCEPT_DECLINE_DELAYED_IMAGE);
        }

        @Override
        public void onError() {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.setLoaderVisible(false);
            activity.setOverlay(MainActivity.Overlay.IDLE_CAMERA);
            Toast.makeText(activity, "Failed loading image...", Toast.LENGTH_LONG).show();
        }
    }

    public void applyCapturedBitmap(Bitmap bitmap) {

        hasLocalImage = true;
        setBitmap(bitmap);
        // Marks the image as local so submitMolers uploads this bitmap instead of using imageUrl.
        BitmapStorage.saveInBackground(activity, this.bitmap);

    }
}
