/*
 * Starts the watch's conversations activity under Robolectric from its launcher intent, against a
 * phone side built with one conversation, and checks the list it shows and the painter that a
 * tapped row opens. setUp starts the activity and then waits for the list to fill. That wait sets
 * the shared rows field, which both tests read, and row() searches rows by the displayed name.
 * tearDown resets the app after each test, so each test starts from a fresh phone side and list.
 */
package com.lantadex.drawingwear.conversation;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawingwear.PhoneSide;
import com.lantadex.drawingwear.paint.PaintActivity;
import com.lantadex.drawingwear.utils.CiaoWearApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The watch's launcher, answered by the phone program (a logged-in user with one conversation). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CiaoWearApplication.class)
public class ConversationsActivityTest {

    private Context app;
    private String friend;
    private String conversation;
    private ConversationsActivity activity;
    /**
     * The container that holds one child per conversation, taken as the first child of the
     * conversation list view. It stays null until the wait in setUp finds it.
     */
    private ViewGroup rows;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PhoneSide phone = new PhoneSide(1);
        friend = phone.friend;
        conversation = phone.conversation;

        // The watch program starts from its launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, ConversationsActivity.class.getName());
        // Resolving the intent first proves the activity is declared as a launcher entry, so the
        // test cannot pass on an activity the launcher would never start.
        assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
        activity = Robolectric.buildActivity(ConversationsActivity.class, launcher).setup().get();
        // The list may not be filled when setup() returns, so the condition looks up the list
        // again on every check. It stays false until the list view and its first child exist and a
        // row named "Bea" is present.
        waitUntil(() -> {
            View list = activity.findViewById(R.id.conversation_list);
            rows = list == null ? null : (ViewGroup) ((ViewGroup) list).getChildAt(0);
            return rows != null && row("Bea") != null;
        });
    }

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void launcherListsTheUsersConversations() {
        assertNotNull(row("Bea"));
        // One row per conversation the manager holds, so a dropped or doubled conversation fails
        // here.
        assertEquals(ConversationManager.getInstance().getConversationCount(), rows.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.conversations_progess).getVisibility());
    }

    @Test
    public void tapOpensThePainterForThatConversation() {
        row("Bea").performClick();

        // Pops the intent that the click started; it would be null if the click started nothing.
        Intent paint = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
        assertEquals(conversation, paint.getStringExtra("conversation_id"));
        assertEquals(friend, paint.getStringExtra("conversations_msisdn"));
        assertTrue(paint.getBooleanExtra("fromConversations", false));
        // Building the painter from this exact intent proves the extras are enough for it to show
        // the contact name.
        PaintActivity painter = Robolectric.buildActivity(PaintActivity.class, paint).setup().get();
        assertEquals("Bea", ((TextView) painter.findViewById(R.id.paint_contact)).getText().toString());
    }

    /**
     * Returns the first row whose name text equals the argument exactly, or null. Every row must
     * contain a conversation_item_name view, since a missing one would make text null and throw.
     */
    private View row(String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.conversation_item_name);
            if (name.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
