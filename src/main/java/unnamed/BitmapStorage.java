package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import me.everything.mole.R;

/**
 * Utility class handling bitmap storage operations.
 */
public class BitmapStorage {

    private static final String TAG = BitmapStorage.class.getSimpleName();

    /**
     * Saves a bitmap into external storage.
     *
     * @param ctx the context
     * @param bitmap the bitmap that have to be stored
     * @return the possible file that was written.
     */
    public static File saveToGallery(Context ctx, Bitmap bitmap) {
        // Runs on the caller's thread. Returns null when the write fails, and only a file that was
        // written is passed to the media scanner.
        final File file = writeJpegFile(bitmap, getFilesDirPath(ctx), buildImageFileName(ctx));
        if ( null != file ) {
            IntentUtils.broadcastMediaScanner(ctx.getApplicationContext(), file);
        }

        return file;
    }

    /**
     * Creates a path to the directory in which images will be saved on the device.
     *
     * @param ctx application context
     * @return created path that can be used to create a {@link java.io.File}
     */
    public static String getFilesDirPath(Context ctx) {
        final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final Context appContext = ctx.getApplicationContext();
        // The string resource takes the storage path and the app name as its two format arguments.
        return appContext.getString(R.string.files_dir_path, externalStoragePath, appContext.getString(R.string.app_name));
    }

    public static String buildImageFileName(Context ctx) {

        // The name depends only on the current time in milliseconds.
        final String millis = String.valueOf(System.currentTimeMillis());
        return ctx.getApplicationContext().getString(R.string.image_file_name, millis);
    }

    /**
     * Writes a .jpg file using the provided params, creating the target folder if it does not exist.
     * <p/>
     * NOTE: this is a lengthy disk operation that you should run off the UI thread.
     *
     * @param bitmap to be written to disk
     * @param path target path
     * @param fileName image file name
     * @return the written {@link java.io.File} or {@code null} otherwise.
     */
    public static File writeJpegFile(Bitmap bitmap, String path, String fileName) {

        File file = null;
        // A null bitmap or an empty path or file name returns null without touching the disk.
        if (null != bitmap && !StringUtils.isEmpty(path) && !StringUtils.isEmpty(fileName)) {
            Log.d(TAG, "storeBitmap()");

            File fileDir = new File(path);
            if (!fileDir.exists()) {
                // If mkdirs returns false, the write is abandoned and null is returned.
                final boolean dirCreated = fileDir.mkdirs();

                if (!dirCreated) {
                    Log.e(TAG, ">>> failed creating directory for images");
                    return file;
                }
            }

            file = new File(fileDir, fileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // JPEG at quality 70 out of 100. A failed compression returns null, as a failed
                // write does.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
                    file = null;
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Saving image to SD failed", e);
                // A null return tells callers that nothing usable was written.
                file = null;
            } catch (IOException e) {
                Log.e(TAG, "Saving image to SD failed", e);
                file = null;
            } finally {
                // Flush and close are attempted separately, so a failed flush still closes the
                // stream. Errors here do not change the returned file.
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "storeBitmap() - got null - returning null");
        }

        return file;
    }

    public static void saveInBackground(Context ctx, Bitmap bitmap) {
        new BitmapSaveThread(ctx, bitmap).start();
    }
}
