package unnamed;

import android.content.Intent;
import android.net.Uri;

import me.everything.mole.database.Moler;

public class IntentHandler {

    private static final String TAG = IntentHandler.class.getSimpleName();
    private final IntentListener listener;

    public IntentHandler(IntentListener listener) {
        this.listener = listener;
    }

    public boolean handleIntent(Intent intent) {
        boolean handled = false;
        // Any ACTION_SEND with a type counts as handled, even when it is not an image or carries
        // no stream. The branches are exclusive and checked in order, so a send action wins over
        // the extras flags.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {
            if (intent.getType().startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    listener.onImageShared(imageUri);
                }
            }
            handled = true;
        } else if (intent.getBooleanExtra("me.everything.mole.source_friend_joined", false)) {
            // The phone extra may be absent, in which case null is passed to the listener
            // unchanged.
            String friendPhone = intent.getStringExtra("me.everything.mole.friend_phone");
            listener.onFriendJoined(friendPhone);
            handled = true;
        } else if (intent.getBooleanExtra("me.everything.mole.source_wallpaper_changed_notification", false)) {
            String imagePath = intent.getStringExtra("me.everything.mole.wallpaper_path");
            Moler moler = intent.getParcelableExtra("me.everything.mole.moler");
            String imageUrl = intent.getStringExtra("me.everything.mole.image_url");
            String caption = intent.getStringExtra("me.everything.mole.caption");
            listener.onWallpaperChanged(imagePath, imageUrl, moler, caption);
            handled = true;
        }
        return handled;
    }

    public interface IntentListener {
        public void onImageShared(Uri imageUri);

        public void onFriendJoined(String phone);

        public void onWallpaperChanged(String imagePath, String imageUrl, Moler moler, String caption);
    }
}
