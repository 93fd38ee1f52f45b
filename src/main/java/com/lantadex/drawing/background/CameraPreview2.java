/*
 * Shows a live camera preview in a SurfaceView, with tap-to-focus, zoom, a three-state flash cycle
 * and switching between front and back cameras. A captured photo becomes a square bitmap. Opens
 * and releases are queued on one shared single-thread executor. After a successful open, a
 * callback posted to the main looper either re-registers the surface callback and starts the
 * preview, or, after a switch, starts the preview directly. The camera field, the inherited
 * frontCamera and flashMode, and displayRotation are shared between the main thread, the worker
 * and the orientation listener. Picture data is decoded, rotated by displayRotation and cropped on
 * an AsyncTask, and the result goes to the inherited callback.
 */
package com.lantadex.drawing.background;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class CameraPreview2 extends BackgroundRenderer implements SurfaceHolder.Callback {

    /**
     * Tag passed to every debug log call in this class.
     */
    static final String TAG = CameraPreview2.class.getCanonicalName();

    /**
     * Opens and releases run one after another in the order asked, so a pause and a quick resume
     * release the old camera before the new one is opened.
     */
    private static final ExecutorService cameraWorker = Executors.newSingleThreadExecutor();

    /**
     * Holder of surfaceView that the preview is drawn into. This object registers as its callback
     * in the constructor and again after each successful open from start().
     */
    SurfaceHolder surfaceHolder;
    /**
     * Keeps displayRotation in step with how the device is held. It is disabled in pause and
     * enabled again only once a camera opens.
     */
    OrientationEventListener orientationListener;
    /**
     * Receives the encoded picture from takePicture; it is created once and reused for every shot.
     */
    private Camera.PictureCallback pictureCallback;
    /**
     * Open camera, or null before the first open and after a release. It is written by tasks on
     * the worker thread and read on the main thread.
     */
    Camera camera;
    /**
     * Last rotation worked out by OrientationListener: 0, 90, 180 or 270 degrees, starting at 90
     * until the sensor reports. Captured pictures are rotated by it, and it decides which edge is
     * cropped.
     */
    int displayRotation = 90;
    /**
     * Its size drives the choice of preview and picture size and the mapping of focus coordinates,
     * and applyCameraParameters resizes it.
     */
    private SurfaceView surfaceView;

    /**
     * Registers for surface events and loads the stored flash mode; no camera is opened here,
     * start() does that.
     */
    protected CameraPreview2(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // On first use, flash mode 0 is stored and flashMode keeps its current value.
        Object modeObj = AppUtils.getPref("flash_preference_key");
        // The stored value is unboxed with an int cast, so it must have been saved as an Integer.
        if (modeObj == null) AppUtils.setIntPref("flash_preference_key", 0);
        else flashMode = (int) modeObj;

        // The rate argument goes to OrientationEventListener as its sensor delay. The listener is
        // only created here, not enabled.
        orientationListener = new OrientationListener(this, surfaceView.getContext(), 2);
        pictureCallback = new PictureHandler(this, surfaceView);
    }

    /**
     * Returns a copy of src rotated by angle degrees with filtering. For 90 or 270 the width and
     * height swap, so a 4000x3000 picture becomes 3000x4000.
     */
    private static Bitmap rotateBitmap(Bitmap src, int angle, boolean front) {
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
    }

    /**
     * Scans the ids in order and returns the first whose facing matches. cameraId is set before
     * each check, so when none matches the last scanned id is returned, and with no cameras the
     * result is -1. With 0 back and 1 front, isFront true gives 1 and false gives 0.
     */
    private int findCameraId(boolean isFront) {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameraId = i;
            if (isFront && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            } else if (!isFront && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        return cameraId;
    }

    /*************************************************** PREVIEW ***************************************************/

    final synchronized void startPreview() {
        // Does nothing while no camera is open. Orientation and parameters are applied before the
        // surface is attached, so the first frames already use the chosen rotation and size. An
        // IOException is only printed, and the preview then stays stopped.
        if (camera != null) {
            AppUtils.debugLog(TAG, "START CAMERA PREVIEW");
            updateDisplayOrientation();
            applyCameraParameters();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release is queued, not run inline, so it happens after any open already waiting on the same
     * worker.
     */
    private synchronized void releaseCameraAsync() {
        cameraWorker.execute(new ReleaseCameraTask(this));
    }

    /**
     * Works out how far the preview must be turned to look upright, from the sensor's mounting
     * angle and the screen rotation, and applies it to the open camera.
     */
    private void updateDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(findCameraId(frontCamera), cameraInfo);
        int screenRotation = 0;
        Display display = ((WindowManager) surfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Maps the display's rotation constant to degrees; any other value leaves screenRotation
        // at 0.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                screenRotation = 0;
                break;
            case Surface.ROTATION_90:
                screenRotation = 90;
                break;
            case Surface.ROTATION_180:
                screenRotation = 180;
                break;
            case Surface.ROTATION_270:
                screenRotation = 270;
                break;
        }

        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front sensor at 270 with the screen at 0, this gives 270, and the next line
            // turns it into (360 - 270) % 360 = 90.
            result = (cameraInfo.orientation + screenRotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // For a back sensor at 90 with the screen at 90, this gives (90 - 90 + 360) % 360 = 0.
            // Adding 360 keeps the value non-negative before the modulo.
            result = (cameraInfo.orientation - screenRotation + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Sets flash, preview size and picture size in a single setParameters call. It also resizes
     * surfaceView so that its height matches the preview's aspect ratio at the view's current
     * width.
     */
    private void applyCameraParameters() {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null) {
            AppUtils.debugLog(TAG, "FLASH: " + parameters.getFlashMode());
            int m = 0;
            // Flash is set only while the back camera is open; an
            // unrecognised or null current flash mode counts as 0.
            if (!frontCamera) {
                // Maps the camera's current mode to the same codes as flashMode (0 auto, 1 on, 2
                // off), so the mode is written only when it differs.
                if (parameters.getFlashMode() != null)
                    switch (parameters.getFlashMode()) {
                        case Camera.Parameters.FLASH_MODE_AUTO:
                            m = 0;
                            break;
                        case Camera.Parameters.FLASH_MODE_ON:
                            m = 1;
                            break;
                        case Camera.Parameters.FLASH_MODE_OFF:
                            m = 2;
                            break;
                    }
                // A flashMode outside 0 to 2 matches no case and leaves the flash as it is.
                if (flashMode != m) {
                    switch (flashMode) {
                        case 0:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                            break;
                        case 1:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            break;
                        case 2:
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                    }
                }
            }

            Camera.Size previewSize = choosePreviewSize(parameters, surfaceView.getWidth(), surfaceView.getHeight());
            Camera.Size pictureSize = choosePictureSize(parameters, surfaceView.getWidth(), surfaceView.getHeight());
            AppUtils.debugLog(TAG, "SURFACE: " + surfaceView.getWidth() + "," + surfaceView.getHeight());
            AppUtils.debugLog(TAG, "SCREEN: " + AppUtils.getScreenWidth() + "," + AppUtils.getScreenHeight());
            AppUtils.debugLog(TAG, "BEST PREVIEW: " + previewSize.width + "," + previewSize.height);
            AppUtils.debugLog(TAG, "BEST PICTURE: " + pictureSize.width + "," + pictureSize.height);

            // ratio is the long side over the short side, so it is at least 1 whichever way the
            // size is reported. A 1280x720 preview gives 1.777..., and a 1080-wide view then gets
            // height (int)(1.777... * 1080) = 1920.
            float ratio;
            if (previewSize.height > previewSize.width)
                ratio = (float) previewSize.height / previewSize.width;
            else ratio = (float) previewSize.width / previewSize.height;

            // The cast requires surfaceView to sit in a RelativeLayout; only the width and height
            // change, and its other layout rules are kept.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = surfaceView.getWidth();
            lp.height = (int) (ratio * surfaceView.getWidth());
            surfaceView.setLayoutParams(lp);

            // Preview and picture sizes are picked separately, so their aspect ratios can differ;
            // the resized view follows the preview size only.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
        }
    }

    private Camera.Size choosePreviewSize(Camera.Parameters parameters, int width, int height) {
        return chooseOptimalSize(parameters.getSupportedPreviewSizes(), width, height);
    }

    private Camera.Size choosePictureSize(Camera.Parameters parameters, int width, int height) {
        return chooseOptimalSize(parameters.getSupportedPictureSizes(), width, height);
    }

    /**
     * Makes two passes. The first keeps sizes whose ratio is within ASPECT_TOLERANCE of the target
     * and picks the one whose height is nearest h; if none qualifies, the second picks the nearest
     * height overall. Ties keep the earlier size because the comparison is strict. The result is
     * null only for a null or empty list.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
        // For the front camera the target is width / height; otherwise the inverse. Camera sizes are
        // landscape, so each candidate's ratio is turned the other way to match a portrait view.
        double targetRatio = frontCamera ? (double) w / h : (double) h / w;
        // For a target of 1.778 this accepts ratios from about 1.608 to 1.948, so 5:3 (1.667)
        // passes but 4:3 (1.333) does not.
        double ASPECT_TOLERANCE = 0.17;
        double minDiff = Double.MAX_VALUE;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = frontCamera ? (double) size.height / size.width : (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // Only the height is compared with h; the width plays no part in choosing among the
            // sizes that pass.
            if (Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    @Override
    public void pause() {
        // Removing the surface callback stops further surface events from reaching this object
        // until PreviewStartCallback adds it back after the next open. surfaceDestroyed also
        // routes here.
        if (surfaceHolder != null) surfaceHolder.removeCallback(this);
        if (orientationListener != null) orientationListener.disable();
        AppUtils.debugLog(TAG, "STOP");
        // The camera field is cleared later by the release task on the worker, so it can still be
        // non-null just after pause returns.
        releaseCameraAsync();
    }

    @Override
    public void start() {
        AppUtils.debugLog(TAG, "REOPEN");
        Callback cb = new PreviewStartCallback(this);
        // The open is queued behind any pending release. On success, PreviewStartCallback
        // re-enables orientation tracking, re-registers the surface callback and starts the
        // preview on the main thread.
        cameraWorker.execute(new OpenCameraTask(this, cb));
    }

    @Override
    public void setScale(float scale) {
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            // Maps scale onto zoom steps from 1 up. With maxZoom 30 and scale 0.5 this gives
            // (int)(29 * 0.5) + 1 = 15; scale 0 gives 1 and scale 1 gives maxZoom.
            int zoom = (int) ((params.getMaxZoom() - 1.0f) * scale) + 1;
            params.setZoom(zoom);
            camera.setParameters(params);
        }
    }

    @Override
    public void focusAt(int x, int y) {
        // Builds a 200-pixel square around the touch point and maps it into the camera's -1000 to
        // 1000 area space on each axis, using integer division. In a 1080-wide view, x 540 gives
        // left 440 * 2000 / 1080 - 1000 = -186 and right 640 * 2000 / 1080 - 1000 = 185.
        if (camera != null) {
            int height = 200;
            Rect rect = new Rect(x - height / 2, y - height / 2, x + height / 2, y + height / 2);
            int left = rect.left * 2000 / surfaceView.getWidth() - 1000;
            int top = rect.top * 2000 / surfaceView.getHeight() - 1000;
            int right = rect.right * 2000 / surfaceView.getWidth() - 1000;
            int bottom = rect.bottom * 2000 / surfaceView.getHeight() - 1000;
            Rect focusRect = new Rect(left, top, right, bottom);
            // Exceptions from setting focus parameters or starting autofocus are printed and
            // otherwise ignored, so the preview keeps running.
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                // 1000 is the top of the weight range the camera API accepts; with a single area
                // the weight only has to be in range.
                Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                focusList.add(focusArea);
                parameters.setFocusAreas(focusList);
                camera.setParameters(parameters);
                camera.autoFocus(new FocusCallback(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void takePicture() {
        // Only the JPEG callback is given, so no shutter or raw callback runs and PictureHandler
        // receives compressed data.
        camera.takePicture(null, null, pictureCallback);
    }

    @Override
    public void switchCamera() {
        // Flips frontCamera, which selects the other camera. The current camera is released before the
        // other one is opened on a worker thread, and ReopenCallback starts its preview.
        frontCamera = !frontCamera;
        // The old camera is released inline on the calling thread, so the device is free before
        // the queued open runs. The camera field is replaced only when that open succeeds.
        if (camera != null) {
            camera.stopPreview();
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
        }
        Callback cb = new ReopenCallback(this);
        cameraWorker.execute(new OpenCameraRetryTask(this, cb));
    }

    @Override
    public int nextFlashMode() {
        // Cycles 0 auto, 1 on, 2 off and back to 0. The value is stored even with no camera open,
        // so the next applyCameraParameters uses it.
        flashMode = (flashMode + 1) % 3;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            switch (flashMode) {
                case 0:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
                case 1:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    break;
                case 2:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
                default:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
            }
            camera.setParameters(parameters);
        }
        AppUtils.setIntPref("flash_preference_key", flashMode);
        return flashMode;
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppUtils.debugLog(TAG, "SURFACE CREATED");
        // Called both by the holder and directly by PreviewStartCallback after an open. It starts
        // a preview only once camera is set.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes are only logged; the sizes are chosen when startPreview runs.
        AppUtils.debugLog(TAG, "SURFACE CHANGED: " + width + "," + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppUtils.debugLog(TAG, "SURFACE DESTROYED");
        // Losing the surface is handled like a pause, which releases the camera.
        pause();
    }

    /**
     * Runs on cameraWorker. It stops the preview, releases the camera and clears the field, so a
     * later start opens a fresh camera. Exceptions are printed.
     */
    static class ReleaseCameraTask implements Runnable {

        final CameraPreview2 cameraPreview;

        ReleaseCameraTask(CameraPreview2 cp) {
            cameraPreview = cp;
        }

        @Override
        public void run() {
            try {
                if (cameraPreview.camera != null) {
                    cameraPreview.camera.stopPreview();
                    cameraPreview.camera.release();
                    cameraPreview.camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***************************************************** CALLBACKS ****************************************************/

    static class PictureHandler implements Camera.PictureCallback {

        final CameraPreview2 cameraPreview;
        final SurfaceView surfaceView;

        PictureHandler(CameraPreview2 cp, SurfaceView sv) {
            cameraPreview = cp;
            surfaceView = sv;
        }

        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            // Decodes into a mutable bitmap and passes it to a CropTask. The view's height and
            // width are read now, on the calling thread, and handed to the task.
            if (rawData != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inMutable = true;
                Bitmap bm = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, opt);
                new CropTask(this, surfaceView.getHeight(), surfaceView.getWidth()).execute(new Bitmap[]{bm});
            }
        }

        /**
         * doInBackground crops off the main thread, and onPostExecute delivers the bitmap on the
         * main thread.
         */
        static class CropTask extends AsyncTask {
            final PictureHandler pictureHandler;
            final int viewHeight;
            final int viewWidth;

            CropTask(PictureHandler pictureHandler, int viewHeight, int viewWidth) {
                this.pictureHandler = pictureHandler;
                this.viewHeight = viewHeight;
                this.viewWidth = viewWidth;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return cropToSquare((Bitmap[]) objects);
            }

            @Override
            protected void onPostExecute(Object object) {
                onCropped((Bitmap) object);
            }

            /**
             * Rotates the picture by displayRotation and cuts away the area that lay outside the
             * on-screen square. It then draws the rest into a square whose side is the shorter
             * side of the rotated picture, capped at 1024.
             */
            protected Bitmap cropToSquare(Bitmap... params) {
                Bitmap bm = null, tmp = null;
                if (params != null && params.length > 0) {
                    tmp = params[0];
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(0, info);
                    tmp = rotateBitmap(tmp, pictureHandler.cameraPreview.displayRotation, pictureHandler.cameraPreview.frontCamera);
                    if (tmp == null) return null;
                    int height = tmp.getHeight();
                    // For rotations 0 and 180 the picture side taken to match the view's height is
                    // the width; for the others it is the height.
                    if (pictureHandler.cameraPreview.displayRotation == 180) height = tmp.getWidth();
                    else if (pictureHandler.cameraPreview.displayRotation == 0) height = tmp.getWidth();

                    // size comes from the rotated picture before cropping. A 3000x4000 picture
                    // gives 3000, which the cap cuts to 1024.
                    float size = Math.min(tmp.getWidth(), tmp.getHeight());
                    if (size > 1024f) size = 1024f;

                    // The action bar height is read from the app theme's actionBarSize attribute,
                    // with 0 when unset, and the array is recycled right after.
                    TypedArray styledAttributes = CiaoApplication.getAppContext().getTheme().obtainStyledAttributes(
                            new int[]{android.R.attr.actionBarSize});
                    int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
                    styledAttributes.recycle();

                    // Space reserved at the bottom for the floating button: its margin plus its
                    // shadow size, in pixels.
                    int fabHeight = (int) (CiaoApplication.getAppContext().getResources().getDimension(R.dimen.custom_fab_margin) +
                            CiaoApplication.getAppContext().getResources().getDimension(R.dimen.custom_fab_shadow_size));

                    // offset: cropped area above the square, offsetHeight: cropped area below it (both in picture pixels)
                    float offset = 0;
                    float offsetHeight = 0;
                    // delta is the screen height left after the action bar, the button area and a
                    // screen-width square; half of it counts as padding above the square. A
                    // 1080x1920 screen with action bar 168 and fabHeight 100 gives delta 572, so
                    // offset starts at 168 + 286 = 454 view pixels.
                    int delta = AppUtils.getScreenHeight() - actionBarHeight - fabHeight - AppUtils.getScreenWidth();
                    offset = actionBarHeight + delta / 2f;
                    // Converts view pixels to picture pixels. With height 4000 and viewHeight
                    // 1920, 454 becomes about 945.8.
                    offset *= height / (float) viewHeight;
                    // The view space below the square, kept only when positive. With viewHeight
                    // 1920, viewWidth 1080 and the numbers above, it is 1920 - 454 - 1080 = 386.
                    float bottomOffset = viewHeight - (actionBarHeight + delta / 2f) - viewWidth;
                    if (bottomOffset > 0) offsetHeight = bottomOffset * (height / (float) viewHeight);

                    float offsetX = 0;
                    float offsetY = 0;
                    // Rotation and camera facing decide where the cut goes. For 0 and 180 it moves
                    // the x origin, for 90 and 270 the y origin, and the front camera uses the
                    // other offset from the back camera.
                    if (pictureHandler.cameraPreview.displayRotation == 180) {
                        if (pictureHandler.cameraPreview.frontCamera) offsetX = offset;
                        else offsetX = offsetHeight;
                    } else if (pictureHandler.cameraPreview.displayRotation == 0) {
                        if (pictureHandler.cameraPreview.frontCamera) offsetX = offsetHeight;
                        else offsetX = offset;
                    } else if (pictureHandler.cameraPreview.displayRotation == 270) {
                        if (pictureHandler.cameraPreview.frontCamera) offsetY = offset;
                        else offsetY = offsetHeight;
                    } else if (pictureHandler.cameraPreview.displayRotation == 90) {
                        if (pictureHandler.cameraPreview.frontCamera) offsetY = offsetHeight;
                        else offsetY = offset;
                    } else {
                        offsetY = offset;
                    }
                    // Removes offsetX from the left or offsetY from the top and keeps everything
                    // out to the right and bottom edges.
                    tmp = Bitmap.createBitmap(tmp, (int) offsetX, (int) offsetY, (int) (tmp.getWidth() - offsetX), (int) (tmp.getHeight() - offsetY));

                    bm = Bitmap.createBitmap((int) size, (int) size, tmp.getConfig());
                    Canvas canvas = new Canvas(bm);
                    // The larger ratio makes the drawn picture cover the whole square, and
                    // whatever passes size on the longer axis falls off the canvas. A 3000x3054
                    // crop with size 1024 gives scale 1024 / 3000, drawn as 1024 by about 1042.
                    float scale = Math.max(size / tmp.getWidth(), size / tmp.getHeight());
                    float scaleX = tmp.getWidth() * scale;
                    float scaleY = tmp.getHeight() * scale;
                    RectF targetRect = new RectF(0, 0, scaleX, scaleY);
                    canvas.drawBitmap(tmp, null, targetRect, null);
                }
                return bm;
            }

            /**
             * Runs on the main thread. Nothing happens without a callback, and null is passed on
             * when no bitmap was given.
             */
            protected void onCropped(Bitmap bitmap) {
                if (pictureHandler.cameraPreview.callback != null)
                    pictureHandler.cameraPreview.callback.onBitmapReady(bitmap);
            }
        }
    }

    /**
     * Completion of start(): enables orientation tracking and re-registers the surface callback
     * that pause removed. It then calls surfaceCreated directly, which starts the preview because
     * camera is set. A false result leaves things as pause left them.
     */
    static class PreviewStartCallback implements Callback {

        final CameraPreview2 cameraPreview;

        PreviewStartCallback(CameraPreview2 cp) {
            cameraPreview = cp;
        }

        @Override
        public void onComplete(Boolean result, Object args) {
            if (result) {
                if (cameraPreview.orientationListener != null)
                    cameraPreview.orientationListener.enable();

                AppUtils.debugLog(TAG, "ADD SURFACE CALLBACK");
                if (cameraPreview.surfaceHolder != null) {
                    cameraPreview.surfaceHolder.addCallback(cameraPreview);
                    cameraPreview.surfaceCreated(cameraPreview.surfaceHolder);
                }
            }
        }
    }

    /**
     * Opens the camera for the current facing on cameraWorker. Success is reported on the main
     * looper; failure calls the callback on the worker thread itself, and both callbacks here
     * ignore false.
     */
    static class OpenCameraTask implements Runnable {

        final CameraPreview2 cameraPreview;
        final Callback callback;

        OpenCameraTask(CameraPreview2 cp, Callback cb) {
            cameraPreview = cp;
            callback = cb;
        }

        @Override
        public void run() {
            try {
                // camera is assigned on the worker thread before the success report is posted, so
                // the main-thread callback sees it set.
                cameraPreview.camera = Camera.open(cameraPreview.findCameraId(cameraPreview.frontCamera));
                new Handler(Looper.getMainLooper())
                        .post(new NotifyOpenedTask(this));
            } catch (Exception e) {
                e.printStackTrace();
                callback.onComplete(false, null);
            }
        }

        /**
         * Carries the success report to the main thread so the callback can touch views.
         */
        static class NotifyOpenedTask implements Runnable {

            final OpenCameraTask task;

            NotifyOpenedTask(OpenCameraTask t) {
                task = t;
            }

            @Override
            public void run() {
                task.callback.onComplete(true, null);
            }
        }
    }

    /**
     * Calls cancelAutoFocus only after a successful focus; a failed attempt is left alone.
     */
    static class FocusCallback implements Camera.AutoFocusCallback {

        final CameraPreview2 cameraPreview;

        FocusCallback(CameraPreview2 cp) {
            cameraPreview = cp;
        }

        @Override
        public void onAutoFocus(boolean b, Camera c) {
            if (b) c.cancelAutoFocus();
        }
    }

    /**
     * Completion for switchCamera: it starts the preview on the new camera directly and leaves the
     * surface callback and orientation listener as they were.
     */
    static class ReopenCallback implements Callback {

        final CameraPreview2 cameraPreview;

        ReopenCallback(CameraPreview2 cp) {
            cameraPreview = cp;
        }

        @Override
        public void onComplete(Boolean result, Object args) {
            if (result) cameraPreview.startPreview();
        }
    }

    /**
     * Turns device tilt into the rotation a captured picture needs and reports changes through the
     * inherited callback.
     */
    static class OrientationListener extends OrientationEventListener {

        final CameraPreview2 cameraPreview;

        OrientationListener(CameraPreview2 cp, Context context, int rate) {
            super(context, rate);
            cameraPreview = cp;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation != ORIENTATION_UNKNOWN) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraPreview.findCameraId(cameraPreview.frontCamera), info);
                // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 359 gives
                // 360, which the modulo below treats like 0.
                orientation = (orientation + 45) / 90 * 90;
                // For the back camera, sensor 90 and device 90 give (90 + 90) % 360 = 180.
                int rotation;
                // The front camera's rotation runs opposite to the
                // device; for example sensor 270 and device 90 give (270 - 90 + 360) % 360 = 180.
                if (cameraPreview.frontCamera) rotation = (info.orientation - orientation + 360) % 360;
                else rotation = (orientation + info.orientation) % 360;
                // Only changes are reported, and the value sent is rotation minus 90, with 0 sent
                // as 360; for example 180 goes out as 90.
                if (cameraPreview.displayRotation != rotation)
                    if (cameraPreview.callback != null)
                        cameraPreview.callback.onRotationChanged(rotation == 0 ? 360 : rotation - 90);
                // Updated even with no callback set, so the next capture uses the latest angle.
                cameraPreview.displayRotation = rotation;
            }
        }
    }

    /**
     * Same open-and-report steps as OpenCameraTask; switchCamera uses it with ReopenCallback.
     */
    static class OpenCameraRetryTask implements Runnable {

        final CameraPreview2 cameraPreview;
        final Callback callback;

        OpenCameraRetryTask(CameraPreview2 cp, Callback cb) {
            cameraPreview = cp;
            callback = cb;
        }

        @Override
        public void run() {
            try {
                cameraPreview.camera = Camera.open(cameraPreview.findCameraId(cameraPreview.frontCamera));
                new Handler(Looper.getMainLooper())
                        .post(new NotifyRetryOpenedTask(this));
            } catch (Exception e) {
                e.printStackTrace();
                callback.onComplete(false, null);
            }
        }

        static class NotifyRetryOpenedTask implements Runnable {

            final OpenCameraRetryTask task;

            NotifyRetryOpenedTask(OpenCameraRetryTask t) {
                task = t;
            }

            @Override
            public void run() {
                task.callback.onComplete(true, null);
            }
        }
    }
}
