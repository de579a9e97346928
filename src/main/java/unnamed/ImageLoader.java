/*
 * Loads bitmaps over the network through one shared Volley request queue, either by callback or as
 * a blocking future. loadImage forwards to loadImageWithSize with zero bounds. Both request paths
 * go through addToQueue, which turns on response caching before enqueueing. The singleton is built
 * from the application context, not the caller's context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Same double-checked locking as the other singletons: only the first caller's context is
     * used, and later contexts are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private RequestQueue requestQueue;

    private ImageLoader(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.start();
        }
    }

    /**
     * Callback
     */
    public interface ImageCallback {
        void onBitmapLoaded(Bitmap bitmap);

        void onImageError(final String msg);
    }

    /**
     * @param url      URL
     * @param callback Callback
     */
    public void loadImage(final String url, final ImageCallback callback) {
        // Zero width and height make Volley decode the image at full size without scaling it down.
        loadImageWithSize(url, 0, 0, callback);
    }

    /**
     * @param url      URL
     * @param callback Callback
     */
    public void loadImageWithSize(String url, final int width, final int height, final ImageCallback callback) {
        // Decodes to RGB_565, two bytes per pixel with no alpha channel. This halves memory
        // compared with ARGB_8888 but drops transparency. Volley's default queue delivers both
        // listener calls on the main thread.
        ImageRequest request = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (callback != null) {
                            callback.onBitmapLoaded(bitmap);
                        }
                    }
                },
                width,
                height,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            String msg = error.getMessage();
                            // A VolleyError may carry no message, so a fixed text replaces a null
                            // or empty one before onImageError is called.
                            if (StringUtils.isEmpty(msg)) {
                                msg = "volley err, empty msg";
                            }
                            callback.onImageError(msg);
                        }
                    }
                }
        );
        addToQueue(request);
    }

    /**
     * @param url    URL
     * @return future with image loading result
     */
    public RequestFuture<Bitmap> loadBitmapFuture(final String url, final int width, final int height) {
        // The same RequestFuture serves as both success and error listener. Callers block on its
        // get, which must not run on the main thread, because Volley delivers the result there and
        // the wait would not end.
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        ImageRequest request = new ImageRequest(
                url,
                future,
                width,
                height,
                Bitmap.Config.RGB_565,
                future);
        addToQueue(request);
        return future;
    }

    public void addToQueue(Request request) {
        // Every request added through this method is cached, including ones built outside this
        // class.
        request.setShouldCache(true);
        requestQueue.add(request);
    }
}
