/*
 * Listener contract for Globals.Notification events, each delivered with a string-keyed data map.
 */
package com.lantadex.drawingwear.utils;

import java.util.HashMap;

public interface NotificationInterface {
    void notificationReceived(Globals.Notification aNotification, HashMap<String, Object> aUserInfo);
}
