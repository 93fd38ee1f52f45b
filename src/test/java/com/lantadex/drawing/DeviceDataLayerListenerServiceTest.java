/*
 * Exercises the phone's answers to requests from the watch. Each test puts a DataMap under a
 * /wear/ request path through the Wearable DataApi, then watches for the phone's reaction: a
 * DataMap published under a /device/ path, a message on the server, a toast, a cleared unread
 * count or a removed notification. setUp installs DataItemRecorder so that published items can be
 * awaited by path, and creates a fresh Users pair: a logged-in app user and a registered friend.
 * tearDown calls resetApp, which waits until the app's threads are idle before dropping its
 * singletons, so one test's requests never answer another's.
 */
package com.lantadex.drawing;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.drawingwear.DataItemRecorder;
import com.lantadex.shared.common.Sketch;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The phone's answers to the watch's requests over the stand-in data layer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataLayerListenerServiceTest {

    /**
     * The Robolectric application; it is the context for the sending client and the source of
     * strings and system services.
     */
    private Context app;
    private Users users;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before any request is put, so that waitForItem can observe items the phone
        // publishes during the test.
        DataItemRecorder.install();
        users = new Users();
    }

    @After
    public void tearDown() {
        // Without this, requests still running could reach the next test, which would then start
        // with this test's database and login.
        resetApp();
    }

    /** The watch puts a request item, as its CommunicationManager does. */
    private void watchPuts(String path, Consumer<DataMap> content) {
        // The caller fills the request's DataMap before it is turned into a PutDataRequest, so
        // every key the phone reads is in place when the item is put.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        content.accept(request.getDataMap());
        // Each call builds its own client for the Wearable API and puts the item through DataApi,
        // as the sending side does.
        GoogleApiClient watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        Wearable.DataApi.putDataItem(watch, request.asPutDataRequest());
    }

    @Test
    public void conversationsListRequestPublishesTheUsersConversations() throws Exception {
        // A null conversation id makes the friend's sketch open a new conversation with me;
        // refreshConversation then loads it into ConversationManager.
        String conversation = sendSketch(users.friendToken, users.me, null);
        refreshConversation(conversation);

        // The list request needs no keys, so the consumer leaves the DataMap empty.
        watchPuts("/wear/w_req_conversations_list", map -> { });

        DataMap list = DataItemRecorder.waitForItem("/device/h_req_conversations_list");
        // The answer holds parallel arrays indexed alike, so the conversation's position i in
        // conversation_id selects its number, name and color in the other arrays.
        List<String> ids = Arrays.asList(list.getStringArray("conversation_id"));
        int i = ids.indexOf(conversation);
        assertEquals(ConversationManager.getInstance().getConversationCount(), list.getInt("conversations_count"));
        assertEquals(users.friend, list.getStringArray("conversations_msisdn")[i]);
        // The display name is the one Users put in the address book for the friend's number.
        assertEquals("Bea", list.getStringArray("conversations_name")[i]);
        assertEquals(ConversationManager.getInstance().getColor(conversation), (int) list.getIntegerArrayList("conversations_color").get(i));
    }

    @Test
    public void sendMessageItemLandsOnTheServerInThatConversation() throws Exception {
        final String conversation = sendSketch(users.friendToken, users.me, null);
        refreshConversation(conversation);

        // The request carries the recipients, conversation id and color at the top level, and the
        // sketch with its sender, time, JSON and background in a nested message DataMap.
        watchPuts("/wear/w_req_send_message", map -> {
            map.putStringArrayList("conversation_recipients", new ArrayList<>(Arrays.asList(users.friend)));
            map.putString("conversation_id", conversation);
            map.putInt("conversations_color", ConversationManager.getInstance().getColor(conversation));
            DataMap message = new DataMap();
            message.putString("message_sender", users.me);
            message.putLong("message_sendAt", System.currentTimeMillis());
            message.putString("message_json", sketchJson());
            message.putString("message_bg_type", "color");
            message.putString("message_bg", "#FFFFFF");
            map.putDataMap("message", message);
        });

        // A one-element array lets the lambda hand the fetched messages to the assertion after the
        // wait.
        final JSONArray[] received = new JSONArray[1];
        // Polls the server from the friend's side until the conversation has an unread message; a
        // failing fetch becomes an AssertionError because BooleanSupplier cannot throw checked
        // exceptions.
        waitUntil(() -> {
            try {
                received[0] = fetch(users.friendToken, conversation);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return received[0].length() > 0;
        });
        assertEquals(users.me, received[0].getJSONObject(0).getString("sender"));
        // The phone also reports success with a toast, and the test keeps running until that toast
        // has appeared.
        waitUntil(() -> app.getString(R.string.watch_reply_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nextAndConsumeClearTheMessagesAndPublishTheNext() throws Exception {
        final String conversation = sendSketch(users.friendToken, users.me, null);
        // The second sketch passes the first one's conversation id, so the conversation holds two
        // unread messages and one is left after the first is read.
        sendSketch(users.friendToken, users.me, conversation);
        refreshConversation(conversation);
        // The first unread message is taken through ConversationManager; its sessionId identifies
        // it in the watch's next request.
        final Sketch[] first = new Sketch[1];
        ConversationManager.getInstance().getNextUnreadMessage(conversation, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                first[0] = (Sketch) result;
            }
        });
        waitUntil(() -> first[0] != null);

        watchPuts("/wear/w_req_next_message", map -> {
            map.putString("conversation_id", conversation);
            map.putLong("message_id", first[0].sessionId);
        });

        DataMap sync = DataItemRecorder.waitForItem("/device/h_req_sync_message");
        assertEquals(conversation, sync.getString("conversation_id"));
        // Exactly one message remains, the second sketch, so its id must differ from the first
        // one's.
        assertEquals(1, sync.getInt("message_count"));
        final long second = sync.getDataMap("message").getLong("message_id");
        assertNotEquals(first[0].sessionId, second);

        final AtomicBoolean cleared = new AtomicBoolean();
        // The listener is added before the consume request is put, so the notification about the
        // cleared last message cannot be missed.
        NotificationCenter.getInstance().addListener((name, info) -> cleared.set(true),
                NotificationName.NotificationConversationManagerDidClearLastMessage);
        watchPuts("/wear/w_req_consume_message", map -> {
            map.putString("conversation_id", conversation);
            map.putLong("message_id", second);
        });
        waitUntil(cleared::get);
        assertEquals(0, ConversationManager.getInstance().getUnreadCount(conversation));
    }

    @Test
    public void cancelNotificationRemovesTheNotification() {
        // A notification with id 42 is posted first, so that its removal can be observed; the
        // watch then sends the same id.
        NotificationManagerCompat.from(app).notify(42, new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Bea").build());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(42));

        watchPuts("/wear/w_req_cancel_notification", map -> map.putInt("notification_id", 42));

        // Removal happens asynchronously, so the shadow NotificationManager is polled until it has
        // no notification with that id.
        waitUntil(() -> shadowOf(notifications).getNotification(42) == null);
    }
}
