/*
 * Holds the enum of event identifiers that NotificationInterface receivers are handed along with a
 * string-keyed user-info map.
 */
package com.lantadex.drawingwear.utils;

public class Globals {

    public enum Notification {
        NotificationConversationManagerDidUpdateConversationsList,
        NotificationConversationManagerDidRequestUpdateConversationsList,
        NotificationPeerConnected,
        NotificationPeerDisconnected,
        NotificationStrokePreferenceChanged,
        NotificaitonPaintNewMessageDidClosed,
        NotificationPlayDidUpdateMessageCount,
    }
}
