/*
 * Keeps one shared registry that maps each notification name to an ordered list of listeners, and
 * delivers posted notifications on the main thread. Callers get the registry through getInstance,
 * register with addListener or addListeners, and unregister with removeListener or
 * removeListeners. postNotification queues the delivery through a Handler and returns at once.
 * Listeners are looked up only when the queued delivery runs, and reset discards the whole
 * registry.
 */
package com.lantadex.drawing.api;

import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawing.notification.NotificationListener;
import com.lantadex.drawing.utils.NotificationName;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    /**
     * Keys for entries in the map that travels with a notification.
     */
    public static String dataKey = "NotificationDataKey";
    public static String infoKey = "NotificationInfoKey";
    public static String errorKey = "NotificationErrorKey";

    /**
     * Built in getInstance rather than a constructor. List order is registration order, which is
     * also delivery order.
     */
    HashMap<NotificationName, ArrayList<NotificationListener>> listeners;
    private static NotificationCenter instance = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
            instance.listeners = new HashMap<>();
        }
        return instance;
    }

    /**
     * Clearing the map also empties the registry behind any reference already held, so deliveries
     * still queued from the old instance reach no one. The next getInstance builds a new empty
     * registry.
     */
    public static synchronized void reset() {
        if (instance != null && instance.listeners != null) {
            instance.listeners.clear();
        }
        instance = null;
    }

    public void addListener(NotificationListener listener, NotificationName name) {
        ArrayList<NotificationListener> list;
        list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        // Each listener is stored at most once per name, so one remove call fully unregisters it
        // even if it was added twice.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void addListeners(NotificationListener listener, NotificationName[] names) {
        for (int i = 0; i < names.length; i++) {
            NotificationName name = names[i];
            ArrayList<NotificationListener> list = listeners.get(name);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(name, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeListener(NotificationListener listener, NotificationName name) {
        ArrayList<NotificationListener> list = listeners.get(name);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void removeListeners(NotificationListener listener, NotificationName[] names) {
        for (int i = 0; i < names.length; i++) {
            NotificationName name = names[i];
            ArrayList<NotificationListener> list = listeners.get(name);
            // A null listener is skipped here, while removeListener passes it straight to remove.
            if (list != null && listener != null) {
                list.remove(listener);
            }
        }
    }

    public void postNotification(final NotificationName name, final HashMap<String, Object> map) {
        // Posting to the main looper makes handleEvent always run on the main thread, whichever
        // thread posts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners added or removed after the post but before this runs are included or
                // left out. Every listener gets the same map object.
                ArrayList<NotificationListener> list = listeners.get(name);
                if (list != null) {
                    // The size is read again on each pass, so a list that grows during delivery is
                    // walked to its new end.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).handleEvent(name, map);
                    }
                }
            }
        });
    }

}
