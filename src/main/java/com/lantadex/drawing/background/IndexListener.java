package com.lantadex.drawing.background;

/**
 * This callback receives the picked colour as an int.
 */
public interface IndexListener {
    public void onColorSelected(int color);
}
