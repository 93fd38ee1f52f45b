/*
 * One method through which a request reports its mapped response and its error in a single call.
 */
package com.lantadex.drawing.utils;

import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.net.ServerResponseMapper;

public interface ApiResultCallback{

    /**
     * Delivers a mapped server response together with an AppError.
     */
    public abstract void onResult(ServerResponseMapper response, AppError error);
}
