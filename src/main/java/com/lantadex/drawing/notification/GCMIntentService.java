/*
 * Turns cloud-messaging pushes into phone notifications and, for new messages, into Wearable Data
 * API items. onHandleIntent checks the message type and passes regular pushes carrying a "type"
 * extra to showNotification. There, "new_user_info" posts one grouped notification once
 * conversations load; "new_message_info" loads conversations, refreshes the one named by conv_id,
 * posts a per-conversation notification, then calls sendWearNotification on a new thread. The
 * static counters, the activityIntent field and the shared apiClient carry state across pushes.
 * The asynchronous callbacks are not awaited before the intent is handed back to
 * GCMBroadcastReceiver.completeIntent.
 */
package com.lantadex.drawing.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.CountryDirectory;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.shared.common.Sketch;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread and stops
 * itself when the queue is empty.
 */
public class GCMIntentService extends IntentService {
    /**
     * Log tag passed to AppUtils.debugLog.
     */
    private static final String TAG = GCMIntentService.class.getCanonicalName();

    /**
     * Rebuilt on every showNotification call; callbacks read this field when they run, so they
     * extend whichever intent the latest push built.
     */
    Intent activityIntent;
    /**
     * Assigned in showNotification and used later from the loading callbacks.
     */
    NotificationManagerCompat notificationManager;
    /**
     * Built once per service instance in onCreate; each wear send connects it, and it is
     * disconnected only after a successful put.
     */
    GoogleApiClient apiClient;
    /**
     * Static, so the count lives as long as the process, across service instances; it grows by one
     * per new-user push and is never reset here.
     */
    public static int newUserCount = 0;
    /**
     * Grows only when a conversation refresh succeeds; sendWearNotification reads it again at send
     * time for the wear title.
     */
    public static int messageCount = 0;

    public GCMIntentService() {

        // IntentService uses this name for its worker thread.
        super(AppUtils.GOOGLE_PROJECT_NUMBER);
        activityIntent = null;
        apiClient = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only builds the client; connecting is left to sendWearNotification.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(CiaoApplication.getAppContext())
                    .addApi(Wearable.API)
                    .build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An empty extras bundle skips all handling and goes straight to completion.
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {

            // Send-error and deleted pushes are only logged.
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                AppUtils.debugLog(TAG, "Message type error");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                AppUtils.debugLog(TAG, "Message type deleted");
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String type = extras.getString("type");
                // Without a type extra there is nothing to show, so the intent is completed and
                // the method returns early.
                if (type == null) {
                    GCMBroadcastReceiver.completeIntent(intent);
                    return;
                }
                // Defaults to "" so the later hashCode and isEmpty calls have a value; an empty id
                // hashes to 0.
                String conversationId = extras.getString("conv_id", "");
                String msisdn= extras.getString("phone");

                String text = extras.getString("text");
                AppUtils.debugLog(TAG, text);
                showNotification(text, conversationId, msisdn, type);
            }
        }

