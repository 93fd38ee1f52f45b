/*
 * Receives a success flag and a result object when asynchronous work finishes.
 */
package com.lantadex.drawing.utils;

public interface Callback {

    void onComplete(Boolean success, Object result);
}
