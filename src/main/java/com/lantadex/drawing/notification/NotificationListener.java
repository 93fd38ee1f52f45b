/*
 * Contract for receivers of named events with an optional info map.
 */
package com.lantadex.drawing.notification;

import com.lantadex.drawing.utils.NotificationName;

import java.util.HashMap;

public interface NotificationListener {
    void handleEvent(NotificationName name, HashMap<String, Object> info);
}
