/*
 * Delivers in-process notifications from senders to subscribers. Each NotificationInterface
 * registers for one or more Globals.Notification types, and the map keeps one list per type.
 * sendLocalNotify posts delivery to the main looper, so subscribers are always called on the main
 * thread, in registration order, even when the sender is on a worker thread. destroyInstance drops
 * the singleton, and the next instance() starts with an empty map and no registrations.
 */
package com.lantadex.drawingwear.manager;

import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is a singleton that manages notifications within different module of the app.
 *
 */
public class LocalNotificationManager
{
    public static String DataKey = "NotificationDataKey";
    public static String InfoKey = "NotificationInfoKey";
    public static String ErrorKey = "NotificationErrorKey";
    private static LocalNotificationManager instance = null;
    /**
     * One list per notification type; a list is created on first registration for that type and is
     * never removed, even when it becomes empty.
     */
    private HashMap<Globals.Notification,ArrayList<NotificationInterface>> subscribers;
    /**
     * Bound to the main looper when the singleton is built, so every delivery is posted there.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public static synchronized LocalNotificationManager instance() {
        if (instance == null) {
            instance = new LocalNotificationManager();
            // The map is set up here rather than in a constructor, so the singleton must be
            // obtained through instance().
            instance.subscribers = new HashMap<Globals.Notification, ArrayList<NotificationInterface>>();
        }
        return instance;
    }

    public static synchronized void destroyInstance(){
        instance = null;
    }

    public void registerMeToLocalNotification(final NotificationInterface me, final Globals.Notification notificationType) {
        ArrayList<NotificationInterface> notifySubscribers = subscribers.get(notificationType);

        if (notifySubscribers == null) {
            notifySubscribers = new ArrayList<NotificationInterface>();
            subscribers.put(notificationType, notifySubscribers);
        }

        // contains() compares with equals, so registering the same subscriber twice for one type
        // still delivers once.
        if (!notifySubscribers.contains(me))
        {
            notifySubscribers.add(me);
        }
    }

    /**
     * Same as registerMeToLocalNotification, applied to each entry of the array in turn; repeated
     * types in the array are ignored by the contains check.
     */
    public void registerMeToLocalNotifications(final NotificationInterface me, final Globals.Notification[] notifications)
    {

        for (int i = 0; i < notifications.length; i++)
        {
            Globals.Notification notificationType = notifications[i];

            ArrayList<NotificationInterface> notifySubscribers = subscribers.get(notificationType);

            if (notifySubscribers == null) {
                notifySubscribers = new ArrayList<NotificationInterface>();
                subscribers.put(notificationType, notifySubscribers);
            }

            if (!notifySubscribers.contains(me))
            {
                notifySubscribers.add(me);
            }
        }

    }


    public void unregisterMeToLocalNotification(NotificationInterface me, final Globals.Notification notificationType)
    {
        ArrayList<NotificationInterface> notifySubscribers = subscribers.get(notificationType);
        if (notifySubscribers != null)
        {
            // Removes the first equal entry; a subscriber that is not registered, or a type never
            // registered, leaves the lists unchanged.
            notifySubscribers.remove(me);
        }
    }

    public void unregisterMeToLocalNotifications(NotificationInterface me, final Globals.Notification[] notifications)
    {
        for (int i = 0; i < notifications.length; i++)
        {
            Globals.Notification notificationType = notifications[i];

            ArrayList<NotificationInterface> notifySubscribers = subscribers.get(notificationType);

            if (notifySubscribers != null)
            {
                if (me != null)
                {
                    notifySubscribers.remove(me);
                }
            }
        }

    }



    /**
     * Returns before delivery; subscribers are read when the posted runnable runs on the main
     * thread. Someone registered between the post and that moment is also notified. The same
     * userInfo map object is handed to every subscriber.
     */
    public void sendLocalNotify(final Globals.Notification notificationType, final HashMap<String, Object> userInfo)
    {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                ArrayList<NotificationInterface> notifySubscribers = subscribers.get(notificationType);
                if (notifySubscribers != null) {
                    // A copy, so a subscriber that unregisters inside its callback does not shift
                    // the list under the loop and make it skip the next one.
                    notifySubscribers = new ArrayList<NotificationInterface>(notifySubscribers);
                    for (int i = 0; i < notifySubscribers.size(); i++) {
                        notifySubscribers.get(i).notificationReceived(notificationType, userInfo);
                    }
                }


            }
        });

    }

}
