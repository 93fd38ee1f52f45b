/*
 * Checks ConversationManager against the local database and the server reached through the
 * GmsTestSupport helpers. One test writes a conversation row by hand and loads it. The other sends
 * a sketch from a second user and asks for the next unread message. resetApp runs after every test
 * because the managers are reached through getInstance, and their state would otherwise carry into
 * the next test.
 */
package com.lantadex.drawing.api;

import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static com.lantadex.drawing.GmsTestSupport.Users;
import static com.lantadex.drawing.GmsTestSupport.refreshConversation;
import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static com.lantadex.drawing.GmsTestSupport.sendSketch;
import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void storedColourIndexMinusOneCountsAsTheFirstColour() {
        // The user row has to exist before the conversation, because the conversation's user key
        // is taken from user.getId().
        UserManager.getInstance().setUserId("user-1");
        User user = UserManager.getInstance().getUserById("user-1");
        Conversation conversation = new Conversation();
        conversation.setConversationID("conversation-1");
        conversation.setUserFK(user.getId());
        // The assertion below reads this same Java object, so the test passes only if loading
        // updates the instance the session already holds.
        conversation.setColorIndex(-1);
        conversation.setUnreadMessageCount(0);
        conversation.setLastUpdateTime(1L);
        DatabaseManager.getInstance().getSession().insert(conversation);

        // No callback is passed and the results are checked as soon as the call returns, so
        // loading is expected to finish before it returns.
        ConversationManager.getInstance().loadConversations(false, null);

        assertEquals(0, conversation.getColorIndex().intValue());
        // The first colour is taken, so the next conversation gets the second one
        assertEquals(1, ConversationManager.getInstance().nextColorIndex());
    }

    @Test
    public void theNextUnreadMessageOfAConversationReadToTheEndIsNone() throws Exception {
        Users users = new Users();
        String conversationId = sendSketch(users.friendToken, users.me, null);
        refreshConversation(conversationId);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The conversation is read to its end before the query, so there is nothing left to
        // return; success with a null result is expected, not a failure.
        ConversationManager.getInstance().clearLastMessage(conversationId, null);

        // The callback may arrive on another thread, so the success flag and the result are stored
        // together in an AtomicReference that waitUntil polls until it is set.
        ConversationManager.getInstance().getNextUnreadMessage(conversationId, (success, result) -> answer.set(new Object[]{success, result}));
        waitUntil(() -> answer.get() != null);
        assertEquals(true, answer.get()[0]);
        assertNull(answer.get()[1]);
    }
}
