/*
 * Viewer for picking a wallpaper. It loads the image at a fixed 800 by 480 and, on confirm,
 * returns RESULT_OK with the image URL and the caption in the result_image_url and
 * result_image_caption extras, rather than as the Intent's data.
 */
package me.everything.mole.ui.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import me.everything.mole.R;

public class WallpaperViewerActivity extends ImageViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void confirm() {
        Intent intent = new Intent();
        intent.putExtra("me.everything.mole.result_image_url", src);
        // The caption is empty unless confirm came from the accept button, which reads the caption
        // field first.
        intent.putExtra("me.everything.mole.result_image_caption", caption);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void styleButton(Button btn) {
        btn.setText(R.string.wallpapers_select);
    }

    @Override
    protected int getImageWidth() {
        return 800;
    }

    @Override
    protected int getImageHeight() {
        return 480;
    }
}
