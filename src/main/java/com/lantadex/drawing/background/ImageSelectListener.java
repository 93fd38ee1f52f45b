/*
 * Receives the chosen image URI with the preview's offset, size and zoom ratio.
 */
package com.lantadex.drawing.background;

public interface ImageSelectListener {

    public void onImageSelected(String path, float x, float y, float width, float height, float scale);
}
