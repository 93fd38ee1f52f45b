/*
 * Callback contract that reports whether an operation succeeded, plus its result object.
 */
package com.lantadex.drawingwear.utils;

public interface CompletationBlockInterface {
    void blockCompleted(Boolean success, Object result);
}
