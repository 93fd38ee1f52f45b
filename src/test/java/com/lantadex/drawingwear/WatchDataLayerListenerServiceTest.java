package com.lantadex.drawingwear;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.notification.GCMIntentService;
import com.lantadex.drawingwear.play.PlayActivity;
import com.lantadex.drawingwear.utils.CiaoWearApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        phone = new PhoneSide(2);
    }

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void notificationPlayReplaysTheMessageAndNextAsksForTheNextOne() {
        // The phone gets the push for Bea's sketches and puts the notification item.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(app, GCMIntentService.class)
                .putExtra("type", "new_message_info")
                .putExtra("conv_id", phone.conversation)
                .putExtra("phone", phone.friend)
                .putExtra("text", "Bea sent you a drawing");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        DataMap item = DataItemRecorder.waitForItem("/device/h_req_notification_message");

        // The watch's notification has the Play action, which opens PlayActivity.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final int id = item.getInt("notification_id");
        waitUntil(() -> shadowOf(nm).getNotification(id) != null
                && !new NotificationCompat.WearableExtender(shadowOf(nm).getNotification(id)).getActions().isEmpty());
        Notification notification = shadowOf(nm).getNotification(id);
        NotificationCompat.Action play = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        assertEquals(app.getString(R.string.notification_action_play), play.getTitle().toString());
        Intent playIntent = shadowOf(play.getActionIntent()).getSavedIntent();
        assertEquals(PlayActivity.class.getName(), playIntent.getComponent().getClassName());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, playIntent).setup().get();

        // The replay runs to its end, then the message is consumed.
        long messageId = item.getDataMap("message").getLong("message_id");
        DataMap consumed = DataItemRecorder.waitForItem("/wear/w_req_consume_message");
        assertEquals(phone.conversation, consumed.getString("conversation_id"));
        assertEquals(messageId, consumed.getLong("message_id"));

        // Next asks the phone for the next message of the conversation.
        View next = findRow(activity.findViewById(R.id.play_root), app.getString(R.string.action_next_button));
        assertNotNull(next);
        next.performClick();
        DataMap asked = DataItemRecorder.waitForItem("/wear/w_req_next_message");
        assertEquals(phone.conversation, asked.getString("conversation_id"));
        assertEquals(messageId, asked.getLong("message_id"));

        // The phone answers with the other message, which is replayed and consumed in turn.
        DataMap answer = DataItemRecorder.waitForItem("/device/h_req_sync_message");
        assertNotEquals(messageId, answer.getDataMap("message").getLong("message_id"));
        waitUntil(() -> ConversationManager.getInstance().getUnreadCount(phone.conversation) == 0);
    }

    private static View findRow(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View row = view;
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
