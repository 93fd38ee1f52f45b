/*
 * Base activity that supplies parent_layout and lets subclasses inflate their screens into
 * frame_root with addContentView. When the peer connects or disconnects, it slides the
 * no_connection_label out of or into view after a delay. When a new paint message is closed, it
 * finishes.
 */
package com.lantadex.drawingwear.custom;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;

import java.util.HashMap;

/**
 * Base activity whose screens are inflated into frame_root. It listens for peer connect and
 * disconnect, and for a closed new drawing, only between onStart and onStop.
 */
public class ParentActivity extends FragmentActivity implements NotificationInterface {

    /**
     * The same array is passed to register in onStart and to unregister in onStop, so the two
     * calls always cover the same notification types.
     */
    private final Globals.Notification notifications[] = {Globals.Notification.NotificationPeerConnected, Globals.Notification.NotificationPeerDisconnected, Globals.Notification.NotificaitonPaintNewMessageDidClosed};

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addContentView, because frame_root comes from this layout.
        setContentView(R.layout.parent_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalNotificationManager.instance().registerMeToLocalNotifications(this, notifications);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalNotificationManager.instance().unregisterMeToLocalNotifications(this, notifications);
    }

    /**
     * Inflating with frame_root as the root also attaches the inflated views to it.
     */
    protected void addContentView(int layout) {
        getLayoutInflater()
                .inflate(layout, (FrameLayout) findViewById(R.id.frame_root));
    }

    protected void showNoDeviceConnectionLabel(final boolean show) {
        // Runs on the main looper after 1000 ms; each call posts its own runnable, and the label's
        // state is checked when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                int notificationHeight = getResources().getDimensionPixelSize(R.dimen.conversation_height);

                View notify = findViewById(R.id.no_connection_label);

                // Already in the requested state
                if((show && notify.getAlpha() == 1.f) || (!show && notify.getAlpha() == 0.f))
                    return;

                // Showing runs alpha 0→1 and translationY -h→0, so with a 40 px
                // conversation_height the label slides down from -40 into place; hiding runs both
                // in reverse.
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(notify, "alpha", show ? 0.f : 1.f, !show ? .0f : 1.f);
                ObjectAnimator traslateAnimator = ObjectAnimator.ofFloat(notify, "translationY", show ? -notificationHeight : .0f, !show ? -notificationHeight : 0.f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.playTogether(alphaAnimator, traslateAnimator);
                set.start();
            }
        }, 1000);
    }

    @Override
    public void notificationReceived(Globals.Notification notificationType, HashMap<String, Object> userInfo) {
        switch (notificationType) {
            case NotificaitonPaintNewMessageDidClosed:
                finish();
                break;
            case NotificationPeerConnected:
                showNoDeviceConnectionLabel(false);
                break;
            case NotificationPeerDisconnected:
                showNoDeviceConnectionLabel(true);
                break;
            default:
        }
    }
}
