package com.lantadex.drawingwear;

import android.content.Context;
import android.content.ContextWrapper;

import com.lantadex.drawingwear.utils.CiaoWearApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * The watch program beside the phone's: both declare their data layer listeners in the one
 * manifest, so a phone test whose items reach the watch's listener starts the watch's Application
 * too, in the same process.
 */
public class WatchSide {

    public static void start() throws Exception {
        CiaoWearApplication watch = new CiaoWearApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(watch, RuntimeEnvironment.getApplication());
        watch.onCreate();
    }
}
