/*
 * Keeps the current user's conversations in memory and in the local database, merges server data
 * into them, and stores, serves, sends and deletes sketch messages. It is reached through one
 * shared instance, and conversation lookups go through conversationsById first and fall back to a
 * ConversationDao query. Network results arrive through ApiRequestQueue callbacks. Those callbacks
 * update the shared list, the map and the database, then report back through Callback (often
 * posted to the main looper) and NotificationCenter notifications. A per-color usage count spreads
 * palette colors across conversations; it is rebuilt by loadConversations, raised when new
 * conversations take a color and lowered on delete or release.
 */
package com.lantadex.drawing.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import com.lantadex.drawing.R;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.ConversationDao;
import com.lantadex.drawing.dao.UnreadMessage;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.ConversationMapper;
import com.lantadex.drawing.net.GetMessagesResponseMapper;
import com.lantadex.drawing.net.GetUnreadMessagesResponseMapper;
import com.lantadex.drawing.net.MessageMapper;
import com.lantadex.drawing.net.SendMessageResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.notification.GCMIntentService;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.drawing.utils.ApiResultCallback;
import com.lantadex.shared.common.Sketch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConversationManager is a singleton class that downloads and
 * takes care of storing the conversations.
 */
public class ConversationManager {
    private static final String TAG = ConversationManager.class.getCanonicalName();
    /**
     * Palette read once from application resources when the class is first loaded, so the
     * application context must already be set by then; the color index stored on each conversation
     * points into this array.
     */
    private static int[] colors = CiaoApplication.getAppContext().getResources().getIntArray(R.array.ciao_colors);
    /**
     * Dark shades paired with the palette by position: getDarkColor returns the entry at the same
     * index as the matching palette color.
     */
    private static int[] darkColors = CiaoApplication.getAppContext().getResources().getIntArray(R.array.ciao_dark_colors);

    /**
     * Shared instance, created lazily by getInstance and dropped by reset.
     */
    private static ConversationManager instance = null;

    /**
     * Number of conversations currently using each palette index, sized to the palette.
     * nextColorIndex picks the least-used slot from these counts.
     */
    private int[] colorCounts = new int[colors.length];
    /**
     * Working list of the user's conversations, kept sorted newest-first by sortConversations
     * after each change to update times; index-based accessors such as getConversationIdAt read
     * from it.
     */
    ArrayList<Conversation> conversations = new ArrayList<>();
    /**
     * Lookup by conversation ID. Lookup helpers also add conversations found only in the database
     * here, so it can hold entries that are not in the conversations list.
     */
    HashMap<String, Conversation> conversationsById = new HashMap<>();
    /**
     * Set once loadConversations has filled the list from the user record; reset starts a new
     * instance where it is false again.
     */
    public boolean loaded = false;

    /**
     * Lazily creates the instance on first use; later calls return the same object until reset
     * clears it.
     */
    public static ConversationManager getInstance() {
        if(instance == null) {
            instance = new ConversationManager();
        }

        return instance;
    }

    /**
     * Empties the list and map of the old instance before dropping it, so anything still holding
     * that object sees no conversations. The next getInstance builds a fresh instance with zeroed
     * color counts.
     */
    public static synchronized void reset() {
        if(instance != null) {
            instance.conversationsById.clear();
            instance.conversations.clear();
        }

        instance = null;
    }

    /*********************************************************************************************
     * PUBLIC INTERFACE  *************************************************************************
     *********************************************************************************************/
    /**
     * Load conversations
     * @param refresh whether to refresh the conversation from the server
     * @param callback callback function
     */
    public void loadConversations(boolean refresh, final Callback callback) {
        // Conversations come from the current user's record; without a resolved user nothing is
        // loaded and the callback gets failure.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());

        if(user == null) {
            if (callback != null) {
                callback.onComplete(false, null);
            }
        }
        else {
            // Color counts are rebuilt from scratch on every load so repeated calls do not
            // double-count the same conversations.
            for (int i = 0; i < colorCounts.length; i++) colorCounts[i] = 0;

            // The list is replaced by the user's stored conversations and sorted newest-first
            // before the ID map is rebuilt from it.
            conversations.clear();
            conversations.addAll(user.getUser_Conversation());
            sortConversations(conversations);

            // rebuild direct lookup
            conversationsById.clear();
            for (Conversation conversation: conversations) {
                conversationsById.put(conversation.getConversationID(), conversation);
                int colorIndex = conversation.getColorIndex().intValue();
                // A stored color index of -1 means none was assigned; it is set to 0 and written
                // back so later loads see a real index.
                if(colorIndex == -1) {
                    colorIndex = 0;
                    conversation.setColorIndex(colorIndex);
                    conversation.update();
                }
                // Each loaded conversation adds one use of its color, so nextColorIndex later
                // prefers colors that are used less.
                incrementColorCount(colorIndex);
            }

            loaded = true;

            // The callback runs synchronously with the local list, before any server refresh
            // starts; a later sync announces its changes through NotificationCenter instead.
            if(callback != null) {
                callback.onComplete(true, conversations);
            }

            // refresh the remote list only after returning
            if(refresh) {
                syncMessages();
            }
        }
    }

