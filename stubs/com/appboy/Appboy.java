// Stand-in for the Appboy SDK's Appboy (not served on Maven Central): keeps the current user and
// session in memory and logs what the app reports; nothing is sent anywhere.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy {
    private static Appboy instance = null;
    private String userId = null;
    private boolean sessionOpen = false;

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public void changeUser(String userId) {
        this.userId = userId;
    }

    public boolean openSession(Activity activity) {
        boolean opened = !sessionOpen;
        sessionOpen = true;
        return opened;
    }

    public boolean closeSession(Activity activity) {
        boolean closed = sessionOpen;
        sessionOpen = false;
        return closed;
    }

    /**
     * The stub does nothing here, while the Appboy SDK asks its servers for new slide-up messages.
     */
    public void requestSlideupRefresh() {
    }

    public boolean logCustomEvent(String eventName) {
        Log.d(Constants.APPBOY_LOG_TAG_PREFIX, "event " + eventName + " user " + userId);
        return true;
    }

    public boolean logPushNotificationOpened(String campaignId) {
        Log.d(Constants.APPBOY_LOG_TAG_PREFIX, "push opened " + campaignId + " user " + userId);
        return true;
    }
}
