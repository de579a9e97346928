package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache <String, Bitmap> implements com.android.volley.toolbox.ImageLoader.ImageCache {

    public BitmapCache() {
        // Capacity is counted in KB through sizeOf: an eighth of the heap.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8) /*maxSize*/);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOfBitmap(key, value);
    }

    protected int sizeOfBitmap(String key, Bitmap value) {
        // Size in KB. For example, 4000 row bytes at 1000 rows gives 3906.
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }

    @Override
    public Bitmap getBitmap( final String url) {
        final String fullUrl = buildCacheKey(url, 0, 0);
        Bitmap b = get(fullUrl);

        if (b != null && b.isRecycled()) {
            b = null;
        }

        return b;
    }

    @Override
    public void putBitmap( final String url, final Bitmap bitmap) {
        put(url, bitmap);
    }

    private static String buildCacheKey(String url, int maxWidth, int maxHeight) {
        // Keys already containing "#W" are used unchanged. Otherwise, "a.png" becomes
        // "#W0#H0a.png".
        if (url.contains("#W"))
            return url;

        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight).append(url).toString();
    }
}
