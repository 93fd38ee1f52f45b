/*
 * Runs the watch application together with the phone side in one process and checks the path from
 * a push on the phone to the watch. The path runs from the notification data item the phone puts,
 * through the watch notification and its Play action, to PlayActivity's consume and next-message
 * requests over the data layer. The helpers chain: push delivers the push and waits for its item,
 * notification waits for the watch notification named by that item's notification_id, and play
 * reads the intent behind its first wearable action. A second test checks that a local
 * notification still reaches a listener registered after one that unregisters while it is being
 * notified.
 */
package com.lantadex.drawingwear;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.play.PlayActivity;
import com.lantadex.drawingwear.utils.CiaoWearApplication;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A message notification from the phone (its GCM push) on the watch, played from its Play action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CiaoWearApplication.class)
public class WatchDataLayerListenerServiceTest {

    private Context app;
    private PhoneSide phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two sketches, so after the first message is replayed there is still one for Next to ask
        // for.
        phone = new PhoneSide(2);
    }

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void notificationPlayReplaysTheMessageAndNextAsksForTheNextOne() throws Exception {
        // Carlo sends a sketch too; GCM delivers the pushes of both conversations to the phone,
        // which puts a notification item for each.
        String carlo = newPhone();
        // The value registerOther returns is passed where PhoneSide passes the friend's token, so
        // Carlo is the sender.
        String withCarlo = sendSketch(registerOther(carlo), phone.me, null);
        addressBook("Bea", phone.friend, "Carlo", carlo);
        // Both pushes share one data item path, so push waits for the item that carries its own
        // conversation before returning.
        DataMap item = push(phone.conversation, phone.friend);
        DataMap fromCarlo = push(withCarlo, carlo);

        // Each watch notification's Play action opens its own conversation, and its dismissal
        // names its own notification.
        assertEquals(withCarlo, play(fromCarlo).getStringExtra("conversation_id"));
        // Carlo's notification was checked first, so a mix-up between the two notifications would
        // show there.
        Intent playIntent = play(item);
        assertEquals(phone.conversation, playIntent.getStringExtra("conversation_id"));
        // The default of 0 makes this fail if the delete intent has no notification_id.
        assertEquals(item.getInt("notification_id"), shadowOf(notification(item).deleteIntent).getSavedIntent().getIntExtra("notification_id", 0));
        assertEquals(PlayActivity.class.getName(), playIntent.getComponent().getClassName());
        // setup shows the activity, which starts the replay on its own.
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, playIntent).setup().get();

        // The replay runs to its end, then the message is consumed.
        long messageId = item.getDataMap("message").getLong("message_id");
        // The consume request appears only after the replay has run to its end.
        DataMap consumed = DataItemRecorder.waitForItem("/wear/w_req_consume_message");
        assertEquals(phone.conversation, consumed.getString("conversation_id"));
        assertEquals(messageId, consumed.getLong("message_id"));

        // Next asks the phone for the next message of the conversation.
        View next = findRow(activity.findViewById(R.id.play_root), app.getString(R.string.action_next_button));
        // findRow returns the list row that holds the Next label, or null if the label isn't on
        // screen.
        assertNotNull(next);
        next.performClick();
        DataMap asked = DataItemRecorder.waitForItem("/wear/w_req_next_message");
        assertEquals(phone.conversation, asked.getString("conversation_id"));
        assertEquals(messageId, asked.getLong("message_id"));

        // The phone answers with the other message, which is replayed and consumed in turn.
        DataMap answer = DataItemRecorder.waitForItem("/device/h_req_sync_message");
        // A different message id shows the phone answered with the conversation's other message
        // and not the one already played.
        assertNotEquals(messageId, answer.getDataMap("message").getLong("message_id"));
        // Both messages consumed leaves the conversation with no unread messages.
        waitUntil(() -> ConversationManager.getInstance().getUnreadCount(phone.conversation) == 0);
    }

    @Test
    public void peerConnectedReachesEachScreenWhenOneLeavesOnIt() {
        final Globals.Notification connected = Globals.Notification.NotificationPeerConnected;
        final List<String> got = new ArrayList<>();
        NotificationInterface leaving = new NotificationInterface() {
            @Override
            public void notificationReceived(Globals.Notification type, HashMap<String, Object> info) {
                // Unregistering from inside its own callback must not keep the listener registered
                // after it from being notified.
                got.add("leaving");
                LocalNotificationManager.instance().unregisterMeToLocalNotification(this, connected);
            }
        };
        NotificationInterface staying = (type, info) -> got.add("staying");
        LocalNotificationManager.instance().registerMeToLocalNotification(leaving, connected);
        LocalNotificationManager.instance().registerMeToLocalNotification(staying, connected);

        // The peer argument is null, so this checks only the broadcast of the connected event.
        Robolectric.buildService(WatchDataLayerListenerService.class).create().get().onPeerConnected(null);
        // Idling the main looper lets any delivery posted to it run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Removed so this listener doesn't outlive the test in the shared manager.
        LocalNotificationManager.instance().unregisterMeToLocalNotification(staying, connected);

        // Both got the event, in the order they registered.
        assertEquals(Arrays.asList("leaving", "staying"), got);
    }

    /** GCM delivers the push to the phone; returns the item it puts for the watch. */
    private DataMap push(String conversation, String from) {
        deliverPush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "new_message_info")
                .putExtra("conv_id", conversation)
                .putExtra("phone", from)
                .putExtra("text", "A drawing"));
        String path = "/device/h_req_notification_message";
        // waitForItem returns the newest item on the shared path, so this loops until the newest
        // belongs to this conversation.
        waitUntil(() -> conversation.equals(DataItemRecorder.waitForItem(path).getString("conversation_id")));
        return DataItemRecorder.waitForItem(path);
    }

    /** The watch's notification for the item, once it has its Play action. */
    private Notification notification(DataMap item) {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final int id = item.getInt("notification_id");
        // Waits for the wearable actions as well as the notification, because a notification found
        // without its actions would not yet have the Play action.
        waitUntil(() -> shadowOf(nm).getNotification(id) != null
                && !new NotificationCompat.WearableExtender(shadowOf(nm).getNotification(id)).getActions().isEmpty());
        return shadowOf(nm).getNotification(id);
    }

    /** What the notification's Play action opens. */
    private Intent play(DataMap item) {
        // The Play action is taken to be the first wearable action; the title check that follows
        // confirms it.
        NotificationCompat.Action play = new NotificationCompat.WearableExtender(notification(item)).getActions().get(0);
        assertEquals(app.getString(R.string.notification_action_play), play.getTitle().toString());
        // The saved intent is the one wrapped in the action's PendingIntent, that is, what tapping
        // Play would open.
        return shadowOf(play.getActionIntent()).getSavedIntent();
    }

    /**
     * Searches the tree depth-first and returns the first TextView whose text equals text, or
     * null.
     */
    private static View findRow(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            // Climbs until the view's parent is a direct child of a WearableListView, so the row
            // returned is the item that handles the click; the text must sit inside such a list.
            while (!(((View) row.getParent()).getParent() instanceof WearableListView)) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
