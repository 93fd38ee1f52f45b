/*
 * Watch screen that lists conversations received from the paired device and opens PaintActivity
 * for the one tapped. In onCreate it builds a client through CommunicationManager whose connected
 * and failed callbacks both request the list, differing only in the no-device label. The list view
 * and adapter exist only after the WatchViewStub inflates. onStart registers for local
 * notifications and connects; onStop disconnects and unregisters. A list update refills four
 * parallel lists that the adapter and click handler read by the same position.
 */
package com.lantadex.drawingwear.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.custom.ParentActivity;
import com.lantadex.drawingwear.custom.TextView;
import com.lantadex.drawingwear.manager.CommunicationManager;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.paint.PaintActivity;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ConversationsActivity extends ParentActivity implements NotificationInterface, WearableListView.ClickListener {

    private static final String TAG = ConversationsActivity.class.getCanonicalName();
    private WearableListView   listView;
    private ConversationAdapter mAdapter;

    /**
     * The same array is passed to register and unregister, so both calls cover the same types.
     */
    private final Globals.Notification []  notifications = {
            Globals.Notification.NotificationConversationManagerDidUpdateConversationsList
    };

    /**
     * Parallel lists: index i in each describes one conversation. They are refilled together in
     * notificationReceived.
     */
    private ArrayList<String>  conversationsId         = new ArrayList<>();
    private ArrayList<Integer> conversationsColor      = new ArrayList<>();
    private ArrayList<String>  conversationsMsisdns    = new ArrayList<>();
    private ArrayList<String>  conversationsName       = new ArrayList<>();

    /**
     * Created in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient mGoogleApiClient           = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addContentView(R.layout.conversations_layout);

        // Both callbacks request the list. On failure the no-device label is shown before the
        // request goes out.
        mGoogleApiClient = CommunicationManager.instance().createWearableApi(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                showNoDeviceConnectionLabel(false);
                sendConversationsRequestUpdate();
            }
            @Override
            public void onConnectionSuspended(int i) {

            }

        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                showNoDeviceConnectionLabel(true);
                sendConversationsRequestUpdate();
            }
        });

        // WatchViewStub inflates its layout after onCreate, so listView and mAdapter stay null
        // until this callback runs.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.conversations_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                listView = (WearableListView) stub.findViewById(R.id.conversation_list);
                listView.setAdapter(mAdapter = new ConversationAdapter());
                listView.setClickListener(ConversationsActivity.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes before connect, so an update triggered by onConnected reaches this
        // activity.
        LocalNotificationManager.instance().registerMeToLocalNotifications(this, this.notifications);
        CommunicationManager.instance().connect(mGoogleApiClient);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown reverses onStart: disconnect first, then stop receiving notifications.
        CommunicationManager.instance().disconnect(mGoogleApiClient);
        LocalNotificationManager.instance().unregisterMeToLocalNotifications(this, this.notifications);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        ItemViewHolder itemViewHolder = (ItemViewHolder)viewHolder;
        // The position comes from the tag set in onBindViewHolder and indexes the four parallel
        // lists.
        int position     = (Integer)itemViewHolder.background.getTag();
        String convId                 = conversationsId.get(position);

        Bundle b = new Bundle();
        // The tapped cell's top offset is passed on along with the conversation fields.
        b.putInt("conversation_cellTop", itemViewHolder.background.getTop());
        b.putString("conversation_id", convId);
        b.putString("conversations_name", conversationsName.get(position));
        b.putString("conversations_msisdn", conversationsMsisdns.get(position));
        b.putInt("conversations_color", conversationsColor.get(position));
        b.putBoolean("fromConversations", true);
        Intent intent = new Intent(this, PaintActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        // Zero animation resources turn off the activity transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    @Override
    public void notificationReceived(Globals.Notification notificationType, HashMap<String,Object> userInfo) {
        switch (notificationType) {
            case NotificationPeerConnected :
                showNoDeviceConnectionLabel(false);
                showProgress(false);
                listView.setVisibility(View.VISIBLE);
                sendConversationsRequestUpdate();
                break;

            case NotificationPeerDisconnected :
                showNoDeviceConnectionLabel(true);
                showProgress(true);
                listView.setVisibility(View.VISIBLE);
                break;

            case NotificationConversationManagerDidUpdateConversationsList:
                showNoDeviceConnectionLabel(false);
                showProgress(false);
                // The payload is the result map built by
                // WatchDataLayerListenerService.getConversationList. The casts rely on those value
                // types.
                HashMap<String, Object> dataMap                  = (HashMap<String, Object> )userInfo.get(LocalNotificationManager.DataKey);
                // Each list is cleared before addAll, so an update replaces the data instead of
                // appending to it.
                conversationsId.clear();
                conversationsId.addAll((Collection<? extends String>) dataMap.get("conversation_id"));

                conversationsMsisdns.clear();
                conversationsMsisdns.addAll((Collection<? extends String>) dataMap.get("conversations_msisdn"));

                conversationsName.clear();
                conversationsName.addAll((Collection<? extends String>) dataMap.get("conversations_name"));

                conversationsColor.clear();
                conversationsColor.addAll((Collection<? extends Integer>) dataMap.get("conversations_color"));

                // With zero conversations the list is hidden; for example, an empty id array gives
                // GONE.
                listView.setVisibility(conversationsId.size() == 0 ? View.GONE: View.VISIBLE );

                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    private void sendConversationsRequestUpdate() {
        CommunicationManager.instance().getConversationsList(mGoogleApiClient);
    }

    /**
     * Only hides the progress view; passing true leaves it as it is.
     */
    private void showProgress(boolean show) {
        if(!show)
        {
            findViewById(R.id.conversations_progess).setVisibility(View.GONE);
        }
    }

    // Adapter
    private class ConversationAdapter extends WearableListView.Adapter {
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the item's root layout params are not applied from
            // the list.
            return new ItemViewHolder(getLayoutInflater().inflate(R.layout.conversation_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder,  int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The stored color int is used directly as the cell background.
            itemHolder.background.setBackgroundColor(conversationsColor.get(position));
            // The position is stored in the tag for onClick to read back.
            itemHolder.background.setTag(position);
            // A conversation with an empty name shows its msisdn instead.
            if(!conversationsName.get(position).equals("")){
                itemHolder.senderText.setText(conversationsName.get(position));
            }else {
                itemHolder.senderText.setText(conversationsMsisdns.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the id list, so the other lists must be at least as long.
            return conversationsId.size();
        }
    }

    /**
     * Holds the name text and the colored cell of one row. The cell also carries the position tag.
     */
    public class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView senderText ;
        private RelativeLayout background;
        ItemViewHolder(View itemView) {
            super(itemView);
            senderText   = (TextView) itemView.findViewById(R.id.conversation_item_name);
            background   = (RelativeLayout)itemView.findViewById(R.id.conversation_item_cell);
        }
    }
}
