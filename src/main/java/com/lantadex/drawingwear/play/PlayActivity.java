/*
 * Relays between the play screen and the painter. onCreate stores the intent's background bytes in
 * a static field and adds PlayFragment with all of the intent's extras. The listener methods build
 * a Bundle of conversation extras, add the message fields for a reply, and start PaintActivity
 * with no transition.
 */
package com.lantadex.drawingwear.play;

import android.content.Intent;
import android.os.Bundle;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.custom.ParentActivity;
import com.lantadex.drawingwear.paint.PaintActivity;
import com.lantadex.shared.common.Message;

/**
 * Opened by the Play action of a message notification. It hosts PlayFragment with the intent's
 * extras as arguments, and opens the painter for Reply and New. It closes when a new drawing
 * started from here is closed (NotificaitonPaintNewMessageDidClosed, handled by ParentActivity).
 */
public class PlayActivity extends ParentActivity implements PlayFragment.PlayListener {

    /**
     * The message background as JPEG bytes. PlayFragment and PaintFragment read it when they attach.
     */
    public static byte[] messageBytes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the fragment is added, so it is in place when the fragment attaches; it is
        // null when the intent has no such extra.
        messageBytes = getIntent().getByteArrayExtra("message_bg_bitmap");

        PlayFragment playFragment = new PlayFragment();
        playFragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().beginTransaction().add(R.id.frame_root, playFragment).commit();
    }

    @Override
    public void onReplyClick(Message message, byte[] messageBackgroundImages) {
        // The static field is replaced with the fragment's bytes, so the painter reads this
        // reply's background and not whatever onCreate stored.
        messageBytes = messageBackgroundImages;
        Bundle b = conversationExtras();
        // The whole message goes in as JSON, and its fields also go in one by one under separate
        // keys.
        b.putString("message_json", message.toJSONstring());
        b.putString("message_sender", message.sender);
        b.putLong("message_sendAt", message.sentAt);
        b.putLong("message_id", message.identifier);
        b.putString("message_bg_type", message.backgroundType);
        b.putString("message_bg", message.background);
        startPaint(b);
    }

    @Override
    public void onReplayClick() {
    }

    @Override
    public void onNewClick() {
        startPaint(conversationExtras());
    }

    private Bundle conversationExtras() {
        Bundle b = new Bundle();
        b.putString("conversation_id", getIntent().getStringExtra("conversation_id"));
        b.putString("conversations_name", getIntent().getStringExtra("conversations_name"));
        b.putString("conversations_msisdn", getIntent().getStringExtra("conversations_msisdn"));
        // Defaults to 0 when the intent carries no colour.
        b.putInt("conversations_color", getIntent().getIntExtra("conversations_color", 0));
        return b;
    }

    private void startPaint(Bundle extras) {
        Intent intent = new Intent(this, PaintActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        // Zero resources: the painter appears without a transition animation.
        overridePendingTransition(0, 0);
    }
}
