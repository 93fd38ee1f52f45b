/*
 * Takes no arguments, so nothing about the finished replay is passed back.
 */
package com.lantadex.drawingwear.play;

/**
 * Called by ShowtimeView when a replay ends, on its worker thread.
 */
public interface OnDrawFinishInterface {
    void onFinishDraw();
}
