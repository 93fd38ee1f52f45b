/*
 * Delivers GCM pushes to the app and checks the notifications GCMIntentService posts. It covers
 * the unread count fetched for the message, the text and title, the content intent that opens the
 * right conversation or new user, and the delete intents that reset the static counters. setUp
 * zeroes messageCount, starts the watch's Application beside the phone's and creates a pair of
 * users. messagePush runs the main looper one task at a time, so the phone's notification can be
 * read before the watch's replaces it. The counters are static fields shared with the service, so
 * the tests set them explicitly.
 */
package com.lantadex.drawing.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.lantadex.drawing.R;

import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.painter.PlayerFragment;
import com.lantadex.drawing.painter.PlayerView;
import com.lantadex.drawingwear.utils.CiaoWearApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A GCM push for a new message, through GCMBroadcastReceiver and GCMIntentService, to the notification. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private Context app;
    private NotificationManager notifications;
    private Users users;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // messageCount is static and outlives a test, so it is zeroed before any push; messagePush
        // counts from this zero.
        GCMIntentService.messageCount = 0;
        // Both programs declare their data layer listeners in the one manifest: the push's items
        // reach the watch's listener, so the watch's Application runs too.
        startBeside(new CiaoWearApplication());
        users = new Users();
    }

    @After
    public void tearDown() {
        resetApp();
    }

    /**
     * The friend sends a sketch through the server and GCM delivers the push; returns the phone's
     * notification. The watch's listener runs in this process too and posts its own notification
     * under the same id into the same NotificationManager, a few main looper tasks after the
     * phone's; so the main looper runs one task at a time, and the notification is read right
     * after the task that counts and posts it, then the watch's is waited for.
     */
    private Notification messagePush(String conversation, String text, int count) throws Exception {
        deliverPush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "new_message_info")
                .putExtra("conv_id", conversation)
                .putExtra("phone", users.friend)
                .putExtra("text", text));
        // A real-time deadline of 20 seconds, expressed in nanoseconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (GCMIntentService.messageCount != count) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // When no task is ready, the shadow clock moves on 16 ms so delayed tasks become due,
            // and a 2 ms real sleep gives background threads time to post their work.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                Thread.sleep(2);
            } else {
                // Running one task at a time makes the loop stop right after the task that brings
                // the count to its target, before the watch's notification is posted.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Message notifications are keyed by the hashCode of the conversation ID.
        Notification phone = shadowOf(notifications).getNotification(conversation.hashCode());
        // The push is done once the watch has posted its own: a later push of this conversation
        // then finds no earlier watch notification still on its way to replace the phone's.
        waitUntil(() -> shadowOf(notifications).getNotification(conversation.hashCode()) != phone);
        return phone;
    }

    @Test
    public void messagePushFetchesTheMessageAndNotifiesWithAnIntentOpeningTheConversation() throws Exception {
        String conversation = sendSketch(users.friendToken, users.me, null);

        Notification notification = messagePush(conversation, "Bea sent you a drawing", 1);

        // The push's fetch must have stored exactly one unread message for the conversation.
        assertEquals(1, ConversationManager.getInstance().getUnreadCount(conversation));
        assertEquals("Bea sent you a drawing", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationsActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the push type as a boolean flag together with the conversation ID,
        // and the screen opened below is expected to show that conversation.
        assertTrue(open.getBooleanExtra("new_message_info", false));
        assertEquals(conversation, open.getStringExtra("ConversationId"));

        // The tap opens the conversation's player, which replays the message
        ConversationsActivity screen = Robolectric.buildActivity(ConversationsActivity.class, open).setup().get();
        // The player must be visible and no longer loading, so the message was fetched and is
        // being replayed.
        waitUntil(() -> player(screen) != null && player(screen).getVisibility() == View.VISIBLE && !player(screen).isLoading());
    }

    private static PlayerView player(ConversationsActivity screen) {
        Fragment player = screen.getSupportFragmentManager().findFragmentById(R.id.conversation_frame);
        // The PlayerView is looked for among the direct children of the fragment's root; the
        // result is null until the fragment and its view exist.
        ViewGroup root = player instanceof PlayerFragment ? (ViewGroup) player.getView().findViewById(R.id.root) : null;
        for (int i = 0; root != null && i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof PlayerView) {
                return (PlayerView) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void secondPushRaisesTheCount() throws Exception {
        String conversation = sendSketch(users.friendToken, users.me, null);
        messagePush(conversation, "one", 1);
        // A second sketch in the same conversation, so the second push counts 2.
        sendSketch(users.friendToken, users.me, conversation);

        Notification notification = messagePush(conversation, "two", 2);

        // The title begins with the count, so the second message gives a title starting with 2.
        assertTrue(shadowOf(notification).getContentTitle().toString().startsWith("2"));
    }

    @Test
    public void eachNotificationOpensItsOwnScreenAndItsSwipeResetsItsOwnCount() throws Exception {
        String carlo = newPhone();
        String carloToken = registerOther(carlo);
        String dan = newPhone();
        // Both senders get address-book names; the third number is registered only for the
        // new-user push.
        addressBook("Bea", users.friend, "Carlo", carlo, "Dan", dan);
        String withBea = sendSketch(users.friendToken, users.me, null);
        Notification fromBea = messagePush(withBea, "Bea sent you a drawing", 1);
        registerOther(dan);
        // newUserCount is reset before the new-user push, so the later delete intent can be
        // checked against 0.
        GCMIntentService.newUserCount = 0;
        deliverPush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "new_user_info").putExtra("phone", dan).putExtra("text", "Dan joined"));
        // The new-user notification is read under id 0, unlike messages, which are keyed by
        // conversation.
        waitUntil(() -> shadowOf(notifications).getNotification(0) != null);
        Notification newUser = shadowOf(notifications).getNotification(0);
        String withCarlo = sendSketch(carloToken, users.me, null);
        // The second conversation's push brings messageCount to 2, so the counter spans
        // conversations.
        Notification fromCarlo = messagePush(withCarlo, "Carlo sent you a drawing", 2);

        assertEquals(withBea, shadowOf(fromBea.contentIntent).getSavedIntent().getStringExtra("ConversationId"));
        assertEquals(withCarlo, shadowOf(fromCarlo.contentIntent).getSavedIntent().getStringExtra("ConversationId"));
        assertEquals(dan, shadowOf(newUser.contentIntent).getSavedIntent().getStringExtra("Msisdn"));
        // Each content intent must still be live after the later pushes.
        for (Notification shown : new Notification[]{fromBea, newUser, fromCarlo}) {
            assertFalse(shadowOf(shown.contentIntent).isCanceled());
        }
        // Swiping the new-user notification away resets only newUserCount; the message count stays
        // at 2.
        newUser.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GCMIntentService.newUserCount);
        assertEquals(2, GCMIntentService.messageCount);
        // Swiping one message notification resets messageCount to 0, covering both conversations
        // and not only that one.
        fromBea.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GCMIntentService.messageCount);
    }
}
