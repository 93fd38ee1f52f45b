package com.lantadex.drawing.api;

import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void storedColourIndexMinusOneCountsAsTheFirstColour() {
        UserManager.getInstance().setUserId("user-1");
        User user = UserManager.getInstance().getUserById("user-1");
        Conversation conversation = new Conversation();
        conversation.setConversationID("conversation-1");
        conversation.setUserFK(user.getId());
        conversation.setColorIndex(-1);
        conversation.setUnreadMessageCount(0);
        conversation.setLastUpdateTime(1L);
        DatabaseManager.getInstance().getSession().insert(conversation);

        ConversationManager.getInstance().loadConversations(false, null);

        assertEquals(0, conversation.getColorIndex().intValue());
        // The first colour is taken, so the next conversation gets the second one
        assertEquals(1, ConversationManager.getInstance().nextColorIndex());
    }
}
