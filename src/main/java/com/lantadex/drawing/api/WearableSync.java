/*
 * Links the app to a paired wearable through Google Play services. It builds a client with the
 * Wearable API and reports success only once at least one connected node exists. It pushes a
 * snapshot of the conversation list and the user's paint settings as a data item. Callers build a
 * client with connect, start it with connectClient, send with sendConversationsList and stop with
 * disconnectClient. The shared instance holds no state of its own, so each client is owned by
 * whoever called connect.
 */
package com.lantadex.drawing.api;

import android.os.Bundle;

import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.utils.CiaoApplication;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;

public class WearableSync {

    private static final String TAG = WearableSync.class.getCanonicalName();
    private static WearableSync instance = null;

    public static WearableSync getInstance() {
        if (instance == null) {
            instance = new WearableSync();
        }
        return instance;
    }

    /**
     * Builds the client but does not connect it, so connectClient must be called before any
     * callback fires. addApiIfAvailable lets the build succeed even on devices without the
     * Wearable API.
     */
    public GoogleApiClient connect(final GoogleApiClient.ConnectionCallbacks callback, final GoogleApiClient.OnConnectionFailedListener failedCallback) {
        final GoogleApiClient client = new GoogleApiClient.Builder(CiaoApplication.getAppContext())
                .addApiIfAvailable(Wearable.API, new Scope[0])
                .build();
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(final Bundle bundle) {
                // getConnectedNodes(...).await() blocks, so it runs on a new thread instead of the
                // thread delivering onConnected. As a result, the caller's callbacks are invoked
                // on that new thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final NodeApi.GetConnectedNodesResult result =
                                Wearable.NodeApi.getConnectedNodes(client).await();
                        // A connected client with no reachable node is reported as a failure, with
                        // the client's connection result for Wearable.API. Callers therefore see
                        // onConnected only when a node is present.
                        if (result.getNodes().size() > 0) {
                            if (callback != null) {
                                callback.onConnected(bundle);
                            }
                        } else {
                            if (failedCallback != null) {
                                failedCallback.onConnectionFailed(client.getConnectionResult(Wearable.API));
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onConnectionSuspended(int i) {
                // Suspension is passed straight through to the caller's callback.
                if (callback != null) {
                    callback.onConnectionSuspended(i);
                }
            }
        });
        // Plain connection failures go directly to failedCallback, while the no-node case above is
        // reported from the background thread.
        client.registerConnectionFailedListener(failedCallback);
        return client;
    }

    public void connectClient(GoogleApiClient client) {
        // Skips clients that are already connected or connecting, so repeated calls do not restart
        // a connection attempt.
        if ((client != null) && (!client.isConnected()) && (!client.isConnecting())) {
            client.connect();
        }
    }

    public void disconnectClient(GoogleApiClient client) {
        if ((client != null) && (client.isConnected() || client.isConnecting())) {
            client.disconnect();
        }
    }

    public void sendConversationsList(final GoogleApiClient client) {
        // Builds and sends only when the client is not in the middle of connecting.
        if ((client != null) && (!client.isConnecting())) {
            // Every send writes to this one path, so each put replaces the content of the earlier
            // item.
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/device/h_req_conversations_list");
            String[] convsId;
            Integer[] convsColor;
            String[] convsMsisdn;
            String[] convsName;
            // Four parallel arrays share one index per conversation: id, colour, the first
            // contact's msisdn and that contact's display name.
            int convsCount = ConversationManager.getInstance().getConversationCount();
            convsId = new String[convsCount];
            convsColor = new Integer[convsCount];
            convsMsisdn = new String[convsCount];
            convsName = new String[convsCount];
            for (int i = 0; i < convsCount; i++) {
                convsId[i] = ConversationManager.getInstance().getConversationIdAt(i);
                convsColor[i] = ConversationManager.getInstance().getColor(convsId[i]);
                String[] contacts = ConversationManager.getInstance().getContacts(convsId[i]);
                // A conversation with no contacts gets an empty msisdn.
                String msisdn = "";
                if ((contacts != null) && (contacts.length > 0)) {
                    msisdn = contacts[0];
                }
                convsMsisdn[i] = msisdn;
                String name = ContactManager.getInstance().getDisplayName(msisdn);
                convsName[i] = name;
            }
            // A fresh timestamp makes each request's content differ from the last, so the data
            // layer treats every send as a change even when the conversations are unchanged.
            putDataMapReq.getDataMap().putLong("notification_when", System.currentTimeMillis());
            putDataMapReq.getDataMap().putStringArray("conversation_id", convsId);
            putDataMapReq.getDataMap().putInt("conversations_count", convsCount);
            putDataMapReq.getDataMap().putStringArray("conversations_msisdn", convsMsisdn);
            putDataMapReq.getDataMap().putStringArray("conversations_name", convsName);
            // DataMap stores integer lists rather than Integer arrays, hence the conversion.
            putDataMapReq.getDataMap().putIntegerArrayList("conversations_color", new ArrayList<Integer>(Arrays.asList(convsColor)));

            // Paint colour and stroke scale come from the options of the user whose id UserManager
            // currently holds.
            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
            putDataMapReq.getDataMap().putInt("paint_color", user.getUser_Options().getPaintColor().intValue());
            putDataMapReq.getDataMap().putFloat("paint_stroke_scale", user.getUser_Options().getPaintStrokeScale().floatValue());

            final PutDataRequest request = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(client, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    // Nothing is deleted when the put fails.
                    if (dataItemResult.getStatus().isSuccess()) {
                        // once stored, the data item is removed again
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // await blocks until the deletion finishes, which is why it runs
                                // on its own thread instead of in the result callback.
                                Wearable.DataApi.deleteDataItems(client, request.getUri()).await();
                            }
                        }).start();
                    }
                }
            });
        }
    }

}
