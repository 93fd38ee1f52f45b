/*
 * String constants used across this codebase: data-map and intent keys for conversations and
 * messages, Wearable message paths, a dismiss action, and keys for notification fields and paint
 * settings. Values are plain strings, so both sender and receiver must use the same constant for a
 * lookup to match.
 */
package com.lantadex.shared.common;

public final class Constants {
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String MESSAGE_KEY = "message";
    public static final String MESSAGE_JSON = "message_json";
    public static final String MESSAGE_BACKGROUND_BITMAP = "message_bg_bitmap";
    public static final String CONVERSATION_RECIPIENTS = "conversation_recipients";
    /**
     * Paths fall into two groups by prefix. Those starting with /wear/ have names beginning with
     * W_, and those starting with /device/ have names beginning with H_. A path string must match
     * exactly on both ends of a message exchange.
     */
    public static final String W_NEXT_MESSAGE_PATH =  "/wear/w_req_next_message";
    public static final String ACTION_DISMISS = "com.lantadex.shared.DISMISS";
    public static final String H_SYNC_MESSAGE_PATH =  "/device/h_req_sync_message";
    public static final String H_CONVERSATION_LIST_UPDATE_PATH =  "/device/h_req_conversations_list";
    public static final String W_SEND_MESSAGE_PATH =  "/wear/w_req_send_message";
    public static final String W_CONSUME_MESSAGE_PATH =  "/wear/w_req_consume_message";
    public static final String W_CANCEL_NOTIFICATION_PATH =  "/wear/w_req_cancel_notification";
    public static final String W_CONVERSATION_LIST_PATH =  "/wear/w_req_conversations_list";
    public static final String H_NOTIFICATION_MESSAGE_PATH =  "/device/h_req_notification_message";


    /**
     * Keys for conversation summary fields: count, colour, name and msisdn.
     */
    public static final String CONVERSATION_COUNT = "conversations_count";
    public static final String CONVERSATION_COLOR = "conversations_color";
    public static final String CONVERSATION_NAME = "conversations_name";
    public static final String CONVERSATION_MSISDN = "conversations_msisdn";

    public static final String MESSAGE_COUNT = "message_count";
    public static final String MESSAGE_SENDER = "message_sender";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_SEND_AT = "message_sendAt";
    public static final String MESSAGE_BACKGROUND = "message_bg";
    public static final String MESSAGE_BACKGROUND_TYPE = "message_bg_type";


    public static final String NOTIFICATION_TYPE_KEY = "notification_type_key";
    public static final String NOTIFICATION_TYPE_USER_INFO = "new_user_info";
    public static final String NOTIFICATION_TYPE_MESSAGE_INFO = "new_message_info";

    /**
     * Keys for the title, text, timestamp, large icon and id of a notification.
     */
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_TEXT = "notification_text";
    public static final String NOTIFICATION_WHEN = "notification_when";
    public static final String NOTIFICATION_LARGE_ICON = "notification_large_icon";
    public static final String NOTIFICATION_ID = "notification_id";


    /**
     * Keys for the paint colour, the rubber colour and the stroke scale.
     */
    public static final String PAINT_COLOR = "paint_color";
    public static final String PAINT_COLOR_RUBBER = "paint_color_rubber";
    public static final String PAINT_STROKE_SCALE = "paint_stroke_scale";
}
