/*
 * Handles requests that arrive as changed data items on the Wearable data layer under /wear/
 * paths, choosing a handler by exact path. The handlers send a drawn reply, publish the
 * conversation list, clear a message, step to the next unread message, or cancel a notification.
 * Only the list and sync handlers answer, with data items under /device/ paths. Each answer runs a
 * chain of steps: count the request, connect the shared client, build a DataMap from the
 * conversation, contact and user managers, put it, delete it again on a background thread, then
 * call requestDone. sendNextMessage clears the given message before syncing its conversation, so
 * the answer is built after the clear.
 */
package com.lantadex.drawing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.lantadex.shared.common.Sketch;

public class DeviceDataLayerListenerService extends WearableListenerService {
    static final String TAG = DeviceDataLayerListenerService.class.getCanonicalName();

    /**
     * One client is shared by every request. Each request registers its own connection callbacks,
     * unregisters them once connected, and is done once its reply is published and deleted, or
     * abandoned; the last request in flight to be done disconnects.
     */
    GoogleApiClient googleApiClient = null;
    /**
     * Counts requests started but not yet done, guarded by the service lock. Example: two requests
     * in flight give 2. The first to finish brings it to 1 and leaves the client connected; the
     * second brings it to 0 and disconnects.
     */
    int requestsInFlight = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The client is only built here; each request connects it on demand.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects only if a request left the client connected; a client that was never
        // connected is left alone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Synchronized with the two request starters, so a decrement and its zero check cannot
     * interleave with an increment. It is reached from put-result callbacks and from the
     * background delete threads, once on each path that ends a request chain.
     */
    private synchronized void requestDone() {
        requestsInFlight--;
        if (requestsInFlight == 0) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        for (DataEvent event : dataEvents) {
            // Only changed items are dispatched. Deleted items are logged and otherwise ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                Log.d(TAG, "DataChanged: " + dataItem.getUri().getPath());

                // Paths must match exactly; an item under any other path is ignored.
                if (dataItem.getUri().getPath().equals("/wear/w_req_send_message")) {
                    sendMessage(dataItem);
                } else if (dataItem.getUri().getPath().equals("/wear/w_req_conversations_list")) {
                    // The list request reads nothing from its data item; the answer is built
                    // entirely from the managers.
                    requestConversationsList();
                } else if (dataItem.getUri().getPath().equals("/wear/w_req_consume_message")) {
                    consumeMessage(dataItem);
                } else if (dataItem.getUri().getPath().equals("/wear/w_req_next_message")) {
                    sendNextMessage(dataItem);
                } else if (dataItem.getUri().getPath().equals("/wear/w_req_cancel_notification")) {
                    cancelNotification(dataItem);
                }

            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataDeleted: " + event.getDataItem().getUri().getPath());
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    /**
     * Refreshes contacts, then conversations, then publishes the list. Every failure along the
     * chain ends the request without publishing anything.
     */
    private synchronized void requestConversationsList() {
        // If the client has not been built, the request is skipped without being counted, so
        // requestDone is never owed for it.
        if (googleApiClient != null) {
            // The count goes up before connecting, so another request finishing in the meantime
            // cannot bring it to zero and disconnect the client this request is about to use.
            requestsInFlight++;
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // Each request's listener removes itself on its first connect, so a later
                    // connect for another request does not run this chain again.
                    googleApiClient.unregisterConnectionCallbacks(this);
                    ContactManager.getInstance().pullAllContacts(true, new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object result) {
                            if (success) {
                                ConversationManager.getInstance().loadConversations(false, new Callback() {
                                    @Override
                                    public void onComplete(Boolean success, Object result) {
                                        if (success) {
                                            // The four arrays are parallel: entry i of each
                                            // describes the i-th conversation returned by
                                            // getConversationIdAt.
                                            PutDataMapRequest dataMap = PutDataMapRequest.create("/device/h_req_conversations_list");
                                            // The count is read once and sizes every array. With
                                            // zero conversations, empty arrays are published with
                                            // conversations_count 0.
                                            int count = ConversationManager.getInstance().getConversationCount();
                                            String[] arrayConversationId = new String[count];
                                            Integer[] arrayConversationColor = new Integer[count];
                                            String[] arrayConversationMsisdn = new String[count];
                                            String[] arrayConversationName = new String[count];
                                            for (int i = 0; i < count; i++) {
                                                String conversationId = ConversationManager.getInstance().getConversationIdAt(i);
                                                arrayConversationId[i] = conversationId;

                                                Integer coloring = ConversationManager.getInstance().getColor(conversationId);
                                                arrayConversationColor[i] = coloring;

                                                String[] contacts = ConversationManager.getInstance().getContacts(conversationId);
                                                // Only the first contact's number is sent. A
                                                // conversation with no contacts gets an empty
                                                // number, and its name is whatever getDisplayName
                                                // returns for an empty string.
                                                String msisdn = "";
                                                if (contacts != null && contacts.length > 0) {
                                                    msisdn = contacts[0];
                                                }
                                                arrayConversationMsisdn[i] = msisdn;
                                                String name = ContactManager.getInstance().getDisplayName(msisdn);
                                                arrayConversationName[i] = name;
                                            }

                                            dataMap.getDataMap().putStringArray("conversation_id", arrayConversationId);
                                            dataMap.getDataMap().putInt("conversations_count", count);
                                            dataMap.getDataMap().putStringArray("conversations_msisdn", arrayConversationMsisdn);
                                            dataMap.getDataMap().putStringArray("conversations_name", arrayConversationName);
                                            // The boxed colors are copied into an ArrayList
                                            // because this key is stored with putIntegerArrayList,
                                            // unlike the String arrays.
                                            dataMap.getDataMap().putIntegerArrayList("conversations_color", new ArrayList<>(Arrays.asList(arrayConversationColor)));

                                            // The current user's paint color and stroke scale
                                            // travel with the list. They are looked up by the
                                            // stored user id and unboxed here.
                                            User me = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
                                            dataMap.getDataMap().putInt("paint_color", me.getUser_Options().getPaintColor().intValue());
                                            dataMap.getDataMap().putFloat("paint_stroke_scale", me.getUser_Options().getPaintStrokeScale().floatValue());

                                            PutDataRequest request = dataMap.asPutDataRequest();
                                            // The put result decides when the request ends: a
                                            // failed put ends it at once, and a successful one
                                            // ends it only after the deletion below.
                                            Wearable.DataApi.putDataItem(googleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                                @Override
                                                public void onResult(DataApi.DataItemResult dataItemResult) {
                                                    if (dataItemResult.getStatus().isSuccess()) {
                                                        // Delete the item again in the background once it has been put; the request is done after it
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // await() blocks until the delete finishes, which is
                                                                // why it runs on its own thread rather than in the
                                                                // result callback. The delete's outcome is only
                                                                // logged; the request counts as done either way.
                                                                DataApi.DeleteDataItemsResult item = Wearable.DataApi.deleteDataItems(googleApiClient, request.getUri()).await();
                                                                AppUtils.debugLog(TAG, "DataItem Deleted: " + item.getStatus().isSuccess());
                                                                requestDone();
                                                            }
                                                        }).start();
                                                    } else {
                                                        requestDone();
                                                    }
                                                }
                                            });

                                        } else {
                                            requestDone();
                                        }
                                    }
                                });
                            } else {
                                requestDone();
                            }
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            // Connect only after registering the listener, so onConnected for this request has a
            // handler when the client connects.
            googleApiClient.connect();
        }
    }

    /**
     * Publishes one conversation's unread count and its next unread message under
     * /device/h_req_sync_message. It counts, connects and ends its request the same way
     * requestConversationsList does.
     */
    private synchronized void syncConversation(String conversationId) {
        if (googleApiClient != null) {
            requestsInFlight++;
            googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    googleApiClient.unregisterConnectionCallbacks(this);
                    // On success, the result is the next unread Sketch or null. On failure it is
                    // an AppError, as the casts below assume.
                    ConversationManager.getInstance().getNextUnreadMessage(conversationId, new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object result) {
                            if (success) {
                                PutDataMapRequest dataMap = PutDataMapRequest.create("/device/h_req_sync_message");
                                dataMap.getDataMap().putString("conversation_id", conversationId);
                                dataMap.getDataMap().putInt("message_count", ConversationManager.getInstance().getUnreadCount(conversationId));

                                // A null result gives an answer with only the conversation id and
                                // unread count, with no "message" map.
                                if (result != null) {
                                    Sketch sketch = (Sketch)result;
                                    DataMap messageMap = new DataMap();
                                    messageMap.putString("message_sender", sketch.title);
                                    messageMap.putLong("message_sendAt", sketch.timestamp);
                                    // The sketch's sessionId goes out under message_id, the same
                                    // key sendNextMessage and consumeMessage read from their data
                                    // items.
                                    messageMap.putLong("message_id", sketch.sessionId);
                                    messageMap.putString("message_json", sketch.toJson());

                                    messageMap.putString("message_bg_type", sketch.backgroundType);
                                    messageMap.putString("message_bg", sketch.backgroundValue);

                                    // Only "s3_resource" backgrounds need a download first. Any
                                    // other type is sent with just its type and value strings.
                                    switch (sketch.backgroundType) {
                                        case "s3_resource":
                                            // The download is asynchronous; on success its result
                                            // is a photo name that PhotoStorage can load.
                                            S3ImageManager.getInstance().downloadImage(sketch.backgroundValue, new Callback() {
                                                       @Override
                                                       public void onComplete(Boolean success, Object result) {
                                                           if (success) {
                                                               String photoName = (String) result;

                                                               Bitmap bitmap = PhotoStorage.getInstance().loadPhoto(photoName);
                                                               int scaledDimension = (int) AppUtils.dpToPx(240);
                                                               // Scales to a square whose side is dpToPx(240),
                                                               // without keeping the aspect ratio; a 1000x500 photo
                                                               // comes out square.
                                                               bitmap = Bitmap.createScaledBitmap(bitmap, scaledDimension, scaledDimension, true);
                                                               messageMap.putAsset("message_bg_bitmap", AppUtils.bitmapToAsset(bitmap));
                                                               // If the download fails, the message map is never
                                                               // attached, so the answer carries only the
                                                               // conversation id and count.
                                                               dataMap.getDataMap().putDataMap("message", messageMap);
                                                           }
                                                           // Put once the download is over, so the
                                                           // request carries the message.
                                                           putSyncMessage(dataMap);
                                                       }
                                                   });
                                            // Returns so the put at the end of this branch is
                                            // skipped. The answer is then published once, from the
                                            // download callback.
                                            return;
                                        default:
                                            // Other background types need no asset, so the message
                                            // is attached at once and published below.
                                            dataMap.getDataMap().putDataMap("message", messageMap);
                                            break;
                                    }
                                }

                                putSyncMessage(dataMap);

                            } else {
                                // Of all errors, only "conversation not found" gets an answer,
                                // reporting zero messages for that id. Any other error ends the
                                // request with nothing published.
                                AppError error = (AppError)result;
                                if (error.errorCode.getValue() == ErrorCode.ConversationManagerErrorCodeGetNextUnreadMsgConversationNotFound.getValue()) {
                                    PutDataMapRequest dataMap = PutDataMapRequest.create("/device/h_req_sync_message");
                                    dataMap.getDataMap().putString("conversation_id", conversationId);
                                    dataMap.getDataMap().putInt("message_count", 0);

                                    PutDataRequest request = dataMap.asPutDataRequest();

                                    // Same put, background delete and requestDone sequence as
                                    // putSyncMessage, applied to the zero-count answer.
                                    Wearable.DataApi.putDataItem(googleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                        @Override
                                        public void onResult(DataApi.DataItemResult dataItemResult) {
                                            if (dataItemResult.getStatus().isSuccess()) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataApi.DeleteDataItemsResult item = Wearable.DataApi.deleteDataItems(googleApiClient, request.getUri()).await();
                                                        AppUtils.debugLog(TAG, "DataItem Deleted: " + item.getStatus().isSuccess());
                                                        requestDone();
                                                    }
                                                }).start();
                                            } else {
                                                requestDone();
                                            }
                                        }
                                    });
                                } else {
                                    requestDone();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            googleApiClient.connect();
        }
    }

    /**
     * Ends its request on every outcome, so it must be called only once per request.
     * syncConversation's success branch calls it either from the download callback or directly,
     * never both.
     */
    private void putSyncMessage(PutDataMapRequest dataMap) {
        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(googleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
                if (dataItemResult.getStatus().isSuccess()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DataApi.DeleteDataItemsResult item = Wearable.DataApi.deleteDataItems(googleApiClient, request.getUri()).await();
                            AppUtils.debugLog(TAG, "DataItem Deleted: " + item.getStatus().isSuccess());
                            requestDone();
                        }
                    }).start();
                } else {
                    requestDone();
                }
            }
        });
    }

    /**
     * Clears the given message, then syncs the conversation. The sync runs whatever the clear's
     * outcome, because the callback ignores success.
     */
    private void sendNextMessage(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        final String conversationId = dataMap.getString("conversation_id");
        Long messageId = dataMap.getLong("message_id");

        ConversationManager.getInstance().clearMessage(conversationId, messageId, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                syncConversation(conversationId);
            }
        });
    }

    /**
     * Clears the message with no callback and sends no answer, so it neither counts a request nor
     * uses the client.
     */
    private void consumeMessage(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        final String conversationId = dataMap.getString("conversation_id");
        Long messageId = dataMap.getLong("message_id");

        ConversationManager.getInstance().clearMessage(conversationId, messageId, null);
    }

    /**
     * Rebuilds a Sketch from the item's "message" map and sends it to the listed recipients
     * through ConversationManager. This handler never touches the shared client.
     */
    private void sendMessage(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        final String conversationId = dataMap.getString("conversation_id");
        // Read as a single int under the same key name that the list answer uses for its color
        // list.
        int conversationColor = dataMap.getInt("conversations_color");
        ArrayList<String> wearRecipients = dataMap.getStringArrayList("conversation_recipients");
        ArrayList<String> recipients = new ArrayList<>();
        // Each recipient is normalized with the user's dialing code, keeping the order of the
        // list.
        for (String wearRecipient : wearRecipients) {
            recipients.add(AppUtils.normalizePhoneNumber(wearRecipient, UserManager.getInstance().getDialingCode()));
        }

        DataMap messageMap = dataMap.getDataMap("message");
        try {
            // The drawing is parsed from message_json first. If it is not valid JSON, the catch
            // below prints the trace and nothing is sent.
            JSONObject jsonObject = new JSONObject(messageMap.getString("message_json"));
            Sketch message = new Sketch(0L, messageMap.getString("message_sender"), messageMap.getLong("message_sendAt"), jsonObject);
            message.backgroundValue = messageMap.getString("message_bg");
            message.backgroundType = messageMap.getString("message_bg_type");
            ConversationManager.getInstance().sendMessage(conversationId, recipients, message, conversationColor, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    if (success) {
                        // A toast confirms only a successful send; a failure gives no feedback
                        // here.
                        Toast.makeText(CiaoApplication.getAppContext(), getString(R.string.watch_reply_success), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cancelNotification(DataItem dataItem) {
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        // The notification id comes from the item and is cancelled through
        // NotificationManagerCompat for this service's context.
        int notificationId = dataMap.getInt("notification_id");
        NotificationManagerCompat.from(this).cancel(notificationId);
    }


}
