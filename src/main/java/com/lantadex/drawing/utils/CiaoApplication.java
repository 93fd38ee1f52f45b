/*
 * Keeps the application context in a static field set in onCreate, so code without a Context can
 * reach assets and content resolvers; it is null before onCreate runs.
 */
package com.lantadex.drawing.utils;

import android.app.Application;
import android.content.Context;

public class CiaoApplication extends Application{

    private static Context appContext;

    public void onCreate(){
        super.onCreate();
        appContext = getApplicationContext();
    }

    public void onLowMemory(){

    }

    public void onTrimMemory(int level){

    }

    public static Context getAppContext(){
        return appContext;
    }
}
