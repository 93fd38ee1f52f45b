/*
 * Resets the static counters of GCMIntentService, so the next notification of that type counts
 * from zero. A missing or unknown type changes nothing.
 */
package com.lantadex.drawing.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of a push notification and resets the count of that notification
 * type.
 */
public class NotificationCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("notification_type_key");
        // Putting the literal first also handles a missing extra, which yields null.
        if ("new_message_info".equals(type)) {
            GCMIntentService.messageCount = 0;
        } else if ("new_user_info".equals(type)) {
            GCMIntentService.newUserCount = 0;
        }
    }
}