    /**
     * Download all unread messages and add them to the local list
     */
    public void syncMessages() {
        // Fetches per-conversation unread counts and contacts from the server and merges them into
        // local conversations, creating any the device does not have yet.
        ApiRequestQueue.getInstance().getMessages(new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, AppError error) {
                HashMap<String, Object> dict = new HashMap<>();

                // On a transport error only the failure notification is posted; the did-get
                // notification is not sent in this case.
                if (error != null) {
                    dict.put(NotificationCenter.errorKey, error);
                    NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerFailGetMessages, dict);
                } else if (response.getClass().equals(GetMessagesResponseMapper.class)) {
                    GetMessagesResponseMapper resp = (GetMessagesResponseMapper)response;

                    if(resp.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                        // reset count on each conversation before syncing
                        for (Conversation conversation: conversations) {
                            conversation.setUnreadMessageCount(0);
                            conversation.update();
                        }

                        // Unread counts were zeroed just above, so conversations absent from this
                        // server list end with a count of 0.
                        ArrayList<ConversationMapper> cl = resp.getConversations();
                        for (ConversationMapper conversationMapper: cl) {
                            // Known conversations are updated in place and persisted; the list is
                            // re-sorted after each one because its last-update time may have
                            // changed.
                            Conversation conversation = conversationsById.get(conversationMapper.getConversationId());
                            if(conversation != null) {
                                conversation.setUnreadMessageCount(conversationMapper.getCount());
                                conversation.setLastUpdateTime(conversationMapper.getLastUpdate());
                                conversation.setContactsCSV(joinContacts(conversationMapper.getContacts()));
                                conversation.update();

                                sortConversations(conversations);
                            }
                            else {
                                // Unknown conversations are created for the current user, given
                                // the least-used color, inserted into the database, and then added
                                // to the user's relation, the working list and the ID map.
                                User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
                                conversation = new Conversation();
                                conversation.setUserFK(user.getId());
                                conversation.setLastUpdateTime(conversationMapper.getLastUpdate());
                                conversation.setUnreadMessageCount(conversationMapper.getCount());
                                conversation.setConversationID(conversationMapper.getConversationId());
                                conversation.setColorIndex(nextColorIndex());
                                conversation.setContactsCSV(joinContacts(conversationMapper.getContacts()));

                                DatabaseManager.getInstance().getSession().insert(conversation);
                                user.getUser_Conversation().add(conversation);
                                // The contains check keeps the list free of a duplicate if the
                                // user relation and the working list are the same object.
                                if(!conversations.contains(conversation)) {
                                    conversations.add(conversation);
                                 }

                                sortConversations(conversations);
                                conversationsById.put(conversation.getConversationID(), conversation);
                            }
                        }
                    }
                    else {
                        // A non-OK status is turned into an AppError from the response code and
                        // status, then sent as a failure notification.
                        int code = resp.getCode();
                        AppError error1 = new AppError(code, ErrorCode.fromCode(code, resp.getStatusCode()));
                        dict.put(NotificationCenter.errorKey, error1);
                        NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerFailGetMessages, dict);
                    }

                    // Posted after both the OK and the non-OK status paths, so listeners that
                    // refresh on it also run after a status failure.
                    NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerDidGetMessages, null);
                }
            }
        });
    }

    /**
     * Refresh a conversation by downloading unread messages for that conversation
     * @param conversationID the conversation ID
     * @param callback a callback. It returns the new sketch object.
     */
    public void refreshConversation(final String conversationID, final Callback callback) {
        // Downloads the unread messages of one conversation, stores them locally as UnreadMessage
        // rows, and returns the first stored message as a Sketch. Every callback outcome is posted
        // to the main looper.
        ApiRequestQueue.getInstance().getUnreadMessages(conversationID, new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, final AppError error) {
                // The error is final so the posted Runnable can capture it; the callback gets
                // false with the AppError.
                if(error != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(callback != null) {
                                callback.onComplete(false, error);
                            }
                        }
                    });
                }
                else if(response.getClass().equals(GetUnreadMessagesResponseMapper.class)) {
                    // As in syncMessages, only an exact GetUnreadMessagesResponseMapper is
                    // processed; any other response class never invokes the callback.
                    GetUnreadMessagesResponseMapper resp = (GetUnreadMessagesResponseMapper)response;
                    if(resp.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                        // Looks in the ID map first, then the database, and caches a database hit
                        // in the map for later lookups.
                        Conversation conversation = conversationsById.get(conversationID);
                        if(conversation == null) {
                            ConversationDao conversationDao = DatabaseManager.getInstance().getSession().getConversationDao();
                            List<Conversation> res = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(
                                    conversationID)).list();
                            if(res.size() > 0) {
                                conversation = res.get(0);
                                conversationsById.put(conversationID, conversation);
                            }
                        }

                        // If the conversation is in neither place it is created with the next free
                        // color and inserted, then added to the list and the map.
                        if(conversation == null) {
                            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
                            conversation = new Conversation();
                            conversation.setColorIndex(nextColorIndex());
                            conversation.setConversationID(conversationID);
                            conversation.setUserFK(user.getId());
                            DatabaseManager.getInstance().getSession().insert(conversation);
                            // Resetting the user's conversation relation makes the next read
                            // reload it from the database, so the new row is included.
                            user.resetUser_Conversation();

                            conversations.add(conversation);
                            conversationsById.put(conversationID, conversation);
                        }

                        // Tracks the newest sentAt among the downloaded messages; it becomes the
                        // conversation's last update time only if at least one message had a
                        // positive timestamp.
                        long lastest = 0;
                        ArrayList<MessageMapper> messages = resp.getMessages();
                        for(MessageMapper mapper: messages) {
                            UnreadMessage message = new UnreadMessage();
                            message.setJsonContent(mapper.getContent());
                            message.setSender(mapper.getSender());
                            message.setTimestamp(mapper.getSentAt());

                            if(mapper.getSentAt() > lastest) {
                                lastest = mapper.getSentAt();
                            }

                            // The conversation must already be inserted so getId returns its
                            // database key. The reset after each insert makes the next read of the
                            // relation pick up the new row.
                            message.setConversationFK(conversation.getId());
                            DatabaseManager.getInstance().getSession().insert(message);
                            conversation.resetConversation_UnreadMessage();
                        }

                        // Contacts from the response replace the stored CSV. The server unread
                        // count is cleared because those messages are now stored locally, and
                        // getUnreadCount adds local rows to this count.
                        conversation.setContactsCSV(joinContacts(resp.getContacts()));
                        if(lastest > 0) {
                            conversation.setLastUpdateTime(lastest);
                        }

                        conversation.setUnreadMessageCount(0);
                        conversation.update();
                        sortConversations(conversations);

                        // With no stored messages the result is success with a null sketch;
                        // otherwise the first element of the relation is used without sorting by
                        // timestamp.
                        if(conversation.getConversation_UnreadMessage().size() == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null) {
                                        callback.onComplete(true, null);
                                    }
                                }
                            });
                        }
                        else {
                            // Captured as final for the posted Runnable; its JSON content, row ID,
                            // sender and timestamp become the Sketch.
                            final UnreadMessage unreadMessage = conversation.getConversation_UnreadMessage().get(0);
                            try {
                                final JSONObject sketchJSON = new JSONObject(unreadMessage.getJsonContent());
                                final Sketch sketch = new Sketch(unreadMessage.getId(),
                                        unreadMessage.getSender(),
                                        unreadMessage.getTimestamp(),
                                        sketchJSON);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(callback != null) {
                                            callback.onComplete(true, sketch);
                                        }
                                    }
                                });
                            }
                            catch (JSONException ex) {
                                // Content that is not valid JSON gives failure with a null
                                // parameter rather than an AppError.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(callback != null) {
                                            callback.onComplete(false, null);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // A non-OK status becomes an AppError built from the response code and
                        // status, delivered on the main thread.
                        final int code = resp.getCode();
                        final AppError error1 = new AppError(code, ErrorCode.fromCode(code, resp.getStatusCode()));

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback != null) {
                                    callback.onComplete(false, error1);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Get the next unread message in a conversation.
     * The callback returns a sketch if the conversation has unread messages.
     * @param conversationID the conversation ID
     * @param callback a callback.
     */
    public void getNextUnreadMessage(String conversationID, final Callback callback) {
        // Returns the oldest unread message of a conversation as a Sketch. It uses locally stored
        // messages when there are any and downloads them through refreshConversation when there
        // are none.
        Conversation conversation = conversationsById.get(conversationID);
        if(conversation == null) {
            ConversationDao conversationDao = DatabaseManager.getInstance().getSession().getConversationDao();
            List<Conversation> res = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(
                    conversationID)).list();
            if(res.size() > 0) {
                conversation = res.get(0);
                conversationsById.put(conversationID, conversation);
            }
        }

        // An ID unknown to both the map and the database ends in the conversation-not-found error.
        if(conversation != null) {
            // there are some unread messages
            if(conversation.getConversation_UnreadMessage().size() > 0) {
                // sortMessages orders by ascending timestamp, so element 0 is the oldest stored
                // message. This path calls the callback directly on the calling thread.
                ArrayList<UnreadMessage> sortedMessage = sortMessages(conversation.getConversation_UnreadMessage());
                if(sortedMessage.size() > 0) {
                    try {
                        JSONObject sketchJSON = new JSONObject(sortedMessage.get(0).getJsonContent());
                        Sketch sketch = new Sketch(sortedMessage.get(0).getId(),
                                sortedMessage.get(0).getSender(),
                                sortedMessage.get(0).getTimestamp(),
                                sketchJSON);
                        if(callback != null) {
                            callback.onComplete(true, sketch);
                        }
                    } catch (JSONException ex) {
                        if(callback != null) {
                            // Unparsable JSON is reported with the fixed origin value and the
                            // unparsable-JSON error code from ErrorCode.
                            AppError error = new AppError();
                            error.origin = -13000;
                            error.errorCode = ErrorCode.ConversationManagerErrorCodeGetNextUnreadMsgUnparsableJsonString;
                            callback.onComplete(false, error);
                        }
                    }
                }
            }
            else {
                // The conversation is copied to a final local so the anonymous callback can read
                // its message relation after the refresh.
                final Conversation target = conversation;
                // refreshConversation delivers its result on the main looper, so this callback and
                // the calls it makes run there.
                refreshConversation(conversationID, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object param) {
                        // After a successful refresh, the relation is read again and the oldest
                        // message is parsed, as in the local path above.
                        if(success) {
                            if(target.getConversation_UnreadMessage().size() > 0) {
                                ArrayList<UnreadMessage> sortedMessage = sortMessages(target.getConversation_UnreadMessage());
                                if(sortedMessage.size() > 0) {
                                    try {
                                        JSONObject sketchJSON = new JSONObject(sortedMessage.get(0).getJsonContent());
                                        Sketch sketch = new Sketch(sortedMessage.get(0).getId(),
                                                sortedMessage.get(0).getSender(),
                                                sortedMessage.get(0).getTimestamp(),
                                                sketchJSON);
                                        if(callback != null) {
                                            callback.onComplete(true, sketch);
                                        }
                                    } catch (JSONException ex) {
                                        if(callback != null) {
                                            AppError error = new AppError();
                                            error.origin = -13000;
                                            error.errorCode = ErrorCode.ConversationManagerErrorCodeGetNextUnreadMsgUnparsableJsonString;
                                            callback.onComplete(false, error);
                                        }
                                    }
                                }
                            }
                            // No unread message left: success with no sketch
                            else if(callback != null) {
                                callback.onComplete(true, null);
                            }
                        }
                        else {
                            // On a failed refresh the parameter is the AppError passed by
                            // refreshConversation; it is posted on to the caller on the main
                            // looper.
                            final AppError error = (AppError)param;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null) {
                                        callback.onComplete(false, error);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        else {
            // Reached only when neither the ID map nor the database has this conversation ID.
            if(callback != null) {
                AppError error = new AppError();
                error.origin = -13000;
                error.errorCode = ErrorCode.ConversationManagerErrorCodeGetNextUnreadMsgConversationNotFound;
                callback.onComplete(false, error);
            }
        }
    }

    /**
     * Send a sketch message
     *
     * @param conversationID the conversation ID
     * @param contacts contacts
     * @param sketch the sketch object
     * @param projectedColor the projected color
     * @param callback a callback.
     */
    public void sendMessage(final String conversationID,
                            ArrayList<String> contacts,
                            final Sketch sketch,
                            final int projectedColor,
                            final Callback callback) {
        // Sends a sketch to a conversation, found by ID or by its exact participant set.
        // Conversations matching the fixed ID or the "+000000000" contact are handled only on the
        // device; everything else goes through the server and is then recorded locally.
        final User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
        // The caller's contacts list is changed in place: the user's own MSISDN is appended. The
        // list is then sorted so the joined CSV is in a fixed order, e.g. ["+3","+1"] plus own
        // "+2" gives "+1,+2,+3".
        contacts.add(user.getMsisdn()); // add current user's MSISDN as part of the contacts
        Collections.sort(contacts, new Comparator<String>() {
            @Override
            public int compare(String x, String y) {
                return compareStrings(x, y);
            }

            public int compareStrings(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });

        Conversation conv = null;
        // Matching by participants compares this CSV with each stored contactsCSV string. The two
        // only match if both were built from the same sorted set.
        final String contactsCSV = joinContacts(contacts);

        // if conversation ID is provided, use it to find the conversation,
        // else search through all conversations to find one with the same
        // list of participants
        if (conversationID.equals("")) {
            // With an empty ID, the first conversation whose stored CSV equals the sorted
            // participant CSV is reused, so sending to the same set again reaches the same
            // conversation.
            for (Conversation conversation: conversations) {
                if(conversation.getContactsCSV().equals(contactsCSV)) {
                    conv = conversation;
                    break;
                }
            }
        }
        else {
            conv = ConversationManager.getInstance().conversationsById.get(conversationID);
        }

        String existingConversationID = null;
        if (conv != null) {
            existingConversationID = conv.getConversationID();
            // Once an existing conversation is found, contacts is set to null. The server call
            // then gets the existing ID with null contacts, and the contains check below is
            // skipped.
            contacts = null;
        }

        // Taken when the target has the fixed conversation ID, or when a new conversation's
        // contacts include "+000000000"; in both cases no network request is made.
        if((existingConversationID != null && existingConversationID.equals("com.a-tono.ciaodrawing.mrciaoconversationid")) ||
                ((contacts != null) && contacts.contains("+000000000"))) {
            Conversation conversation = conv;
            // No existing conversation: one is created with the fixed ID and a CSV of "+000000000"
            // and the user's MSISDN. Its color index is the palette index of projectedColor, or 0
            // if that color is not in the palette.
            if(conv == null) {
                conversation = new Conversation();
                conversation.setUserFK(user.getId());
                conversation.setConversationID("com.a-tono.ciaodrawing.mrciaoconversationid");
                conversation.setContactsCSV("+000000000" + "," + user.getMsisdn());
                conversation.setUnreadMessageCount(0);
                conversation.setColorIndex(colorIndexOf(projectedColor));
                DatabaseManager.getInstance().getSession().insert(conversation);
                user.resetUser_Conversation();
                user.update();

                conversations.add(conversation);
            }
            else {
                // An empty ID means the caller did not target a conversation directly. The
                // projected color is handed back because the existing conversation keeps its own
                // color.
                if(conversationID.equals("")) {
                    releaseColor(projectedColor);
                }
            }

            // Uses the conversation's own ID, so the value returned through the callback is the
            // fixed ID in both the new and the existing case.
            final String newConversationID = conversation.getConversationID();
            conversation.setLastUpdateTime(System.currentTimeMillis());

            // The sent sketch is stored as an unread message from "+000000000" with the current
            // time, so it can be read later through getNextUnreadMessage.
            UnreadMessage message = new UnreadMessage();
            message.setConversationFK(conversation.getId());
            message.setJsonContent(sketch.toJson());
            message.setSender("+000000000");
            message.setTimestamp(System.currentTimeMillis());

            DatabaseManager.getInstance().getSession().insert(message);
            conversation.resetConversation_UnreadMessage();
            conversation.update();
            conversationsById.put(newConversationID, conversation);
            sortConversations(conversations);

            // The callback runs before the did-send notification; both run on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onComplete(true, newConversationID);
                    }

                    NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerDidSendMessages, null);
                }
            });
        }
        else {
            // existingConversationID is null for a new conversation. In that case the contacts
            // list, with the user's own number, tells the server who takes part.
            ApiRequestQueue.getInstance().sendMessage(existingConversationID, contacts, sketch.toJson(), new ApiResultCallback() {
                @Override
                public void onResult(ServerResponseMapper response, final AppError error) {
                    if (error != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onComplete(false, error);
                                }

                                HashMap<String, Object> dict = new HashMap<>();
                                dict.put(NotificationCenter.errorKey, error);
                                NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerFailSendMessages, dict);
                            }
                        });
                    } else if (response.getClass().equals(SendMessageResponseMapper.class)) {
                        final SendMessageResponseMapper resp = (SendMessageResponseMapper)response;
                        if (resp.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {
                            // The first successful send only sets the user flag and logs the
                            // first-message event. Later sends log events by background type and
                            // then the general send event.
                            if(!user.getFirstSendMessage()) {
                                user.setFirstSendMessage(true);
                                user.update();

                                AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Send_First_Message_Event");
                            }
                            else {
                                // Maps the sketch's backgroundType string to 0 for "color", 1 for
                                // "external_img" and 2 for "s3_resource"; any other string stays
                                // -1 and logs no background event.
                                int backgroundType = -1;
                                switch (sketch.backgroundType) {
                                    case "external_img":
                                        backgroundType = 1;
                                        break;
                                    case "color":
                                        backgroundType = 0;
                                        break;
                                    case "s3_resource":
                                        backgroundType = 2;
                                        break;
                                }
                                switch (backgroundType) {
                                    case 0:
                                        // Color.parseColor reads the background value as a color
                                        // string; the color event is logged only when the result
                                        // is not white.
                                        int colorValue = Color.parseColor(sketch.backgroundValue);
                                        if(colorValue != Color.WHITE) {
                                            AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Send_Message_With_Color_Event");
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Send_Message_With_Photo_Event");
                                        break;
                                }
                                AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Send_Message_Event");
                            }

                            // The server returns the conversation ID it used, which is looked up
                            // to decide whether to create a local record or update the existing
                            // one.
                            Conversation conversation = conversationsById.get(resp.getConversationId());

                            if (conversation == null) {
                                conversation = new Conversation();
                                conversation.setUnreadMessageCount(0);
                                conversation.setConversationID(resp.getConversationId());
                                conversation.setLastUpdateTime(resp.getSentAt());
                                conversation.setUserFK(user.getId());
                                conversation.setContactsCSV(contactsCSV);

                                // A projected color of -1 means none was chosen, so the least-used
                                // palette index is taken. Otherwise the projected color's palette
                                // index is stored, or 0 if it is not in the palette.
                                if(projectedColor == -1) {
                                    conversation.setColorIndex(nextColorIndex());
                                }
                                else {
                                    conversation.setColorIndex(getInstance().colorIndexOf(projectedColor));
                                }

                                user.getUser_Conversation().add(conversation);
                                conversationsById.put(resp.getConversationId(), conversation);

                                if (!conversations.contains(conversation)) {
                                    conversations.add(conversation);
                                }
                                DatabaseManager.getInstance().getSession().insert(conversation);
                            }
                            else {
                                // As in the local branch, an existing conversation reached without
                                // an ID releases the projected color. Its ID is then overwritten
                                // with the one returned by the server.
                                if(conversationID.equals("")) {
                                    releaseColor(projectedColor);
                                }

                                conversation.setConversationID(resp.getConversationId());
                                conversation.setLastUpdateTime(resp.getSentAt());
                                conversation.update();
                            }

                            // Sorting after the update moves the conversation to its place for the
                            // new sent-at time.
                            sortConversations(conversations);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete(true, resp.getConversationId());
                                    }

                                    NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerDidSendMessages, null);
                                }
                            });
                        } else {
                            // A non-OK status posts the failure notification on the callback
                            // thread, then delivers the AppError to the callback on the main
                            // looper.
                            final int code = resp.getCode();
                            final AppError error1 = new AppError(code, ErrorCode.fromCode(code, resp.getStatusCode()));

                            HashMap<String, Object> dict = new HashMap<>();
                            dict.put(NotificationCenter.errorKey, error1);
                            NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerFailSendMessages, dict);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete(false, error1);
                                    }
                                }
                            });
                        }

                    }
                }
            });
        }
    }

    /**
     * Remove the last message (as in the oldest one known)
     *
     * @param conversationID the conversation ID
     * @param callback a callback.
     */
    public void clearLastMessage(String conversationID, Callback callback) {
        // Deletes the oldest stored message of a conversation: sortMessages orders ascending, so
        // element 0 has the smallest timestamp.
        Conversation conversation = conversationsById.get(conversationID);

        if(conversation != null && conversation.getConversation_UnreadMessage().size() > 0) {
            UnreadMessage target = sortMessages(conversation.getConversation_UnreadMessage()).get(0);
            conversation.getConversation_UnreadMessage().remove(target);
            // The message is removed from the in-memory relation first and then deleted from the
            // database along with its dependents, so the relation does not keep the deleted row.
            target.deleteOnCascade();
            conversation.update();

            NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerDidClearLastMessage, null);

            // record first message read for Appboy
            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
            // The first-read flag is set once, and only for conversations other than the fixed
            // conversation ID; the event is logged at that point.
            if(!user.getFirstReadMessage() && !conversationID.equals("com.a-tono.ciaodrawing.mrciaoconversationid")) {
                user.setFirstReadMessage(true);
                user.update();
                AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Read_First_Message_Event");
            }

            // Cancels this conversation's system notification and lowers the shared message count
            // by one before the callback runs.
            getInstance().dismissNotification(CiaoApplication.getAppContext(), conversationID);

            if(callback != null) {
                callback.onComplete(true, null);
            }
        }
        else {
            if(callback != null) {
                callback.onComplete(false, null);
            }
        }
    }

    /**
     * Remove a message from a list
     *
     * @param conversationID the conversion ID
     * @param messageID message ID
     * @param callback a callback
     */
    public void clearMessage(String conversationID, long messageID, Callback callback) {
        // Deletes the message with the given row ID. If its sketch background is "s3_resource",
        // the stored photo is deleted as well.
        Conversation conversation = conversationsById.get(conversationID);

        if(conversation != null && conversation.getConversation_UnreadMessage().size() > 0) {
            // The search runs over a sorted copy, so removing from the conversation's relation
            // inside the loop does not change the list being iterated; the break stops after the
            // first match.
            ArrayList<UnreadMessage> messages = sortMessages(conversation.getConversation_UnreadMessage());

            for (UnreadMessage message: messages) {
                if(message.getId().longValue() == messageID) {
                    conversation.getConversation_UnreadMessage().remove(message);

                    try {
                        JSONObject json = new JSONObject(message.getJsonContent());
                        Sketch sketch = new Sketch(message.getId(),
                                message.getSender(),
                                message.getTimestamp(),
                                json);

                        // Only s3_resource backgrounds have a stored photo to delete; other types
                        // keep nothing besides the row.
                        switch (sketch.backgroundType) {
                            case "s3_resource":
                                PhotoStorage.getInstance().deletePhoto(sketch.backgroundValue);
                                break;
                            default:
                                break;
                        }

                    } catch (JSONException e) {
                        // NOOP
                    }

                    // The row is deleted even when its JSON failed to parse, because the catch
                    // above does nothing and execution continues here.
                    message.deleteOnCascade();
                    conversation.update();
                    NotificationCenter.getInstance().postNotification(NotificationName.NotificationConversationManagerDidClearLastMessage, null);
                    break;
                }
            }

            // record first message read for Appboy
            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
            // Runs whenever the conversation has messages, even if no message matched messageID;
            // the first-read flag is set under the same rule as in clearLastMessage.
            if(!user.getFirstReadMessage() && !conversationID.equals("com.a-tono.ciaodrawing.mrciaoconversationid")) {
                user.setFirstReadMessage(true);
                user.update();
                AppboyParentActivity.logEvent(CiaoApplication.getAppContext(), "Read_First_Message_Event");
            }

            // Here the callback runs before the notification is dismissed, which is the reverse of
            // the order in clearLastMessage.
            if(callback != null) {
                callback.onComplete(true, null);
            }

            getInstance().dismissNotification(CiaoApplication.getAppContext(), conversationID);

        }
        else {
            if(callback != null) {
                callback.onComplete(false, null);
            }
        }
    }

    /**
     * Delete the enitire conversation
     *
     * @param conversationID the conversation ID.
     * @param callback a callback
     */
    public void deleteConversation(final String conversationID, final Callback callback) {
        // Removes a conversation, its stored messages and its notification. A conversation known
        // only to the database is not looked up here, so this reports failure for it.
        final Conversation conversation = conversationsById.get(conversationID);

        if(conversation != null) {
            // Frees the conversation's color slot before deletion, so nextColorIndex can give that
            // color out again.
            decrementColorCount(conversation.getColorIndex());
            // The cascade delete, the list and map removal, the relation reset, the callback and
            // the notification reset all run inside one database transaction Runnable.
            DatabaseManager.getInstance().getSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    conversation.deleteOnCascade();
                    conversations.remove(conversation);
                    conversationsById.remove(conversationID);

                    User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
                    user.resetUser_Conversation();

                    if (callback != null) {
                        callback.onComplete(true, null);
                    }

                    // Cancels the conversation's notification and sets the shared message count to
                    // 0, not just one lower.
                    ConversationManager.getInstance().resetNotificationCount(CiaoApplication.getAppContext(), conversationID);
                }
            });
        }
        else {
            if(callback != null) callback.onComplete(false, null);
        }
    }

    /**
     * Dismiss a message notification for a given conversation
     *
     * @param context the context
     * @param conversationID the conversation ID
     */
    public void dismissNotification(Context context, String conversationID) {
        // Notifications are identified by the hash code of the conversation ID, so the notifier
        // must post them with the same ID.
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(conversationID.hashCode());

        // The shared count drops by one per dismissal and never goes below 0, e.g. 0 stays 0 and 3
        // becomes 2.
        GCMIntentService.messageCount--;
        if(GCMIntentService.messageCount < 0) {
            GCMIntentService.messageCount = 0;
        }
    }

    /**
     * Reset message notification count for a given conversation
     * @param context the context
     * @param conversationID the conversation ID
     */
    public void resetNotificationCount(Context context, String conversationID) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(conversationID.hashCode());
        // Sets the shared count to 0 whatever its previous value was.
        GCMIntentService.messageCount = 0;
    }

    /*********************************************************************************************
     * PRIVATE MEMBERS ***************************************************************************
     *********************************************************************************************/
    /**
     * Sort messages by timestamp
     * @param messages messages to sort
     * @return sorted messages
     */
    private ArrayList<UnreadMessage> sortMessages(List<UnreadMessage> messages) {
        // Sorts a copy, never the conversation's own relation, and returns an empty list for null
        // input.
        ArrayList<UnreadMessage> ret = new ArrayList<>();

        if(messages != null) {
            ret.addAll(messages);
            Collections.sort(ret, new Comparator<UnreadMessage>() {
                @Override
                public int compare(UnreadMessage x, UnreadMessage y) {
                    return compareByTimestamp(x, y);
                }

                public int compareByTimestamp(UnreadMessage m1, UnreadMessage m2) {
                    // Ascending by timestamp: timestamps 300, 100, 200 sort to 100, 200, 300, so
                    // index 0 is the oldest message.
                    return (m1.getTimestamp() > m2.getTimestamp()) ? 1 :
                            (m1.getTimestamp() < m2.getTimestamp()) ? -1 : 0;
                }
            });
        }

        return ret;
    }

    /**
     * Sort conversations by last update time, newest first
     * @param conversations conversations
     */
    private void sortConversations(ArrayList<Conversation> conversations) {
        if(conversations != null) {
            Collections.sort(conversations, new Comparator<Conversation>() {
                @Override
                public int compare(Conversation x, Conversation y) {
                    return compareByLastUpdate(x, y);
                }

                public int compareByLastUpdate(Conversation m1, Conversation m2) {
                    // Descending by last update time: times 100 and 300 sort to 300, 100, so the
                    // most recently updated conversation is at index 0.
                    return (m1.getLastUpdateTime() > m2.getLastUpdateTime()) ? -1 :
                            (m1.getLastUpdateTime() < m2.getLastUpdateTime()) ? 1 : 0;
                }
            });

            // Logs the whole sorted list through AppUtils.debugLog after each sort.
            AppUtils.debugLog(TAG, "SORT: " + conversations.toString());
        }
    }

    /**
     * Join contacts into CSV format
     * @param list list of msisdn
     * @return String msisdn separated by comma
     */
    private String joinContacts(ArrayList<String> list) {
        // Appends each entry followed by a comma, then cuts off the last character. ["+1","+2"]
        // becomes "+1,+2," and then "+1,+2". The list must hold at least one entry for the final
        // cut to leave a valid string.
        StringBuilder sb = new StringBuilder("");
        Iterator<String> itr = list.iterator();
        while (itr.hasNext()) {
            String e = itr.next();
            sb.append(String.format("%s,", e));
        }

        String ret = sb.toString();
        ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    /**
     * Returns the least-used palette index and counts one more use of it. Ties go to the lowest
     * index: counts [2,1,1] pick 1 and become [2,2,1].
     */
    final int nextColorIndex() {
        int min = colorCounts[0];
        int index = 0;

        // The scan starts at 1 because slot 0 is already the starting minimum, and the strict
        // less-than keeps the earlier index on ties.
        for(int i = 1; i < colorCounts.length; i++) {
            if(colorCounts[i] < min) {
                min = colorCounts[i];
                index = i;
            }
        }
        colorCounts[index]++;

        return index;
    }

    /**
     * Negative indexes are ignored. Larger ones wrap by palette size, e.g. 7 with 5 colors counts
     * slot 2.
     */
    private void incrementColorCount(int value) {
        if(value >= 0) {
            colorCounts[value % colors.length]++;
        }
    }

    /**
     * Lowers the slot with the same wrapping as incrementColorCount and clamps it at 0, so an
     * extra release cannot make a count negative.
     */
    private void decrementColorCount(int value) {
        if(value >= 0) {
            colorCounts[value % colors.length]--;
            if (colorCounts[value % colors.length] < 0) colorCounts[value % colors.length] = 0;
        }
    }

    /**
     * Linear search of the palette for an exact color value; a color not in the palette maps to
     * index 0.
     */
    final int colorIndexOf(int color) {
        for(int i = 0; i < colors.length; i++) {
            if(colors[i] == color) {
                return i;
            }
        }

        return 0;
    }

    /*********************************************************************************************
     * PUBLIC UTILS ******************************************************************************
     *********************************************************************************************/
    public Boolean isMrCiaoConversation(String conversationID) {
        // Uses the contacts left after getContacts removes the user's own number and checks
        // whether the first one is "+000000000". The conversation must be in the ID map and have a
        // non-empty stored CSV.
        return getContacts(conversationID)[0].equals("+000000000");
    }

    public int getConversationCount() {
        return conversations.size();
    }

    /**
     * Returns the participants of a conversation without the current user; it returns null when
     * the ID is not in the map or the conversation has no CSV.
     */
    public String[] getContacts(String conversationID) {
        String[] ret = null;

        Conversation conversation = conversationsById.get(conversationID);

        if(conversation != null) {
            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
            String csv = conversation.getContactsCSV();
            if(csv != null) {
                // Splits the stored CSV into a modifiable list, e.g. "+1,+2,+me" becomes
                // ["+1","+2","+me"].
                ArrayList<String> contactsArray = new ArrayList<>(Arrays.asList(conversation.getContactsCSV().split(",")));

                String msisdn = null;
                for (String msisdnInside : contactsArray) {
                    // Only the first entry equal to the user's MSISDN is removed, so the example
                    // gives ["+1","+2"].
                    if (msisdnInside.equals(user.getMsisdn())) {
                        msisdn = msisdnInside;
                        break;
                    }
                }

                if (msisdn != null) {
                    contactsArray.remove(msisdn);
                }

                ret = contactsArray.toArray(new String[contactsArray.size()]);
            }
        }

        return ret;
    }

    /**
     * Reads by position in the newest-first list, so index 0 is the most recently updated
     * conversation; an index outside the list throws from ArrayList.get.
     */
    public String getConversationIdAt(int index) {
        String ret = null;
        Conversation conversation = conversations.get(index);
        if(conversation != null) {
            ret =  conversation.getConversationID();
        }

        return ret;
    }

    /**
     * Returns the position in the newest-first list. An ID missing from the map gives 0, and one
     * in the map but not in the list gives -1 from indexOf.
     */
    public int getConversationIndex(String conversationID) {
        Conversation c = conversationsById.get(conversationID);
        // A missing ID returns 0, which is the same value as the first position.
        if(c == null) return 0;

        return conversations.indexOf(c);
    }

    /**
     * Looks the conversation up in the map, falling back to the database and caching the hit; an
     * unknown ID gives 0.
     */
    public int getUnreadCount(String conversationID) {
        int ret = 0;

        Conversation conversation = conversationsById.get(conversationID);

        if(conversation == null) {
            ConversationDao conversationDao = DatabaseManager.getInstance().getSession().getConversationDao();
            List<Conversation> res = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(
                    conversationID)).list();
            if(res.size() > 0) {
                conversation = res.get(0);
                conversationsById.put(conversationID, conversation);
            }
        }

        if(conversation != null) {
            AppUtils.debugLog(TAG, "CONVERSATION UNREAD MESSAGE COUNT: " +
                    conversation.getUnreadMessageCount() + " - " +
                    conversation.getConversation_UnreadMessage().size());
            // Total is the server's unread count plus locally stored messages, e.g. 2 reported and
            // 3 stored gives 5; refreshConversation zeroes the server part once messages are
            // downloaded.
            ret = conversation.getUnreadMessageCount() + conversation.getConversation_UnreadMessage().size();
        }

        return ret;
    }

    /**
     * Resolves the conversation by map, then database, and returns black when it is found in
     * neither.
     */
    public int getColor(String conversationID) {
        Integer color = Color.BLACK;
        Conversation conversation = conversationsById.get(conversationID);

        if(conversation == null) {
            ConversationDao conversationDao = DatabaseManager.getInstance().getSession().getConversationDao();
            List<Conversation> res = conversationDao.queryBuilder().where(ConversationDao.Properties.ConversationID.eq(
                    conversationID)).list();
            if(res.size() > 0) {
                conversation = res.get(0);
                conversationsById.put(conversationID, conversation);
            }
        }

        if(conversation != null) {
            // The stored index wraps by palette size, so an index beyond the palette still picks a
            // color: 6 with 5 colors gives colors[1].
            color = colors[conversation.getColorIndex() % colors.length];
        }

        return color;
    }

    /**
     * Maps the color back to its palette index and lowers that slot's count; a color not in the
     * palette lowers slot 0.
     */
    public void releaseColor(int color) {
        int index = colorIndexOf(color);
        decrementColorCount(index);
    }

    /**
     * Reserves the least-used color by counting it as in use; pair it with releaseColor if no
     * conversation ends up taking it.
     */
    public int nextColor() {
        return colors[nextColorIndex()];
    }

    /**
     * Finds the palette position of the given color and returns the dark shade at that position; a
     * color not in the palette gives darkColors[0].
     */
    public int getDarkColor(int color) {
        int ret = darkColors[0];

        int i = 0;
        for (int c: colors) {
            if(c == color) {
                // The running index i follows the palette position, so a match at position 2
                // returns darkColors[2].
                ret = darkColors[i];
                break;
            }
            i++;
        }

        return ret;
    }
}
