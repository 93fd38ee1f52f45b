/*
 * Names of notification kinds covering user changes, pushes, PIN arrival, contacts and address
 * book updates, and conversation message results; each constant is a bare identity with no fields
 * or values attached.
 */
package com.lantadex.drawing.utils;

/**
 * enumeration of notification types
 */
public enum NotificationName {

    NotificationUserManagerUserChanged, NotificationUserIsJustLoggedOut, NotificationNewUserPushArrived,
    NotificationInfoPushDidArrived, NotificationPINReceived, NotificationContactsManagerDidCompleteGetFriends,
    NotificationContactsManagerAlreadyRequestedGetFriends, NotificationContactsManagerDidFailGetFriends,
    NotificationContactsManagerDidChangeAddressBook, NotificationContentObserverDidChangeAddressBook,
    NotificationConversationManagerDidGetMessages, NotificationConversationManagerFailGetMessages,
    NotificationConversationManagerDidClearLastMessage, NotificationConversationManagerDidSendMessages,
    NotificationConversationManagerFailSendMessages
}
