/*
 * Lets the user pick a background image from the photo search grid. Tapping a thumbnail opens
 * BackgroundViewerActivity with request code 1. When that viewer returns RESULT_OK with an Intent,
 * this activity returns RESULT_OK carrying the same data URI plus an isTempFileCreated flag, and
 * finishes. Results for request code 100 are passed on as a plain data URI.
 */
package me.everything.mole.ui.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import me.everything.mole.R;

public class FindBackgroundActivity extends FindImageActivity{

    @Override
    protected void openViewer(String src, String thumbUrl, View v) {
        Intent intent = new Intent(getApplicationContext(), BackgroundViewerActivity.class);
        intent.putExtra("src", src);
        intent.putExtra("cacheKey", thumbUrl);
        putThumbnailExtras(intent, v);
        // Request code 1 is matched in onActivityResult, which turns the viewer's answer into this
        // activity's result.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void applySearchHint(EditText searchTxt) {
        searchTxt.setHint(R.string.wallpapers_background_search_hint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(getClass().getSimpleName(), "onActivityResult()");

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // If the viewer is cancelled or returns no Intent, this activity stays open so the
                // user can pick another image.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("isTempFileCreated", true);
                    resultIntent.setData(data.getData());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case 100:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    setResultUri(data.getData());
                    finish();
                }
                break;
        }
    }

    private void setResultUri(Uri imageUri) {

        // With a null URI no result is set, but case 100 still finishes the activity.
        if (imageUri == null)
            return;

        setResult(Activity.RESULT_OK, new Intent().setData(imageUri));
    }
}
