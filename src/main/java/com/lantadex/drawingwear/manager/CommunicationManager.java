/*
 * Sends the watch's requests to the paired device as Wearable Data API items and wraps client
 * setup around that. createWearableApi builds a client whose connected callback reaches the caller
 * only after a worker thread finds at least one connected node. The send methods take that client
 * as a parameter, since the manager keeps no client of its own. Most of them first run
 * checkDeviceNode, then put a data item under a "/wear/w_req_..." path and report the outcome. On
 * a successful put they delete the item again from a new thread. The caller must connect the
 * client before any request can go out.
 */
package com.lantadex.drawingwear.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lantadex.drawingwear.utils.CiaoWearApplication;
import com.lantadex.drawingwear.utils.CompletationBlockInterface;
import com.lantadex.drawingwear.utils.Utils;
import com.lantadex.shared.common.Message;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

/**
 * This class can be seen as the "Communication Layer".
 * This class is useful to send commands and receive data from the GoogleApi
 *
 */
public class CommunicationManager
{
    /**
     * Log tag passed to Utils.debug for the delete results.
     */
    private static String TAG = CommunicationManager.class.getCanonicalName();

    /**
     * Created on the first call to instance() and kept for the process; it holds no state besides
     * itself.
     */
    private static CommunicationManager instance = null;


    public static CommunicationManager instance()
    {
        if (instance == null)
        {
            instance = new CommunicationManager();
        }

        return instance;
    }


