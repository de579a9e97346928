/*
 * Base screen that shows one image and lets the user confirm or decline it. onCreate reads src and
 * the show_caption flag from the extras, dims the select button, shows a preloader, and asks
 * ImageLoader for the image at the size the subclass gives. When a bitmap arrives, the image, the
 * accept and decline controls and, if allowed, the caption field appear. On error, a message is
 * shown instead. The select and accept buttons call the subclass's confirm. Decline, back and
 * onBGClick all return RESULT_CANCELED.
 */
package me.everything.mole.ui.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import me.everything.mole.R;
import me.everything.mole.ui.activities.BaseMoleActivity;

import unnamed.ImageLoader;
import unnamed.KeyboardUtils;
import unnamed.StringUtils;

public abstract class ImageViewerActivity extends BaseMoleActivity {

    ImageView image;
    View preloader;
    protected String src;
    private Button setWallpaperButton;
    private ImageView wallpaperPreview;
    private View acceptButton;
    private View declineButton;
    private View previewShader;
    private EditText captionField;
    /**
     * Filled from captionField only when the accept button is pressed. It stays empty when confirm
     * runs from the select button.
     */
    protected String caption = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        Intent intent = getIntent();
        // With no intent or no extras there is no src to load, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        preloader = findViewById(R.id.preloader);
        preloader.setVisibility(View.VISIBLE);

        setWallpaperButton = (Button) findViewById(R.id.set_wallpaper_btn);

        // The button stays dimmed until a bitmap loads, when it is enabled and set to full alpha.
        setWallpaperButton.setAlpha(0.3f);

        styleButton(setWallpaperButton);

        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        wallpaperPreview = (ImageView) findViewById(R.id.wallpaper_preview);
        image = (ImageView) findViewById(R.id.wallpaper_image);
        wallpaperPreview.setAlpha(0.5f);
        acceptButton = findViewById(R.id.acceptPictureButton);
        declineButton = findViewById(R.id.declinePictureButton);
        previewShader = findViewById(R.id.previewShader);
        captionField = (EditText) findViewById(R.id.caption_field);

        // The accept, decline and shader views stay hidden until a bitmap has loaded.
        acceptButton.setVisibility(View.GONE);
        declineButton.setVisibility(View.GONE);
        previewShader.setVisibility(View.GONE);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v.getContext(), captionField);
                // The caption is read before confirm so that a subclass's confirm can use it.
                caption = StringUtils.getText(captionField);
                confirm();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v.getContext(), captionField);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        src = bundle.getString("src");
        // Defaults to true when the extra is missing.
        final boolean showCaption = bundle.getBoolean("me.everything.mole.show_caption", true);

        wallpaperPreview.setVisibility(View.VISIBLE);

        // getImageWidth and getImageHeight are called here during onCreate, so subclasses must
        // answer without any setup of their own.
        ImageLoader.getInstance(this).loadImageWithSize(src, getImageWidth(), getImageHeight(), new ImageLoader.ImageCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // A null bitmap changes nothing: the preloader keeps showing and the controls stay
                // hidden.
                if (bitmap != null) {
                    preloader.setVisibility(View.GONE);
                    setWallpaperButton.setEnabled(true);
                    setWallpaperButton.setAlpha(1f);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                    acceptButton.setVisibility(View.VISIBLE);
                    declineButton.setVisibility(View.VISIBLE);
                    previewShader.setVisibility(View.VISIBLE);
                    captionField.setVisibility(showCaption ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onImageError(String error) {
                Log.e("ImageViewerActivity", error);
                preloader.setVisibility(View.GONE);
                TextView errorTxt = (TextView) findViewById(R.id.error_txt);
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.wallpapers_image_not_found))
                        .append("\n").append(getString(R.string.wallpapers_tap_to_go_back));
                errorTxt.setText(sb.toString());
            }
        });
    }

    protected abstract void confirm();

    protected abstract void styleButton(Button btn);

    protected abstract int getImageWidth();

    protected abstract int getImageHeight();

    /**
     * Public and taking a View, the form used by click handlers named in layout XML. It cancels
     * the same way back does.
     */
    public void onBGClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
