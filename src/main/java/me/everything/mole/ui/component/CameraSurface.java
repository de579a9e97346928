/*
 * Holds at most one android.hardware.Camera for a SurfaceView's holder, tied to the surface
 * lifecycle. surfaceCreated opens the camera on the chosen side and starts its preview, and
 * surfaceDestroyed stops and releases it. switchCamera and setFlash change state that every later
 * open also reads, so the chosen side and the flash setting survive restarts. captureImage asks
 * the open camera for a JPEG. The callback decodes it downsampled, turns it upright with the
 * pictureRotation computed at open time, and posts it to the store.
 */
package me.everything.mole.ui.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import me.everything.mole.application.MoleApplication;

import unnamed.BitmapEvent;
import unnamed.BitmapUtils;
import unnamed.FrontCameraEvent;

/**
 * Camera preview on the main screen's SurfaceView (android.hardware.Camera). The camera is opened
 * when the surface appears and released when it goes, so hiding the SurfaceView frees the camera
 * and showing it again restarts the preview. Results go to the store: a BitmapEvent per captured
 * picture and a FrontCameraEvent per switch.
 */
public class CameraSurface implements SurfaceHolder.Callback {

    private static final String TAG = CameraSurface.class.getSimpleName();

    public enum WhichCamera {
        WORLD_FACING, SELF_FACING
    }

    private final Activity activity;
    private final SurfaceHolder holder;
    /**
     * Null while there is no surface, when the chosen side has no camera, or after the preview
     * failed to start. Every caller of releaseCamera checks for this first, or, in startPreview,
     * knows it was just opened.
     */
    private Camera camera;
    /**
     * Stays as set even when that side has no camera, so switching back later opens the other side
     * again.
     */
    private WhichCamera whichCamera = WhichCamera.WORLD_FACING;
    /**
     * The wanted flash state; startPreview applies it to every newly opened camera.
     */
    private boolean flashOn;

    /**
     * Degrees that turn the sensor's JPEG upright on the current display.
     */
    private int pictureRotation;

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken() bytes=" + data.length);
            // Decoded at about screen size: a full sensor picture may not fit in the heap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the picture's size into options. calculateInSampleSize
            // then picks a sample size from that size and the 1920x1080 target, and the second
            // pass decodes the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1920, 1080);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // A rotation of 0 skips the extra copy. Otherwise createBitmap builds a new rotated
            // bitmap; for example, 90 degrees turns a 1920x1080 decode into 1080x1920.
            if (bitmap != null && pictureRotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(pictureRotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            // A null bitmap is posted too: the main screen then returns to the camera.
            MoleApplication.getInstance().getStore().post(new BitmapEvent(CameraSurface.this, bitmap));
        }
    };

    public CameraSurface(Activity activity, SurfaceView surfaceView) {
        this.activity = activity;
        this.holder = surfaceView.getHolder();
        // From here on the holder's lifecycle drives the camera; nothing is opened until
        // surfaceCreated.
        holder.addCallback(this);
    }

    public WhichCamera getWhichCamera() {
        return whichCamera;
    }

    /**
     * The picture arrives later as a BitmapEvent. Throws when no camera is open (no surface yet,
     * or the device has no camera on this side).
     */
    public void captureImage() throws IOException {
        if (camera == null) {
            throw new IOException("no open camera (" + whichCamera + ")");
        }
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        camera.takePicture(null, null, jpegCallback);
    }

    public void switchCamera() {
        // The side flips even when no camera is open.
        whichCamera = whichCamera == WhichCamera.WORLD_FACING ? WhichCamera.SELF_FACING : WhichCamera.WORLD_FACING;
        Log.d(TAG, "switchCamera() -> " + whichCamera);
        // Without an open camera the surface is gone; the next surfaceCreated opens this side.
        if (camera != null) {
            releaseCamera();
            startPreview();
        }
        // Posted on every switch, true for the self-facing side, whether or not a camera actually
        // opened.
        MoleApplication.getInstance().getStore().post(new FrontCameraEvent(this, whichCamera == WhichCamera.SELF_FACING));
    }

    /**
     * Kept across camera restarts; a camera without this flash mode (most front cameras) ignores
     * it.
     */
    public void setFlash(boolean on) {
        flashOn = on;
        applyFlash();
    }

    private void applyFlash() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The mode is set only when the camera lists it. getSupportedFlashModes gives null for a
        // camera without a flash, which the null check covers.
        String mode = flashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Opens the first camera facing the chosen side and starts its preview on the surface. The
     * rotations follow Camera.setDisplayOrientation's documentation.
     */
    private void startPreview() {
        int facing = whichCamera == WhichCamera.SELF_FACING
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // Stops at the first camera with the matching facing; cameraId stays -1 when none matches.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            Log.w(TAG, "no " + whichCamera + " camera on this device");
            return;
        }

        // getRotation returns 0 to 3 for ROTATION_0 to ROTATION_270, so degrees is 0, 90, 180 or
        // 270.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int displayRotation;
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, the picture is not.
            displayRotation = (360 - (info.orientation + degrees) % 360) % 360;
            pictureRotation = (info.orientation + degrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo. Example: a back sensor at
            // 90 with the display at 270 gives (90-270+360)%360 = 180, and the picture uses the
            // same value.
            displayRotation = (info.orientation - degrees + 360) % 360;
            pictureRotation = displayRotation;
        }

        // The field is set before the try, so releaseCamera can stop and clear it if the preview
        // setup fails.
        camera = Camera.open(cameraId);
        try {
            camera.setDisplayOrientation(displayRotation);
            camera.setPreviewDisplay(holder);
            applyFlash();
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "failed starting the preview", e);
            // After a failure camera is null again, so captureImage throws and the next
            // surfaceCreated tries again.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        // Setting the field to null afterwards marks that no camera is held.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview scales itself to the surface; nothing to redo.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        // The camera may already be null if no camera faced the chosen side or if the preview
        // failed to start.
        if (camera != null) {
            releaseCamera();
        }
    }
}
