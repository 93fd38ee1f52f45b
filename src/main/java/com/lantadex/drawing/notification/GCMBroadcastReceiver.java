/*
 * The receiver only forwards: it targets GCMIntentService explicitly and keeps the device awake
 * until that service passes the same intent to completeIntent.
 */
package com.lantadex.drawing.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push and hands it to GCMIntentService, holding a wake lock until the service
 * calls completeIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built from this app's own package name, so the intent goes to this app's service rather
        // than being resolved elsewhere.
        ComponentName component = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
    }

    public static void completeIntent(Intent intent) {
        completeWakefulIntent(intent);
    }
}
