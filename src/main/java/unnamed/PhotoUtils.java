/*
 * Turns a picked image's uri into something a loader can open, and checks whether a path names a
 * real file. A file uri gives its path directly, and a content uri is looked up in the media
 * store. Anything else falls back to the uri text.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class PhotoUtils {

    private static final String TAG = PhotoUtils.class.getSimpleName();

    /**
     * The file path behind a picked image: a file uri's path, or the media store's path of a
     * content uri. When no path is known the uri itself is returned as text, to be loaded as is.
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // The DATA column holds a file path for media-store rows. Other providers may lack it,
            // which either throws or gives null; both cases fall through to the uri text.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!StringUtils.isEmpty(path)) {
                    return path;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getRealPath() failed querying " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.toString();
    }

    /**
     * @return true when path names an existing file on this device
     */
    public static boolean isLocalFile(String path) {
        // This lets the uri text that getRealPath falls back to be told apart from a real path;
        // directories also give false.
        return path != null && new File(path).isFile();
    }
}
