package com.lantadex.drawing.background;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * Abstract base class of the background renderers.
 */
public abstract class BackgroundRenderer {

    /**
     * The activity argument is unused. The object must be a SurfaceView, otherwise an
     * IllegalArgumentException is thrown. A NullPointerException raised while building the
     * renderer is converted to IllegalArgumentException as well.
     */
    public static BackgroundRenderer create(Activity activity, Object object) {
        try {
            SurfaceView surfaceView = (SurfaceView) object;
            return new CameraPreview2(surfaceView);

        } catch (ClassCastException e) {
            throw new IllegalArgumentException("surfaceView must be a SurfaceView object type");
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("surfaceView must be not null");
        }
    }


    /**
     * Events go to this callback once it is set, and it may be null before then.
     */
    protected RendererCallback callback;
    boolean frontCamera = false;
    int flashMode = 0;

    protected BackgroundRenderer() {

    }

    /**
     * Sets the renderer callback.
     *
     * @param callback The callback to send events to.
     */
    public void setCallback(RendererCallback callback) {
        this.callback = callback;
    }


    /**
     * Starts the rendering process.
     */
    public abstract void start();

    public abstract void setScale(float scale);


    public abstract void focusAt(int x, int y);

    /**
     * Pauses the rendering process.
     */
    public abstract void pause();

    /**
     * Takes a picture; the cropped bitmap goes to the callback.
     */
    public abstract void takePicture();

    /**
     * Switches between the back and the front camera.
     */
    public abstract void switchCamera();

    public abstract int nextFlashMode();

    public abstract int getFlashMode();



}
