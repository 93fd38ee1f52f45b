/*
 * Supplies the conversation list with a spacer row and one row per conversation, reading every
 * value from the ConversationManager and ContactManager singletons at bind time. The row count is
 * cached, while getItem and getView check the manager's live count. So after the manager's list
 * changes, notifyDataSetChanged must be called on the main thread before new conversations appear.
 */
package com.lantadex.drawing.conversation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.custom.TextView;

/**
 * Rows of the conversations list, newest first as ConversationManager keeps them. Row 0 is a header
 * as high as the action bar, which the list scrolls under; row i + 1 shows conversation i. A row
 * and its conversation_item_cell carry the conversation id as tag.
 */
public class ConversationAdapter extends BaseAdapter {

    final ConversationsActivity activity;

    // ConversationManager fills its list on worker threads; the list sees the new count only when
    // it is told, on the main thread.
    private int count;

    public ConversationAdapter(ConversationsActivity activity) {
        this.activity = activity;
        // Read here and otherwise only in notifyDataSetChanged, so getCount stays fixed between
        // notifications.
        count = ConversationManager.getInstance().getConversationCount();
    }

    @Override
    public void notifyDataSetChanged() {
        count = ConversationManager.getInstance().getConversationCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the header: with three conversations the list has four rows, 0 to 3.
        return count + 1;
    }

    @Override
    public Object getItem(int position) {
        // Both the header and a row past the manager's live count give null, matching the
        // stale-row case in getView.
        return position == 0 || position > ConversationManager.getInstance().getConversationCount() ? null : ConversationManager.getInstance().getConversationIdAt(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row slot, not a conversation.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep the plain header view from being handed back as convertView for a
        // conversation row, and the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header takes no clicks
        return position != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (convertView == null) {
                convertView = new View(activity);
                // The height is set only when the view is created; a reused header keeps the
                // actionBarHeight read then.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, activity.actionBarHeight));
            }
            return convertView;
        }

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.conversation_list_item, parent, false);
        }

        // A reload empties and refills the live list on a worker thread, so it can be shorter than
        // the count: such a row carries no conversation until the next notifyDataSetChanged.
        if (position > ConversationManager.getInstance().getConversationCount()) {
            convertView.setTag(null);
            convertView.findViewById(R.id.conversation_item_cell).setTag(null);
            return convertView;
        }

        String conversationId = ConversationManager.getInstance().getConversationIdAt(position - 1);
        convertView.setTag(conversationId);

        View cell = convertView.findViewById(R.id.conversation_item_cell);
        cell.setTag(conversationId);
        cell.setBackgroundColor(ConversationManager.getInstance().getColor(conversationId));

        String[] contacts = ConversationManager.getInstance().getContacts(conversationId);
        TextView name = (TextView) convertView.findViewById(R.id.conversation_item_name);
        // Only the first contact of the conversation is named; no contacts gives an empty name.
        name.setText(contacts != null && contacts.length > 0 ? ContactManager.getInstance().getDisplayName(contacts[0]) : "");

        int unread = ConversationManager.getInstance().getUnreadCount(conversationId);
        TextView count = (TextView) convertView.findViewById(R.id.conversation_item_count);
        count.setText(String.valueOf(unread));
        // INVISIBLE rather than GONE keeps the count's space in the layout when there is nothing
        // unread.
        count.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
