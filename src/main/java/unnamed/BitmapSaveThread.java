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

    public BitmapSaveThread(Context ctx, Bitmap bitmap) {
        super(new SaveRunnable(ctx, bitmap));
    }

    static class SaveRunnable implements Runnable {

        private final WeakReference<Context> contextRef;
        private final String directory;
        private final String fileName;
        private Bitmap bitmap;


        SaveRunnable(Context ctx, Bitmap bitmap) {
            // Holds only a weak reference to the application context; if it has been cleared when
            // run starts, nothing is written.
            this.contextRef = new WeakReference<>(ctx.getApplicationContext());
            this.bitmap = bitmap;
            this.directory = BitmapStorage.getFilesDirPath(ctx);
            this.fileName = BitmapStorage.buildImageFileName(ctx);
        }

        @Override
        public void run() {
            File file;

            final Context ctx = contextRef.get();

            if (null == ctx) {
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
                // ctx is non-null here, because file is only set when the context was still
                // available.
                IntentUtils.broadcastMediaScanner(ctx, file);
            }
        }
    }
}
