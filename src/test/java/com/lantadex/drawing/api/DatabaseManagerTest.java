/*
 * Checks DatabaseManager persistence in three ways. Tokens and user options written through
 * UserManager must still be readable after both the database and UserManager are dropped and
 * rebuilt. Deleting a conversation must also remove its unread message rows. A database file left
 * at schema version 2 must still give back its user rows when the app opens it. Each test ends
 * with resetApp, so no open database or manager state reaches the next test.
 */
package com.lantadex.drawing.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.DaoMaster;
import com.lantadex.drawing.dao.DaoSession;
import com.lantadex.drawing.dao.Session;
import com.lantadex.drawing.dao.UnreadMessage;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.net.SessionMapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void userWithSessionAndOptionsSurvivesNewDaoSession() throws Exception {
        // Getting the instance opens the database, and every write below relies on that.
        assertTrue(DatabaseManager.getInstance().getSession() != null && DatabaseManager.isOpen());
        UserManager.getInstance().setUserId("user-1");
        // The JSON holds an access token, a refresh token and a timeout of 3600; only the refresh
        // token "rt" is checked after the reload.
        UserManager.getInstance().saveTokens(new SessionMapper(
                new JSONObject("{\"access_token\":\"at\",\"refresh_token\":\"rt\",\"timeout\":3600}")));

        // Closing the database and resetting UserManager means the next getInstance has to read
        // everything back from storage rather than from memory.
        DatabaseManager.closeInstance();
        UserManager.reset();

        UserManager userManager = UserManager.getInstance();
        assertTrue(userManager.isLoggedIn());
        Session session = userManager.getSessionForUser("user-1");
        assertEquals("rt", session.getRefreshToken());
        // The user's session key must point at the same Session row, so the link between the rows
        // survives the reload, not just the token.
        assertEquals(session.getId(), userManager.getUserById("user-1").getSessionFK());
        // A true result from getSound shows that the user's options were read back along with the
        // session.
        assertTrue(userManager.getSound());
    }

    @Test
    public void deleteConversationDeletesItsMessages() {
        UserManager.getInstance().setUserId("user-1");
        User user = UserManager.getInstance().getUserById("user-1");
        DaoSession db = DatabaseManager.getInstance().getSession();
        Conversation conversation = new Conversation();
        conversation.setConversationID("conversation-1");
        conversation.setUserFK(user.getId());
        conversation.setColorIndex(0);
        conversation.setUnreadMessageCount(1);
        conversation.setLastUpdateTime(1L);
        db.insert(conversation);
        UnreadMessage message = new UnreadMessage();
        // The message's foreign key needs the id that insert gave the conversation, so the
        // conversation is inserted first.
        message.setConversationFK(conversation.getId());
        message.setJsonContent("{}");
        db.insert(message);

        // Conversations are loaded before the delete, which is called with the string conversation
        // ID rather than the row id.
        ConversationManager.getInstance().loadConversations(false, null);
        ConversationManager.getInstance().deleteConversation("conversation-1", null);

        // Both tables must end empty; the message row goes only if the delete reaches a
        // conversation's messages as well.
        assertEquals(0, db.getConversationDao().count());
        assertEquals(0, db.getUnreadMessageDao().count());
    }

    @Test
    public void databaseOfVersion2KeepsItsRows() {
        // The file is built by hand under the database name the app opens, before DatabaseManager
        // touches it in this test.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("CiaoExY-db", Context.MODE_PRIVATE, null);
        // With false, the CREATE statements carry no IF NOT EXISTS, which is fine on a file that
        // has no tables yet.
        DaoMaster.createAllTables(old, false);
        old.execSQL("INSERT INTO USER (USER_ID) VALUES (?)", new Object[]{"user-2"});
        // Stamping the file with version 2 makes the next open by DatabaseManager see a database
        // of that version; the count of 1 below shows the inserted user survived that open.
        old.setVersion(2);
        old.close();

        assertEquals(1, DatabaseManager.getInstance().getSession().getUserDao().count());
    }
}