    /**
     * The returned client is not connected yet; pass it to connect(). failCallback is never
     * registered on the client as a failure listener. It is only called from the node check below,
     * with the Wearable API's connection result.
     */
    public GoogleApiClient createWearableApi(final GoogleApiClient.ConnectionCallbacks connectionCallback, final GoogleApiClient.OnConnectionFailedListener failCallback)
    {
        //Create Client
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(CiaoWearApplication.getCiaoApplicationContext())
                .addApiIfAvailable(Wearable.API)
                .build();

        // Wraps the caller's callbacks, so a connection with no reachable node is reported as a
        // failure instead of as connected.
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(final Bundle bundle)
            {
                // getConnectedNodes(...).await() blocks, so it runs on its own thread; the
                // caller's onConnected or onConnectionFailed is therefore invoked from that worker
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                        // Zero connected nodes counts as failure even though the client itself
                        // connected; one or more nodes passes the original bundle through.
                        if (nodes.getNodes().size() > 0)
                        {
                            if (connectionCallback != null)
                            {
                                connectionCallback.onConnected(bundle);
                            }
                        }
                        else
                        {
                            if (failCallback != null)
                            {
                                failCallback.onConnectionFailed(mGoogleApiClient.getConnectionResult(Wearable.API));
                            }
                        }

                    }

                }).start();


            }

            // Suspension is forwarded at once on the callback's own thread, without a node check.
            @Override
            public void onConnectionSuspended(int i)
            {
                if (connectionCallback != null)
                {
                    connectionCallback.onConnectionSuspended(i);
                }
            }
        });

        return mGoogleApiClient;
    }



    /**
     * Null clients and clients already connected or connecting are skipped, so calling this
     * repeatedly starts at most one connection attempt.
     */
    public void connect(final GoogleApiClient mGoogleApiClient)
    {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
        {
            // connect to the api
            mGoogleApiClient.connect();
        }
    }


    /**
     * Only a client that is connected or still connecting is disconnected; a null or idle client
     * is left alone.
     */
    public void disconnect(final GoogleApiClient mGoogleApiClient)
    {
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()))
        {
            mGoogleApiClient.disconnect();
        }
    }



    /**
     * Reports through callback whether at least one node is connected; the result argument is
     * always null. With a null client it answers false at once on the caller's thread. Otherwise
     * it answers from a new thread, because await() blocks.
     */
    private void checkDeviceNode(final GoogleApiClient mGoogleApiClient, final CompletationBlockInterface callback)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            if (callback != null)
            {
                callback.blockCompleted(false, null);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Example: a watch paired with one reachable phone gets one node here, giving
                // true; with the phone out of range the list is empty, giving false.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                if (nodes.getNodes().size() > 0)
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(true, null);
                    }
                }
                else
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(false, null);
                    }
                }

            }
        }).start();
    }



    /**
     * Fire-and-forget request: there is no node check and no caller callback, and a null client
     * just returns.
     */
    public void getConversationsList(final GoogleApiClient mGoogleApiClient)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            return;
        }

        // The item carries only its path and an empty data map.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/wear/w_req_conversations_list");
        final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {


                        // On a successful put the item is deleted again, so the request does not
                        // stay stored at that path. The delete uses a blocking await(), hence the
                        // new thread.
                        if (dataItemResult.getStatus().isSuccess())
                        {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {


                                    DataApi.DeleteDataItemsResult deleteItemsResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataReq.getUri()).await();
                                    Utils.debug(CommunicationManager.TAG, "DataItem Deleted: "+deleteItemsResult.getStatus().isSuccess());

                                }
                            }).start();
                        }

                    }
                });


    }


    /**
     * Asks the paired device to consume one message, identified by conversationId and messageId.
     * With a null client nothing is sent and callback is never called. When no node is connected,
     * the false result arrives from the node check's worker thread.
     */
    public void consumeMessage(final GoogleApiClient mGoogleApiClient, final String conversationId, final long messageId, final CompletationBlockInterface callback)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            return;
        }

        this.checkDeviceNode(mGoogleApiClient, new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object result)
            {
                if (success)
                {
                    //send signal to mobile
                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/wear/w_req_consume_message");
                    // The keys "conversation_id" and "message_id" must match what the receiving
                    // side reads.
                    putDataMapReq.getDataMap().putString("conversation_id", conversationId);
                    putDataMapReq.getDataMap().putLong("message_id", messageId);
                    final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(final DataApi.DataItemResult dataItemResult)
                                {

                                    if (callback != null)
                                    {
                                        // Success needs both a successful put and a client that is
                                        // still connected. Example: the put succeeds, then the
                                        // client disconnects before this runs, so the caller gets
                                        // false while the delete below is still attempted. The
                                        // callback fires before the delete starts.
                                        callback.blockCompleted(dataItemResult.getStatus().isSuccess() && mGoogleApiClient.isConnected(), null);
                                    }

                                    // The delete depends only on the put status, not on the
                                    // connection check used for the callback.
                                    if (dataItemResult.getStatus().isSuccess())
                                    {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DataApi.DeleteDataItemsResult deleteItemsResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataReq.getUri()).await();
                                                Utils.debug(CommunicationManager.TAG, "DataItem Deleted: "+deleteItemsResult.getStatus().isSuccess());

                                            }
                                        }).start();
                                    }

                                }
                            });
                }
                else
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(false, null);
                    }
                }
            }
        });

    }


    /**
     * Same flow as consumeMessage, but on the next-message path. It carries the current
     * conversationId and messageId so the receiver knows where to continue from.
     */
    public void getNextMessage(final GoogleApiClient mGoogleApiClient, final String conversationId, final long messageId, final CompletationBlockInterface callback)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            return;
        }

        this.checkDeviceNode(mGoogleApiClient, new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object result)
            {
                if (success)
                {

                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/wear/w_req_next_message");
                    putDataMapReq.getDataMap().putString("conversation_id", conversationId);
                    putDataMapReq.getDataMap().putLong("message_id", messageId);
                    final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(final DataApi.DataItemResult dataItemResult)
                                {

                                    if (callback != null)
                                    {
                                        // Caller sees success only if the put worked and the
                                        // client is still connected; the deletion below is not
                                        // awaited first.
                                        callback.blockCompleted(dataItemResult.getStatus().isSuccess() && mGoogleApiClient.isConnected(), null);
                                    }

                                    if (dataItemResult.getStatus().isSuccess())
                                    {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DataApi.DeleteDataItemsResult deleteItemsResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataReq.getUri()).await();
                                                Utils.debug(CommunicationManager.TAG, "DataItem Deleted: "+deleteItemsResult.getStatus().isSuccess());

                                            }
                                        }).start();
                                    }

                                }
                            });
                }
                else
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(false, null);
                    }
                }
            }
        });




    }




    /**
     * Sends a message and its conversation details. The sender, send time, JSON form and
     * background fields are nested in one DataMap under "message", beside the recipients, the
     * conversation id and the color. A null client returns without calling callback.
     */
    public void sendMessage(final GoogleApiClient mGoogleApiClient, final String conversationId, final int conversationColor, final Message message, final ArrayList<String> recipients, final CompletationBlockInterface callback)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            return;
        }

        this.checkDeviceNode(mGoogleApiClient, new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object result)
            {
                if (success)
                {

                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/wear/w_req_send_message");
                    // A nested DataMap groups the message fields, so the receiver reads them from
                    // the "message" key. The full JSON string travels alongside the separate
                    // fields.
                    DataMap messageMap = new DataMap();
                    messageMap.putString("message_sender", message.sender);
                    messageMap.putLong("message_sendAt", message.sentAt);


                    messageMap.putString("message_json", message.toJSONstring());
                    messageMap.putString("message_bg_type", message.backgroundType);
                    messageMap.putString("message_bg", message.background);

                    // recipients is stored as a string list under "conversation_recipients". The
                    // color key is "conversations_color", and the receiver must use that exact
                    // spelling.
                    putDataMapReq.getDataMap().putStringArrayList("conversation_recipients", recipients);
                    putDataMapReq.getDataMap().putDataMap("message", messageMap);
                    putDataMapReq.getDataMap().putString("conversation_id", conversationId);
                    putDataMapReq.getDataMap().putInt("conversations_color", conversationColor);
                    final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();


                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {


                                    if (callback != null)
                                    {
                                        // Reports put success combined with the current connection
                                        // state, before the item is deleted.
                                        callback.blockCompleted(dataItemResult.getStatus().isSuccess() && mGoogleApiClient.isConnected(), null);
                                    }


                                    if (dataItemResult.getStatus().isSuccess())
                                    {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DataApi.DeleteDataItemsResult deleteItemsResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataReq.getUri()).await();
                                                Utils.debug(CommunicationManager.TAG, "DataItem Deleted: "+deleteItemsResult.getStatus().isSuccess());

                                            }
                                        }).start();

                                    }

                                }
                            });
                }
                else
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(false, null);
                    }
                }
            }
        });


    }


    /**
     * Asks the paired device to cancel the notification with notificationId, after confirming a
     * node is connected.
     */
    public void cancelNotification(final GoogleApiClient mGoogleApiClient, final int notificationId, final CompletationBlockInterface callback)
    {
        if (mGoogleApiClient == null)
        {
            //cannot do anything
            return;
        }


        this.checkDeviceNode(mGoogleApiClient, new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object result)
            {
                if (success)
                {

                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/wear/w_req_cancel_notification");
                    // The id is the only payload; the receiver reads it under "notification_id".
                    putDataMapReq.getDataMap().putInt("notification_id", notificationId);
                    final PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(final DataApi.DataItemResult dataItemResult)
                                {
                                    // Unlike the other requests, the caller's callback is only
                                    // invoked inside this branch, after the delete has finished.
                                    if (dataItemResult.getStatus().isSuccess())
                                    {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DataApi.DeleteDataItemsResult deleteItemsResult = Wearable.DataApi.deleteDataItems(mGoogleApiClient, putDataReq.getUri()).await();
                                                Utils.debug(CommunicationManager.TAG, "DataItem Deleted: "+deleteItemsResult.getStatus().isSuccess());

                                                //run on main thread
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (callback != null)
                                                        {
                                                            // Runs on the main looper via the Handler above.
                                                            // dataItemResult is the put's result captured from
                                                            // the enclosing callback, so the delete's own status
                                                            // does not affect what the caller sees.
                                                            callback.blockCompleted(dataItemResult.getStatus().isSuccess() && mGoogleApiClient.isConnected(), null);
                                                        }
                                                    }
                                                });




                                            }
                                        }).start();


                                    }

                                }
                            });
                }
                else
                {
                    if (callback != null)
                    {
                        callback.blockCompleted(false, null);
                    }
                }
            }
        });



    }


}
