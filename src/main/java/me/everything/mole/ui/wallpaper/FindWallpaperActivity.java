/*
 * Lets the user pick a wallpaper from the photo search grid. Tapping a thumbnail opens
 * WallpaperViewerActivity with request code 1. A RESULT_OK from that viewer is passed unchanged to
 * this activity's caller, and then this activity finishes. The show_caption extra this activity
 * was started with goes on to the viewer, and defaults to true.
 */
package me.everything.mole.ui.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import me.everything.mole.R;

public class FindWallpaperActivity extends FindImageActivity {

    @Override
    protected void openViewer(String src, String thumbUrl, View v) {
        Intent intent = new Intent(getApplicationContext(), WallpaperViewerActivity.class);
        intent.putExtra("src", src);
        intent.putExtra("cacheKey", thumbUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Defaults to true, so the viewer shows its caption field unless the caller turned it off.
        intent.putExtra("me.everything.mole.show_caption", getIntent().getBooleanExtra("me.everything.mole.show_caption", true));

        putThumbnailExtras(intent, v);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void applySearchHint(EditText searchTxt) {
        searchTxt.setHint(R.string.wallpapers_wallpaper_search_hint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(getClass().getSimpleName(), "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // The viewer's Intent is forwarded as it is, with its image URL and caption
                // extras. A cancel keeps the grid open.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            // Request code 2 finishes the activity whatever the result. This class starts no
            // request with that code.
            case 2:
                finish();
                break;
        }
    }
}
