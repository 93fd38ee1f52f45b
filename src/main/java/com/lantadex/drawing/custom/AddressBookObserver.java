/*
 * Watches a content source and collapses bursts of change callbacks into one app-wide
 * notification: each onChange restarts a one-second countdown, and only when a countdown runs out
 * without being replaced is NotificationContentObserverDidChangeAddressBook posted on the main
 * thread through NotificationCenter.
 */
package com.lantadex.drawing.custom;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.NotificationName;

/**
 * public class to observe contacts changes with a delayed notification to avoid multiple notification
 */
public class AddressBookObserver extends ContentObserver {

    private final long timeoutMillis = 1000;
    private final long tickMillis = 100;
    private CountDownTimer timer = null;

    public AddressBookObserver(Handler handler) {
        super(handler);
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true asks to receive changes the app itself caused as well, so those also
        // restart the countdown.
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        AppUtils.debugLog("ContactsContentObserver", "ON CHANGE (" + uri + "): " + selfChange);

        // callback called by system for every change
        // we post a delayed notification to avoid multiple execution
        if(timer != null) {
            // Cancelling the pending countdown restarts the one-second window, so changes at 0,
            // 300 and 700 ms give a single notification at about 1700 ms.
            timer.cancel();
            timer = null;
        }

        timer = new CountDownTimer(timeoutMillis, tickMillis) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The post goes through a main-looper Handler, so observers of the notification
                // run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.debugLog("ContactsContentObserver", "ON CHANGE: notifica inviata");
                        NotificationCenter.getInstance().postNotification(NotificationName.NotificationContentObserverDidChangeAddressBook, null);
                    }
                });
            }
        };

        timer.start();

    }
}
