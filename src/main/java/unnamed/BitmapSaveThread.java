package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Saves a bitmap off the calling thread. Directory and file name are fixed at construction, so the
 * name reflects when the save was requested.
 */
public class BitmapSaveThread extends Thread {

    private static final String TAG = BitmapSaveThread.class.getSimpleName();

    public BitmapSaveThread(Context ctx, Bitmap bitmap1) {
        super(new SaveRunnable(ctx, bitmap1));
    }

    static class SaveRunnable implements Runnable {

        private final WeakReference<Context> contextRef;
        private final String directory;
        private final String fileName;
        private Bitmap bitmap;


        SaveRunnable(Context ctx1, Bitmap bitmap1) {
            // Holds only a weak reference to the application context; if it has been cleared when
            // run starts, nothing is written.
            this.contextRef = new WeakReference<>(ctx1.getApplicationContext());
            this.bitmap = bitmap1;
            this.directory = BitmapStorage.getFilesDirPath(ctx1);
            this.fileName = BitmapStorage.buildImageFileName(ctx1);
        }

        @Override
        public void run() {
            File file;

            final Context ctx1 = contextRef.get();

            if (null == ctx1) {
                Log.w(TAG, "null == file || null == ctx");
                file = null;
            } else {
                file = BitmapStorage.writeJpegFile(bitmap, directory, fileName);
                if (null == file) {
                    Log.w(TAG, "null == file");
                }
            }

            // release reference
            bitmap = null;

            if (null != file) {
                // ctx1 is non-null here, because file is only set when the context was still
                // available.
                IntentUtils.broadcastMediaScanner(ctx1, file);
            }
        }
    }
}
