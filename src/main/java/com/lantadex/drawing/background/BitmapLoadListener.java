/*
 * Callback interface that hands a loaded Bitmap to its implementer.
 */
package com.lantadex.drawing.background;

import android.graphics.Bitmap;

public interface BitmapLoadListener {
    public void onBitmapLoaded(Bitmap bitmap);
}
