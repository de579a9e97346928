/*
 * Shows a full-screen preview of a wallpaper passed in by intent extras, plus a list of actions
 * whose choice is returned to the caller as a result code before the screen closes. The preview
 * tries its sources in a fixed order. First it loads the image_url extra through ImageLoader. On a
 * null bitmap or a load error it loads the wallpaper_path file through Picasso. If Picasso fails
 * or no path is given, it shows the unavailable message. Both load callbacks hold the activity
 * weakly and write into the shared loader, previewImage and unavailableText views, so they rely on
 * onCreate having found those views first.
 */
package me.everything.mole.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

import me.everything.mole.R;

import unnamed.AnalyticsHelper;
import unnamed.ImageLoader;
import unnamed.IntentUtils;
import unnamed.StringUtils;

public class OnWallpaperChangedActivity extends BaseMoleActivity {

    private static final String TAG = "WlprChngdActivity";
    /**
     * Progress view, hidden once a preview image is displayed or once the preview is declared
     * unavailable.
     */
    private View loader;
    private ImageView previewImage;
    /**
     * Shared by the optional caption and the unavailable notice; showUnavailable overwrites any
     * caption with the unavailable string.
     */
    private TextView unavailableText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.on_wallpaper_changed_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        loader = findViewById(R.id.loader);
        unavailableText = (TextView) findViewById(R.id.preview_unavailable_text);

        ListView listView = (ListView) findViewById(R.id.buttons_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row 0 returns 801 and row 2 returns 802. Row 1 opens an SMS chooser instead of
                // setting a result, and any other row cancels.
                switch (position) {
                    case 0:
                        Log.d(TAG, "click - mole back");
                        AnalyticsHelper.getInstance().trackMoleBack("Mole Back");
                        setResult(801);
                        finish();
                        break;
                    case 1:
                        Log.d(TAG, "click - reply w msg");
                        AnalyticsHelper.getInstance().trackMoleBack("Reply with Message");
                        // replyWithMessage finishes the activity itself after launching the
                        // chooser, so no break-out finish is needed here.
                        replyWithMessage();
                        break;
                    case 2:
                        Log.d(TAG, "click - change wallpaper");
                        AnalyticsHelper.getInstance().trackMoleBack("Change Wallpaper");
                        setResult(802);
                        finish();
                        break;
                    default:
                        setResult(RESULT_CANCELED);
                        finish();
                }
            }
        });
        Intent intent = getIntent();
        previewImage = (ImageView) findViewById(R.id.preview);
        if(intent==null){
            showUnavailable(OnWallpaperChangedActivity.this, "intent null - no wallpaper preview");
        }else {
            String caption = intent.getStringExtra("me.everything.mole.caption");
            // A non-empty caption is shown right away, in the same text view that would otherwise
            // carry the unavailable notice.
            if (!StringUtils.isEmpty(caption)) {
                unavailableText.setText(caption);
                unavailableText.setVisibility(View.VISIBLE);
            }
            String uri = intent.getStringExtra("me.everything.mole.image_url");
            // Without an image URL the remote step is skipped and the local wallpaper path is
            // tried directly.
            if(uri!=null) {
                ImageLoader.getInstance(OnWallpaperChangedActivity.this).loadImage(uri, new ImageLoadListener(OnWallpaperChangedActivity.this));
            }else{
                loadWallpaperFromPath();
            }
        }
    }

    /**
     * Static, with the activity passed in explicitly, so the weakly held callbacks can call it on
     * the instance they dereference.
     */
    private static void showUnavailable(OnWallpaperChangedActivity activity, String reason){
        activity.loader.setVisibility(View.GONE);
        activity.unavailableText.setText(activity.getString(R.string.on_wallpaper_changed_unavailable_preview_image));
        activity.unavailableText.setVisibility(View.VISIBLE);
        Log.e(TAG, "OnWallpaperChangedActivity, unavailable preview; " + reason);
    }

    private void replyWithMessage(){
        Intent intent = getIntent();
        String phone = intent.getStringExtra("me.everything.mole.friend_phone");
        if(phone==null){
            Log.e(TAG, "phone == null!!");
        }
        IntentUtils.chooseSmsApp(OnWallpaperChangedActivity.this, phone);
        finish();
    }

    private void loadWallpaperFromPath(){
        Log.d(TAG, "setImageUsingPath()");
        Intent intent = getIntent();
        if(intent!=null){
            String path = intent.getStringExtra("me.everything.mole.wallpaper_path");
            // This is the last fallback. Picasso loads the file and shows black while loading and
            // on error. PicassoCallback then hides the loader or switches to the unavailable
            // notice.
            if(path!=null){
                Log.d(TAG, "wallpaperPath " + path);
                Picasso.with(OnWallpaperChangedActivity.this)
                        .load(new File(path))
                        .error(R.color.black)
                        .placeholder(R.color.black)
                        .into(previewImage, new PicassoCallback(OnWallpaperChangedActivity.this));
            }else{
                showUnavailable(OnWallpaperChangedActivity.this, "wallpaperPath null");
            }
        }else{
            showUnavailable(OnWallpaperChangedActivity.this, "intent null");
        }
    }

    /**
     * Whenever the screen stops, for example when it is covered or the user leaves, it sets
     * RESULT_CANCELED and finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Callback for the remote image step. The weak reference means a load that completes after the
     * activity has been collected does nothing instead of touching its views.
     */
    static class ImageLoadListener implements ImageLoader.ImageCallback{
        private final WeakReference<OnWallpaperChangedActivity> activityRef;

        ImageLoadListener(OnWallpaperChangedActivity activity){
            activityRef = new WeakReference<OnWallpaperChangedActivity>(activity);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            Log.d(TAG, "onImageLoaded()");
            OnWallpaperChangedActivity activity = activityRef.get();
            if (activity != null) {
                // A null bitmap is treated like an error and falls through to the local file path.
                if (bitmap != null) {
                    activity.previewImage.setImageBitmap(bitmap);
                    activity.loader.setVisibility(View.GONE);
                } else {
                    activity.loadWallpaperFromPath();
                }
            }

        }

        @Override
        public void onImageError(String s) {
            Log.e(TAG, "onImageError() error=" + s);
            OnWallpaperChangedActivity activity = activityRef.get();
            if(activity !=null){
                activity.loadWallpaperFromPath();
            }
        }
    }

    /**
     * Callback for the final step. On error there is no further fallback, so the unavailable
     * notice is shown.
     */
    static class PicassoCallback implements Callback{
        private final WeakReference<OnWallpaperChangedActivity> activityRef;

        private PicassoCallback(OnWallpaperChangedActivity activity){
            activityRef = new WeakReference<OnWallpaperChangedActivity>(activity);
        }

        @Override
        public void onSuccess() {
            OnWallpaperChangedActivity activity = activityRef.get();
            if(activity!=null){
                activity.loader.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError() {
            OnWallpaperChangedActivity activity = activityRef.get();
            if(activity!=null){
                showUnavailable(activity, "Picasso onError");
            }
        }
    }
}
