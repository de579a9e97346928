package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import com.splunk.mint.Mint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    final static private String logTag = BitmapUtils.class.getSimpleName();

    /**
     * Decodes the image at filePath, applies its EXIF rotation and fits it into a 1080x1920
     * portrait box, keeping the aspect ratio. Returns null when the pixels can't be decoded.
     */
    public static Bitmap fitBitmapToSize(String filePath) {

        int orientation = 0;

        // If EXIF can't be read, orientation stays 0 and the image is treated as unrotated.
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // The value is -1 when the tag is absent; like 0, it falls to the default branches
            // below.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
            Log.e(logTag, "fitBitmapToSize failed. filePath=" + filePath);
            Mint.logException(e);
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int targetWidth = 1080;
        int targetHeight = 1920;

        Bitmap target;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270: {
                // For 90/270 the stored width becomes the displayed height. Stored 4000x3000 gives
                // ratio 1.333 and biggerDim 1440, so the output is 1080x1440 and the decoded image
                // is scaled to 1440x1080 before rotating.
                float ratio = (float) options.outWidth / options.outHeight;

                int biggerDim = Math.round(targetWidth * ratio);

                // Stored 4000x1000 gives ratio 4 and biggerDim 4320, which exceeds 1920, so the
                // width shrinks to 480 and the height stays 1920.
                if (biggerDim > targetHeight) {
                    targetWidth = (int) (targetHeight / ratio);
                } else {
                    targetHeight = biggerDim;
                    targetWidth = 1080;
                }

                // The decoded image is rotated into the output later, so its width and height are swapped here
                decodeOptions.inSampleSize = calculateInSampleSize(options, targetHeight, targetWidth);

                Bitmap fromFile = BitmapFactory.decodeFile(filePath, decodeOptions);
                if (fromFile == null)
                    return null;

                target = Bitmap.createScaledBitmap(fromFile, targetHeight, targetWidth, true);

                break;
            }

            default: {
                float ratio;
                int biggerDim;
                if (options.outHeight > options.outWidth) {

                    // image is portrait

                    ratio = (float) options.outHeight / options.outWidth;

                    // Stored 3000x4000 gives biggerDim 1440, so the result is 1080x1440.
                    biggerDim = Math.round(targetWidth * ratio);

                    if (biggerDim > targetHeight) {
                        targetWidth = (int) (targetHeight / ratio);
                    } else {
                        targetHeight = biggerDim;
                    }
                }
                else {
                    // image is landscape

                    ratio = (float) options.outWidth / options.outHeight;

                    // Square images land here with ratio 1 and give 1080x1080.
                    biggerDim = Math.round(targetWidth * ratio);

                    // The width becomes 1080 * ratio² and the height 1080 * ratio, capped at 1920
                    // wide. Stored 4000x3000 gives 1920x1440. Stored 4000x2000 gives 4320 wide,
                    // capped to 1920x960.
                    targetWidth = Math.round(biggerDim * ratio);

                    if (targetWidth > targetHeight) {
                        targetWidth = targetHeight;
                        targetHeight = (int) (targetHeight / ratio);
                    } else {
                        targetHeight = biggerDim;
                    }
                }
                decodeOptions.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

                Bitmap fromFile = BitmapFactory.decodeFile(filePath, decodeOptions);

                if (fromFile == null)
                    return null;

                // createScaledBitmap reaches the exact target size, so the sample size only needs
                // to bring the decode near it.
                target = Bitmap.createScaledBitmap(fromFile, targetWidth, targetHeight, true);

                break;
            }
        }

        // The output is always targetWidth x targetHeight. For 90/270 the scaled bitmap is
        // targetHeight x targetWidth and takes on that size once rotated.
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Matrix m = new Matrix();
        // Other EXIF values, including the mirrored ones, get no rotation.
        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                // Rotating about the origin moves the image into negative x; shifting it by its
                // height brings it back onto the canvas.
                m.postRotate(90);
                m.postTranslate(target.getHeight(), 0);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A 270° turn moves the image into negative y, so it is shifted down by its width.
                m.postRotate(270);
                m.postTranslate(0, target.getWidth());
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // A 180° turn moves the image into negative x and y; shifting by both dimensions
                // restores it.
                m.postRotate(180);
                m.postTranslate(target.getWidth(), target.getHeight());
                break;
            default:
                // This centres the image horizontally. Since target was scaled to targetWidth, the
                // shift is normally 0.
                m.postTranslate((targetWidth - target.getWidth()) / 2, 0);
                break;
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Filtering smooths the resampling done through the matrix.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(target, m, paint);

        return output;
    }
    
    /**
     * Calculates inSampleSize for BitmapOptions based on original image size and requested size
     * @param options BitmapOptions
     * @param reqWidth Required width
     * @param reqHeight Requested height
     * @return inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Uses the stored dimensions as they are.
        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    /**
     * Calculates inSampleSize for BitmapOptions based on original image size and requested size
     * @param options BitmapOptions
     * @param reqWidth Required width
     * @param reqHeight Requested height
     * @param swapDimensions Whether the original width and height are swapped
     * @return inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight, boolean swapDimensions) {

        // originalWidth and originalHeight hold the original (full sized) image's width and height.
        int originalWidth = 0;
        int originalHeight = 0;

        if (!swapDimensions) {
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
        } else {
            // The stored sides are swapped so reqWidth and reqHeight can be given in the rotated
            // orientation.
            originalWidth = options.outHeight;
            originalHeight = options.outWidth;
        }

        // We start with an inSampleSize of 1, which means we wouldn't be sampling the
        // original image - we'd essentially decode the entire image.
        int inSampleSize = 1;

        // Returns 1 whenever the original fits inside the requested size in both dimensions.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            // If the original width is bigger than the original height, the inSampleSize
            // is taken from the height ratio, otherwise from the width ratio.
            if (originalWidth > originalHeight) {
                // 4000x3000 against 1920x1440 gives round(3000/1440) = 2. The result can round to
                // 0, e.g. 3000x500 against 1920x1440; BitmapFactory treats any value up to 1 as 1.
                inSampleSize = Math.round((float) originalHeight / reqHeight);
            } else {
                inSampleSize = Math.round((float) originalWidth / reqWidth);
            }
        }
        return inSampleSize;
    }


    /**
     * Compresses bitmap to JPEG and returns it as a byte array
     */
    public static byte[] toJpegBytes(Bitmap bitmap, int quality) {
        byte[] bytes = null;
        // A null bitmap gives null.
        if (bitmap == null) return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quality is the JPEG quality for compress, 0–100. A failed compression gives null too.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) return null;
        bytes = stream.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out.
            stream.close();
        } catch (IOException e) {
            Log.e(logTag, "Failed coverting bitmap to byte[]", e);
        }
        return bytes;
    }

    /**
     * Compress bitmap and return a recompressed instance
     */
    public static Bitmap recompressBitmap(Bitmap bitmap, int quality) {
        // Round-trips through JPEG so the returned bitmap carries the quality loss. The result is
        // a new bitmap with no alpha, since JPEG has none. It is null if decoding fails.
        if (bitmap == null) return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] bitmapdata = stream.toByteArray();
        ByteArrayInputStream bitmapStream = new ByteArrayInputStream(bitmapdata);
        Bitmap compressedBitmap = BitmapFactory.decodeStream(bitmapStream);

        try {
            stream.close();
        } catch (IOException e) {
            Log.e(logTag, "Failed compressing bitmap", e);
        }
        try {
            bitmapStream.close();
        } catch (IOException e) {}

        return compressedBitmap;
    }
}