        GCMBroadcastReceiver.completeIntent(intent);
    }

    /**
     * Builds the delete and activity intents both branches share, then handles one of the two
     * known types; any other type only gets the broadcast at the end.
     */
    private void showNotification(final String text, final String conversationId, final String msisdn, final String type) {

        notificationManager = NotificationManagerCompat.from(this);

        // Carries the push type under notification_type_key to NotificationCancelReceiver when the
        // user dismisses the notification.
        Intent deleteIntent = new Intent(this, NotificationCancelReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("notification_type_key", type);
        deleteIntent.putExtras(bundle);

        // The conversation id's hash (0 for a new user, whose conversation id is empty) is the
        // request code, so FLAG_CANCEL_CURRENT replaces only the earlier delete intent for that id.
        final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), conversationId.hashCode(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Reopens ConversationsActivity as the launcher entry; FLAG_ACTIVITY_CLEAR_TOP clears
        // activities above an existing instance.
        activityIntent     = new Intent(this, ConversationsActivity.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (type.equals("new_user_info")) {
            newUserCount++;
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            String title = getResources().getString(R.string.notification_title);
            // Plural title once more than one new user has arrived; the third push, for example,
            // shows "3" followed by notifications_title.
            if (newUserCount > 1) {
                title = getResources().getString(R.string.notifications_title);
            }

            // The activity receives the sender's phone under "Msisdn" plus a new_user_info flag.
            Bundle userBundle = new Bundle();
            userBundle.putString("Msisdn", msisdn);
            if (activityIntent != null) {
                activityIntent.putExtra("new_user_info", true);
                activityIntent.putExtras(userBundle);
            }

            // Content intent request code 0 with FLAG_CANCEL_CURRENT means each new-user push
            // replaces the previous one; setLocalOnly keeps this summary off bridged wearables.
            builder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(newUserCount + title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text))
                    .setWhen(System.currentTimeMillis())
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_message_arrived))
                    .setGroup("com.lantadex.drawing.friend")
                    .setGroupSummary(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setLocalOnly(true)
                    .setDeleteIntent(deletePendingIntent);
            if (activityIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            // Posted under id 0 when loadConversations calls back, whether or not it succeeded, so
            // each new-user push replaces the previous notification.
            ConversationManager.getInstance().loadConversations(false, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    notificationManager.notify(0, builder.build());
                }
            });

            // Broadcast right away, without waiting for the conversation load.
            NotificationCenter.getInstance().postNotification(NotificationName.NotificationNewUserPushArrived, null);
        } else if (type.equals("new_message_info")) {
            // Countries start loading before the conversations are fetched.
            CountryDirectory.getInstance().loadCountries();
            ConversationManager.getInstance().loadConversations(false, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    // Only a successful load goes on to refresh the pushed conversation; its
                    // result is the latest Sketch.
                    if (success) {
                        ConversationManager.getInstance().refreshConversation(conversationId, new Callback() {
                            @Override
                            public void onComplete(Boolean success, Object result) {
                                if (success) {

                                    // Counted only after a successful refresh, so failed refreshes
                                    // show no notification and do not raise the count.
                                    messageCount++;
                                    Sketch sketch = (Sketch) result;

                                    String title = getResources().getString(R.string.notification_title);
                                    if (messageCount > 1) {
                                        title = getResources().getString(R.string.notifications_title);
                                    }

                                    Bundle conversationBundle = new Bundle();
                                    // Lets the activity open the pushed conversation.
                                    conversationBundle.putString("ConversationId", conversationId);
                                    if (activityIntent != null) {
                                        activityIntent.putExtra("new_message_info", true);
                                        activityIntent.putExtras(conversationBundle);
                                    }

                                    // Colored per conversation and marked local only; wearables
                                    // get this push through sendWearNotification instead.
                                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this)
                                            .setSmallIcon(R.drawable.ic_notification)
                                            .setContentText(text)
                                            .setContentTitle(messageCount + title)
                                            .setColor(ConversationManager.getInstance().getColor(conversationId))
                                            .setGroup("com.lantadex.drawing")
                                            .setGroupSummary(true)
                                            .setWhen(System.currentTimeMillis())
                                            .setAutoCancel(true)
                                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_message_arrived))
                                            .setDeleteIntent(deletePendingIntent)
                                            .setLocalOnly(true);
                                    if (activityIntent != null) {
                                        // PendingIntent matching ignores extras, so the
                                        // conversation hash as request code keeps one content
                                        // intent per conversation; FLAG_CANCEL_CURRENT replaces
                                        // that conversation's earlier one.
                                        builder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this,
                                                conversationId.hashCode(),
                                                activityIntent,
                                                PendingIntent.FLAG_CANCEL_CURRENT));
                                    }
                                    // One notification per conversation, replaced by its later
                                    // pushes; an empty id uses 1 instead of its hash 0, the id the
                                    // new-user notification posts under.
                                    if (!conversationId.isEmpty()) {
                                        notificationManager.notify(conversationId.hashCode(), builder.build());
                                    } else {
                                        notificationManager.notify(1, builder.build());
                                    }

                                    // Copied into a final local so the Runnable can capture it.
                                    final String finalTitle = title;
                                    // The wear send runs on its own thread; sendWearNotification
                                    // is synchronized, so concurrent sends take turns registering
                                    // and connecting.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Uses the same id as the phone notification and
                                            // passes no large icon.
                                            sendWearNotification(text, finalTitle, conversationId.isEmpty() ? 1 : conversationId.hashCode(), conversationId, msisdn, sketch, null);
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                }
            });
        }
        // Broadcast for every type once the branches have started, without waiting for their
        // callbacks.
        NotificationCenter.getInstance().postNotification(NotificationName.NotificationInfoPushDidArrived, null);
    }

    // Sends the notification data to connected wearables once the API client is connected.
    synchronized final void sendWearNotification(final String text, final String title, final int id, final String conversationId, final String msisdn, final Sketch sketch, final Bitmap largeIcon) {
        // Without a client the wear send is silently skipped.
        if (apiClient != null) {
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // Each push registers its own callback: it answers once.
                    apiClient.unregisterConnectionCallbacks(this);
                    // The data item is built only after the contact pull succeeds, so
                    // getDisplayName runs on pulled contacts; on failure nothing is sent.
                    ContactManager.getInstance().pullAllContacts(true, new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object result) {
                            if (success) {
                                final PutDataMapRequest dataMapBuilder = PutDataMapRequest.create("/device/h_req_notification_message");
                                // The current time makes each put's contents differ from the
                                // previous item at the same path.
                                dataMapBuilder.getDataMap().putLong("notification_when", System.currentTimeMillis());
                                dataMapBuilder.getDataMap().putString("notification_text", text);
                                // The count is read at send time, so a push that arrived meanwhile
                                // can raise it; with messageCount 2 and the plural title the wear
                                // title is "2" plus notifications_title.
                                dataMapBuilder.getDataMap().putString("notification_title", messageCount+title);
                                dataMapBuilder.getDataMap().putInt("notification_id", id);
                                dataMapBuilder.getDataMap().putString("conversation_id", conversationId);
                                dataMapBuilder.getDataMap().putInt("conversations_color", ConversationManager.getInstance().getColor(conversationId));
                                dataMapBuilder.getDataMap().putString("conversations_msisdn", msisdn);
                                dataMapBuilder.getDataMap().putString("conversations_name", ContactManager.getInstance().getDisplayName(msisdn));
                                // Unread count of the conversation, not the global messageCount.
                                dataMapBuilder.getDataMap().putInt("message_count", ConversationManager.getInstance().getUnreadCount(conversationId));

                                // The sketch fields go into a nested map that both switch branches
                                // attach under "message".
                                final DataMap dataMap = new DataMap();
                                dataMap.putString("message_sender", sketch.title);
                                dataMap.putLong("message_sendAt", sketch.timestamp);
                                dataMap.putLong("message_id", sketch.sessionId);
                                dataMap.putString("message_json", sketch.toJson());
                                dataMap.putString("message_bg_type", sketch.backgroundType);
                                dataMap.putString("message_bg", sketch.backgroundValue);

                                // Only "s3_resource" backgrounds need a download before sending;
                                // every other type is sent at once.
                                switch (sketch.backgroundType){
                                    case "s3_resource":
                                        // The background image is downloaded and attached as a scaled asset.
                                        S3ImageManager.getInstance().downloadImage(sketch.backgroundValue, new Callback() {
                                            @Override
                                            public void onComplete(Boolean success, Object result) {
                                                if (success) {
                                                    String photoName = (String) result;
                                                    Bitmap background = PhotoStorage.getInstance().loadPhoto(photoName);

                                                    // Scaled to a 240dp square whatever the source
                                                    // aspect ratio, keeping the asset small.
                                                    Bitmap scaledBackground = Bitmap.createScaledBitmap(background, (int) AppUtils.dpToPx(240.0F), (int) AppUtils.dpToPx(240.0F), true);
                                                    dataMap.putAsset("message_bg_bitmap", AppUtils.bitmapToAsset(scaledBackground));

                                                    // Attached only after the bitmap asset is added, so
                                                    // the sent item includes the image.
                                                    dataMapBuilder.getDataMap().putDataMap("message", dataMap);

                                                    if (largeIcon != null) {
                                                        dataMapBuilder.getDataMap().putAsset("notification_large_icon", AppUtils.bitmapToAsset(largeIcon));
                                                    }

                                                    PutDataRequest request = dataMapBuilder.asPutDataRequest();

                                                    Wearable.DataApi.putDataItem(apiClient, request)
                                                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                                                @Override
                                                                public void onResult(DataApi.DataItemResult result) {
                                                                    // The client is disconnected only after a successful
                                                                    // put.
                                                                    if (result.getStatus().isSuccess()) {
                                                                        apiClient.disconnect();
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        });

                                        break;
                                    default:
                                        // Sent without a background bitmap asset.
                                        dataMapBuilder.getDataMap().putDataMap("message", dataMap);

                                        if (largeIcon != null) {
                                            dataMapBuilder.getDataMap().putAsset("notification_large_icon", AppUtils.bitmapToAsset(largeIcon));
                                        }

                                        PutDataRequest request = dataMapBuilder.asPutDataRequest();

                                        Wearable.DataApi.putDataItem(apiClient, request)
                                                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                                    @Override
                                                    public void onResult(DataApi.DataItemResult result) {
                                                        if (result.getStatus().isSuccess()) {
                                                            apiClient.disconnect();
                                                        }
                                                    }
                                                });
                                        break;
                                }


                            }
                        }

                    });
                }

                // Suspension is ignored; the callback stays registered until a later onConnected
                // removes it.
                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            // Connecting fires the onConnected callback registered above.
            apiClient.connect();
        }
    }

}
