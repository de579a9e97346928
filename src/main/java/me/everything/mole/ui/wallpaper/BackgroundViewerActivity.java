package me.everything.mole.ui.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import me.everything.mole.R;

/**
 * Viewer that loads the image at full display size and, on confirm, returns RESULT_OK with the
 * image's URL as the data, which FindBackgroundActivity hands on as the chosen image.
 */
public class BackgroundViewerActivity extends ImageViewerActivity {

    @Override
    protected void confirm() {
        setResult(RESULT_OK, new Intent().setData(Uri.parse(src)));
        finish();
    }

    @Override
    protected void styleButton(Button btn) {
        btn.setText(R.string.wallpapers_select);
    }

    @Override
    protected int getImageWidth() {
        // Pixel size of the display in its current orientation.
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected int getImageHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
}
