/*
 * Carries a Bitmap through the event system, stored under the "bitmap" attribute and cast back on
 * read.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapEvent extends EventBase {

    public BitmapEvent (Object source, Bitmap bitmap) {
        super(source);
        setAttribute("bitmap", bitmap);
    }

    public Bitmap getBitmap () {
        return (Bitmap) getAttribute("bitmap");
    }

}
