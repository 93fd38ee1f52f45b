/*
 * Keeps the application context in a static field from onCreate onward. Every caller shares that
 * one value for the life of the process, and before onCreate has run getCiaoApplicationContext
 * returns null.
 */
package com.lantadex.drawingwear.utils;

import android.app.Application;
import android.content.Context;

/**
 * The watch program's Application. Its context is kept for the managers and helpers that have no
 * context of their own.
 */
public class CiaoWearApplication extends Application {

    private static Context ciaoApplicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        ciaoApplicationContext = getApplicationContext();
    }

    public static Context getCiaoApplicationContext() {
        return ciaoApplicationContext;
    }
}
