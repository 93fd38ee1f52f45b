/*
 * Watch-side listener that turns data items sent by the paired device into local notifications and
 * a system notification. onDataChanged routes each changed item by its URI path to one of three
 * handlers. Two of them repackage DataMap fields into HashMaps and publish them through
 * LocalNotificationManager under DataKey. The third posts a notification whose Play action opens
 * PlayActivity and whose delete intent restarts this service with the DISMISS action.
 * onStartCommand handles that action by connecting the shared client, sending a cancel for the
 * notification id, then unregistering its callback and disconnecting.
 */
package com.lantadex.drawingwear;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.manager.CommunicationManager;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.manager.PreferenceManager;
import com.lantadex.drawingwear.play.PlayActivity;
import com.lantadex.drawingwear.utils.CompletationBlockInterface;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WatchDataLayerListenerService extends WearableListenerService {

    private static final String TAG = WatchDataLayerListenerService.class.getCanonicalName();

    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Kept in a field so the callback can unregister itself once the cancel has been sent.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallback = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if(mGoogleApiClient == null) {
            // addApiIfAvailable lets the client build even on devices where the Wearable API is
            // unavailable.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApiIfAvailable(Wearable.API)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects only a connected client, so a service that never connected skips the call.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A restarted service can receive a null intent, so it is checked before reading its
        // action.
        if ( intent != null ) {
            String action = intent.getAction();
            // This is the action of dismissPendingIntent in showNotification, which fires when the
            // user clears that notification.
            if( "com.lantadex.shared.DISMISS".equals(action) ) {
                connectionCallback =  new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Falls back to id 1 when the extra is missing.
                        CommunicationManager.instance().cancelNotification(mGoogleApiClient, intent.getIntExtra("notification_id", 1), new CompletationBlockInterface() {
                            @Override
                            public void blockCompleted(Boolean ok, Object object) {
                                Utils.debug(TAG, "SEND CANCEL NOTIFICATION: " + ok);
                                // The callback is removed before disconnecting, so a later
                                // connection on the same client does not send the cancel again.
                                mGoogleApiClient.unregisterConnectionCallbacks(connectionCallback);
                                CommunicationManager.instance().disconnect(mGoogleApiClient);
                            }
                        });
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                };

                // The callback is registered before connecting, so onConnected runs when the
                // connection is made.
                mGoogleApiClient.registerConnectionCallbacks(connectionCallback);
                CommunicationManager.instance().connect(mGoogleApiClient);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                Log.d(TAG, "DataChanged: " + dataItem.getUri().getPath());
                // Paths are compared exactly; changed items with any other path are only logged.
                if(dataItem.getUri().getPath().equals("/device/h_req_notification_message")) {
                    showNotification(dataItem);
                }
                else if(dataItem.getUri().getPath().equals("/device/h_req_conversations_list")) {
                    getConversationList(dataItem);
                }
                else if(dataItem.getUri().getPath().equals("/device/h_req_sync_message")) {
                    syncUnreadMessage(dataItem);
                }
            }
            else if (event.getType() == DataEvent.TYPE_DELETED) {
                // Deletions are logged and not acted on.
                Log.d(TAG, "DataDeleted: " + event.getDataItem().getUri().getPath());
            }
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        // Peer events carry no payload, so null is passed as the user info.
        LocalNotificationManager.instance().sendLocalNotify(Globals.Notification.NotificationPeerConnected, null);
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        LocalNotificationManager.instance().sendLocalNotify(Globals.Notification.NotificationPeerDisconnected, null);
    }

    /**
     * Copies three string arrays and one integer list into a map under the same key names and
     * publishes it as a conversations-list update. ConversationsActivity indexes all four lists by
     * one position, so they must arrive the same length and in the same order.
     */
    private void getConversationList(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        HashMap<String, Object> result = new HashMap<>();
        // Arrays.asList gives a fixed-size view over the array; the reader copies it with addAll.
        List<String> conversations_id              = Arrays.asList(dataMap.getStringArray("conversation_id"));
        List<String> conversations_msisdn          = Arrays.asList(dataMap.getStringArray("conversations_msisdn"));
        List<String> conversations_name            = Arrays.asList(dataMap.getStringArray("conversations_name"));
        ArrayList<Integer> conversations_colors    = dataMap.getIntegerArrayList("conversations_color");
        result.put("conversation_id",       conversations_id);
        result.put("conversations_msisdn",  conversations_msisdn);
        result.put("conversations_name",    conversations_name);
        result.put("conversations_color",   conversations_colors);
        // The same item also carries the paint color and stroke scale, which are stored as
        // preferences here.
        PreferenceManager.instance().setPaintColorPreference(dataMap.getInt("paint_color"));
        PreferenceManager.instance().setPaintStrokeScalePreference(dataMap.getFloat("paint_stroke_scale"));

        HashMap<String, Object> map = new HashMap<>();
        map.put(LocalNotificationManager.DataKey, result);
        // The payload is nested under DataKey, where the listener looks it up.
        LocalNotificationManager.instance().sendLocalNotify( Globals.Notification.NotificationConversationManagerDidUpdateConversationsList, map);
    }

    /**
     * Publishes the unread count for one conversation, plus the latest message when the item
     * contains one.
     */
    private void syncUnreadMessage(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        HashMap<String, Object> result = new HashMap<>();
        result.put("conversation_id",  dataMap.getString("conversation_id"));
        result.put("message_count",    dataMap.getInt("message_count"));

        DataMap dataMessage = dataMap.getDataMap("message");
        // Without a "message" map the payload holds only conversation_id and message_count.
        if(dataMessage!=null) {
            HashMap<String, Object> message = new HashMap<>();
            message.put("message_json", dataMessage.getString("message_json"));
            message.put("message_sender", dataMessage.getString("message_sender"));
            message.put("message_sendAt", dataMessage.getLong("message_sendAt"));
            message.put("message_id", dataMessage.getLong("message_id"));
            message.put("message_bg_type", dataMessage.getString("message_bg_type"));
            message.put("message_bg", dataMessage.getString("message_bg"));

            Asset bgAsset = dataMessage.getAsset("message_bg_bitmap");
            if(bgAsset != null){
                // The asset is read through mGoogleApiClient, with 0xFFFFFF passed as the color
                // argument.
                Bitmap bg = Utils.loadBitmapFromAsset(bgAsset, 0xFFFFFF, mGoogleApiClient);
                ByteArrayOutputStream baoStream;
                baoStream = new ByteArrayOutputStream();
                // The bitmap is stored as JPEG bytes at quality 100, so listeners receive a byte
                // array rather than a Bitmap.
                bg.compress(Bitmap.CompressFormat.JPEG, 100, baoStream);
                byte[] array = baoStream.toByteArray();
                message.put("message_bg_bitmap", array);
            }
            result.put("message", message);
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put(LocalNotificationManager.DataKey, result);
        LocalNotificationManager.instance().sendLocalNotify( Globals.Notification.NotificationPlayDidUpdateMessageCount, map);
    }

    /**
     * Posts a notification for one incoming message. The notification_id from the item is used as
     * the notification id and as the request code of both pending intents, so a second item with
     * the same id replaces the first notification.
     */
    private void showNotification(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        Asset asset = dataMap.getAsset("notification_large_icon");
        int color   = dataMap.getInt("conversations_color");
        // The large icon uses the conversation color as the color argument of loadBitmapFromAsset.
        Bitmap largeIcon = Utils.loadBitmapFromAsset(asset, color, mGoogleApiClient);

        // Build content intent.
        Intent viewIntent = new Intent(this, PlayActivity.class);
        Bundle params = new Bundle();
        params.putInt("conversations_color",           dataMap.getInt("conversations_color"));
        params.putString("conversation_id",            dataMap.getString("conversation_id"));
        params.putString("conversations_msisdn",       dataMap.getString("conversations_msisdn"));
        params.putString("conversations_name",         dataMap.getString("conversations_name"));
        params.putInt("message_count",                 dataMap.getInt("message_count"));

        // Message fields are copied into the Play intent's extras, so PlayActivity can show the
        // message without another request.
        if ( dataMap.get("message") != null ) {
            DataMap message    = (DataMap)dataMap.get("message");
            params.putString("message_json",  message.getString("message_json"));
            params.putString("message_sender", message.getString("message_sender"));
            params.putLong("message_sendAt", message.getLong("message_sendAt"));
            params.putLong("message_id", message.getLong("message_id"));
            params.putString("message_bg_type", message.getString("message_bg_type"));
            params.putString("message_bg",    message.getString("message_bg"));
            if(message.getAsset("message_bg_bitmap") !=null ) {
                Bitmap bg = Utils.loadBitmapFromAsset(message.getAsset("message_bg_bitmap"), 0xFFFFFF, mGoogleApiClient);
                ByteArrayOutputStream baoStream;
                baoStream = new ByteArrayOutputStream();
                bg.compress(Bitmap.CompressFormat.JPEG, 100, baoStream);
                byte[] array = baoStream.toByteArray();
                // The background is carried as JPEG bytes, the same form syncUnreadMessage
                // publishes.
                params.putByteArray("message_bg_bitmap", array);
            }
        }
        viewIntent.putExtras(params);
        // The notification's id is the request code, so each notification's Play action keeps its
        // own PendingIntent; FLAG_UPDATE_CURRENT refreshes only that notification's extras.
        PendingIntent viewPendingIntent = PendingIntent.getActivity(this, dataMap.getInt("notification_id"), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_action_play, getString(R.string.notification_action_play), viewPendingIntent);
        // The Play action is added only through the wearable extender, so it appears as a wearable
        // action.
        NotificationCompat.WearableExtender notificationExtender = new NotificationCompat.WearableExtender().addAction(action);
        Intent dismissIntent = new Intent("com.lantadex.shared.DISMISS");
        // The id travels in the extra that onStartCommand reads when it sends the cancel.
        dismissIntent.putExtra("notification_id", dataMap.getInt("notification_id"));
        // Same request code as the Play intent, but this one is a service PendingIntent, so the
        // two do not overwrite each other.
        PendingIntent dismissPendingIntent = PendingIntent.getService(this, dataMap.getInt("notification_id"), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify = new NotificationCompat.Builder(this)
                .setContentTitle(dataMap.getString("notification_title"))
                .setContentText(dataMap.getString("notification_text"))
                .setWhen(dataMap.getLong("notification_when"))
                .setColor(getResources().getColor(R.color.app_color))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon)
                .extend(notificationExtender)
                .setDeleteIntent(dismissPendingIntent)
                .build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        // Posting with an existing id replaces that notification instead of adding another.
        nm.notify(dataMap.getInt("notification_id"), notify);
    }
}
