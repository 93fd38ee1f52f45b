package com.lantadex.drawing.background;

import android.graphics.Bitmap;

/**
 * Defines the callback upon which rendering events
 * will be triggered.
 */
public interface RendererCallback {

    /**
     * The renderer delivers its events here after setCallback has been called.
     */
    public void onBitmapReady(Bitmap bitmap);

    public void onRotationChanged(int rotation);
}
