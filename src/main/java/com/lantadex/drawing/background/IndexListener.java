package com.lantadex.drawing.background;

/**
 * This callback receives the new index as an int.
 */
public interface IndexListener {
    public void onIndexChanged(int index);
}
