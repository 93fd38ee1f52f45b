/*
 * Drives ConversationsActivity end to end in Robolectric for a newly registered account. setUp
 * fills the address book, opens the database, registers a new number and logs in with the PIN sent
 * to it. Each test then starts the screen and acts on it through touches, item clicks and back
 * presses. The helpers at the bottom read the visible rows, build drag gestures, open the options
 * menu and pick its entries, always idling the main looper afterwards so posted work finishes.
 * Other users created on the server send sketches into the account. The controller fields let
 * tests and tearDown move the activities through their lifecycle.
 */
package com.lantadex.drawing.conversation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.DatabaseManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.dao.Conversation;
import com.lantadex.drawing.dao.ConversationDao;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.options.PreferencesFragment;
import com.lantadex.drawing.options.ProfileFragment;
import com.lantadex.drawing.options.TutorialFragment;
import com.lantadex.drawing.painter.PlayerFragment;
import com.lantadex.drawing.start.StartUpActivity;
import com.lantadex.drawing.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsActivityTest {

    /**
     * The account's number and password are kept for tests that log in again or change the
     * password.
     */
    private String phone;
    private String password;
    /**
     * Set by start() or directly by a test; tests use it to pause, stop, restart or destroy the
     * screen.
     */
    private ActivityController<ConversationsActivity> controller;
    /**
     * Only the logout test creates this, and it stays null otherwise, which tearDown checks before
     * destroying it.
     */
    private ActivityController<StartUpActivity> startUpController;

    @Before
    public void setUp() throws Exception {
        addressBook();
        DatabaseManager.getInstance();
        phone = newPhone();
        registerOther(phone);
        // The value from pinSentTo serves as the password, both for this login and for the
        // password-change tests.
        password = pinSentTo(phone);
        // The login is asserted here, so a failed login stops the test at once instead of
        // surfacing later as a confusing failure.
        assertTrue(login(phone, password));
    }

    @After
    public void tearDown() {
        // The access screen's keyboard watcher thread runs until the screen is destroyed
        if (startUpController != null) {
            startUpController.pause().stop().destroy();
        }
        // resetApp runs last, after any start screen has been destroyed.
        resetApp();
    }

    @Test
    public void listShowsTheUsersConversations() throws Exception {
        // Two different senders make two conversations; each row is expected to show its sender's
        // number as the name, since setUp gave the address book no entries.
        String b = sendFromNewUser(phone);
        String c = sendFromNewUser(phone);

        ConversationsActivity activity = start();
        // Rows appear only after the screen's sync with the server, so the test polls instead of
        // asserting once.
        waitUntil(() -> rowNames(activity).contains(b) && rowNames(activity).contains(c));
    }

    @Test
    public void pullToRefreshBringsANewConversation() throws Exception {
        String b = sendFromNewUser(phone);
        ConversationsActivity activity = start();
        waitUntil(() -> rowNames(activity).contains(b));

        // A sketch sent after the screen has loaded must not appear on its own within 500 ms; only
        // the pull gesture below should bring it in.
        String d = sendFromNewUser(phone);
        idle(500);
        assertFalse(rowNames(activity).contains(d));

        View refresh = activity.findViewById(R.id.conversation_pull_to_refresh);
        // The drag runs down the middle of the refresh layout, from y 300 to 900, a pull of 600
        // pixels.
        int x = refresh.getWidth() / 2;
        drag(activity, x, 300, x, 900);
        waitUntil(() -> rowNames(activity).contains(d));
    }

    @Test
    public void swipeDeletesTheConversation() throws Exception {
        String b = sendFromNewUser(phone);
        ConversationsActivity activity = start();
        waitUntil(() -> rowNames(activity).contains(b));

        // The row's tag holds the conversation ID, which is read before the swipe removes the row.
        View row = rowOf(activity, b);
        String conversationId = (String) row.getTag();
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // This is the row's vertical centre in screen coordinates; the drag runs left to right
        // along it, from x 10 to 10 pixels short of the list's width.
        int y = at[1] + row.getHeight() / 2;
        drag(activity, 10, y, activity.conversationList.getWidth() - 10, y);

        waitUntil(() -> !rowNames(activity).contains(b));
        // The row leaving the list is not enough: the database must also hold no conversation with
        // that ID.
        assertEquals(0, DatabaseManager.getInstance().getSession().getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.ConversationID.eq(conversationId)).count());
    }

    @Test
    public void backWithOptionsOpenOverAConversationClosesTheOptionsOnly() throws Exception {
        String b = sendFromNewUser(phone);
        ConversationsActivity activity = start();
        waitUntil(() -> rowNames(activity).contains(b));
        View row = rowOf(activity, b);
        // performItemClick needs the adapter position of the visible row, which is taken from the
        // list itself.
        int position = activity.conversationList.getPositionForView(row);
        activity.conversationList.performItemClick(row, position, position);
        // Opening a conversation puts a PlayerFragment into the main frame.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.conversation_frame) instanceof PlayerFragment);

        openOptions(activity);
        assertNotNull(topOption(activity));
        // One back press must close only the options page, while the player stays in the main
        // frame.
        back(activity);

        assertEquals(null, topOption(activity));
        assertFalse(activity.optionsOpen);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.conversation_frame) instanceof PlayerFragment);
    }

    @Test
    public void longPressOnAConversationWithNoOtherMemberIsLeftUnhandled() {
        // The conversation's only contact is the user's own number, so it has no other member.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
        Conversation own = new Conversation();
        own.setConversationID("own-conversation");
        own.setUserFK(user.getId());
        own.setContactsCSV(user.getMsisdn());
        own.setColorIndex(0);
        own.setUnreadMessageCount(0);
        own.setLastUpdateTime(System.currentTimeMillis());
        DatabaseManager.getInstance().getSession().insert(own);
        // Clears the user's cached conversation list, so the new row is read from the database
        // when the screen starts.
        user.resetUser_Conversation();

        ConversationsActivity activity = start();
        waitUntil(() -> rowTagged(activity, "own-conversation") != null);
        View row = rowTagged(activity, "own-conversation");
        int position = activity.conversationList.getPositionForView(row);

        // The handler is called directly; false means the long press was not consumed, and no
        // activity may have been started.
        assertFalse(activity.onItemLongClick(activity.conversationList, row, position, position));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theWatchLinkConnectsAgainWhenTheScreenComesBack() {
        ConversationsActivity activity = start();
        // apiClient is static on the activity; the test waits for its first connection before
        // cycling the lifecycle.
        waitUntil(() -> ConversationsActivity.apiClient.isConnected());

        // Pausing and stopping, then restarting and resuming, takes the screen away and brings it
        // back; the client must be connected again 100 ms later.
        controller.pause().stop();
        controller.restart().resume();
        idle(100);

        assertTrue(ConversationsActivity.apiClient.isConnected());
    }

    @Test
    public void eachOptionOpensItsPage() {
        ConversationsActivity activity = start();
        ListView options = openOptions(activity);
        // Every option row must have the fixed height from the dimension resource; the first row
        // is the one measured.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.options_item_height), options.getChildAt(0).getHeight());

        // Positions 0, 1 and 4 open pages in the option frame, and each is closed with back before
        // the next, so topOption sees only the newest page.
        selectOption(options, 0);
        assertTrue(topOption(activity) instanceof ProfileFragment);
        back(activity);
        selectOption(options, 1);
        assertTrue(topOption(activity) instanceof PreferencesFragment);
        back(activity);
        selectOption(options, 4);
        assertTrue(topOption(activity) instanceof TutorialFragment);
        back(activity);

        // The remaining positions start activities or a dialog: 2 wraps an ACTION_SEND intent
        // under EXTRA_INTENT, 3 and 7 open site URLs, 5 wraps an email intent and 6 shows the
        // rating dialog.
        selectOption(options, 2);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        selectOption(options, 3);
        assertEquals(activity.getString(R.string.site_faq_url), shadowOf(activity).getNextStartedActivity().getDataString());
        selectOption(options, 5);
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.mail_app), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        selectOption(options, 6);
        AlertDialog rate = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.valutate_app_ratingbar));
        // The rating dialog is dismissed before the next pick, so it does not stay over the
        // screen.
        rate.dismiss();
        selectOption(options, 7);
        assertEquals(activity.getString(R.string.site_about_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void preferenceChangeSurvivesARestart() {
        ConversationsActivity activity = start();
        selectOption(openOptions(activity), 1);
        ListView preferences = (ListView) activity.findViewById(R.id.preferences_list);
        // Guards the test: the line-width preference must not already be large, or the check after
        // the restart would prove nothing.
        assertFalse(lineWidthText(preferences).equals(activity.getString(R.string.customizeLineWidth_large_title)));
        // Row 0 is the line-width preference; clicking it opens a dialog whose choice at index 2
        // is expected to be the large width.
        preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
        idle(100);
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        idle(100);

        // The screen is destroyed, the app is reset and the database is opened again, so the
        // choice can only come back from storage.
        controller.pause().stop().destroy();
        resetApp();

        DatabaseManager.getInstance();
        activity = start();
        selectOption(openOptions(activity), 1);
        preferences = (ListView) activity.findViewById(R.id.preferences_list);
        assertEquals(activity.getString(R.string.customizeLineWidth_large_title), lineWidthText(preferences));
    }

    @Test
    public void passwordChangeLetsTheUserLogInWithTheNewOne() {
        ConversationsActivity activity = start();
        selectOption(openOptions(activity), 0);
        ((EditText) activity.findViewById(R.id.profile_current_password)).setText(password);
        ((EditText) activity.findViewById(R.id.profile_new_password)).setText("new-" + password);
        // The server answers asynchronously, and the success toast is the signal that the change
        // is done.
        activity.findViewById(R.id.profile_change_password).performClick();
        waitUntil(() -> activity.getString(R.string.profile_changePasswordSuccess_msg).equals(ShadowToast.getTextOfLatestToast()));

        // Logging in with the new password must now succeed.
        assertTrue(login(phone, "new-" + password));
    }

    @Test
    public void wrongCurrentPasswordIsRefused() {
        ConversationsActivity activity = start();
        selectOption(openOptions(activity), 0);
        ((EditText) activity.findViewById(R.id.profile_current_password)).setText("wrong-" + password);
        ((EditText) activity.findViewById(R.id.profile_new_password)).setText("new-" + password);
        activity.findViewById(R.id.profile_change_password).performClick();
        waitUntil(() -> activity.getString(R.string.profile_changePasswordWrongPassword_msg).equals(ShadowToast.getTextOfLatestToast()));

        // After the refusal the original password must still work, which shows nothing changed on
        // the server.
        assertTrue(login(phone, password));
    }

    @Test
    public void logoutReturnsToTheAccessScreen() {
        // A later start: permissions granted, their explanations seen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS);
        AppUtils.setBooleanPref("permission_contact_explanation_pref_key", true);
        AppUtils.setBooleanPref("permission_sms_explanation_pref_key", true);
        // With its permissions and their explanations already settled, StartUpActivity goes
        // straight on to ConversationsActivity; that intent is reused to start the screen.
        startUpController = Robolectric.buildActivity(StartUpActivity.class).setup();
        StartUpActivity startUp = startUpController.get();
        idle(100);
        Intent intent = shadowOf(startUp).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), intent.getComponent().getClassName());

        controller = Robolectric.buildActivity(ConversationsActivity.class, intent).setup();
        ConversationsActivity activity = controller.get();
        idle(100);
        selectOption(openOptions(activity), 0);
        activity.findViewById(R.id.profile_logout).performClick();
        waitUntil(activity::isFinishing);
        // The screen must finish with result code 101, and the user must be logged out.
        assertEquals(101, shadowOf(activity).getResultCode());
        assertFalse(UserManager.getInstance().isLoggedIn());

        // receiveResult hands the finished screen's result to the start screen, which must then
        // show the access screen's logo.
        shadowOf(startUp).receiveResult(intent, shadowOf(activity).getResultCode(), null);
        idle(100);
        assertNotNull(startUp.findViewById(R.id.access_logo));
    }

    // ---- the screen

    private ConversationsActivity start() {
        // setup runs the activity through create, start and resume; the 100 ms idle lets work
        // posted during those steps run.
        controller = Robolectric.buildActivity(ConversationsActivity.class).setup();
        idle(100);
        return controller.get();
    }

    private static List<String> rowNames(ConversationsActivity activity) {
        // The short idle comes first because waitUntil calls this repeatedly, and the rows are
        // updated on the main looper.
        idle(50);
        List<String> names = new ArrayList<>();
        ListView list = activity.conversationList;
        // Only rows currently laid out are read; the list may still be null before the screen
        // finishes creating it.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.conversation_item_name);
            if (name != null) {
                names.add(((android.widget.TextView) name).getText().toString());
            }
        }
        return names;
    }

    private static View rowOf(ConversationsActivity activity, String name) {
        ListView list = activity.conversationList;
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.conversation_item_name);
            if (text != null && ((android.widget.TextView) text).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Throws rather than returning null, since callers use the row at once.
        throw new AssertionError("no row for " + name);
    }

    private static View rowTagged(ConversationsActivity activity, String conversationId) {
        idle(50);
        ListView list = activity.conversationList;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (conversationId.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        // Null means the row is not shown yet; waitUntil polls until some row carries the tag.
        return null;
    }

    /**
     * A finger moved from (x1, y1) to (x2, y2) on the screen, in steps.
     */
    private static void drag(ConversationsActivity activity, int x1, int y1, int x2, int y2) {
        // Events go to the decor view, so they pass through the same dispatch as a real finger and
        // parents such as the refresh layout can intercept them.
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten moves are sent 16 ms apart, each at i/10 of the way; for a drag from y 300 to 900,
        // move 3 lands at 300 + 600 * 3 / 10 = 480.
        for (int i = 1; i <= 10; i++) {
            idle(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        // The 500 ms idle lets any swipe, fling or refresh started by the release run.
        idle(500);
    }

    private static ListView openOptions(ConversationsActivity activity) {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.conversation_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked, not just one.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle(500);
        // Returns null if no options list appeared.
        return (ListView) activity.findViewById(R.id.options_list);
    }

    private static void selectOption(ListView options, int position) {
        // The row view is built fresh from the adapter, so the option does not need to be visible
        // on screen.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        idle(500);
    }

    private static android.support.v4.app.Fragment topOption(ConversationsActivity activity) {
        // Options pages live in their own frame, separate from the conversation frame that holds
        // the player.
        return activity.getSupportFragmentManager().findFragmentById(R.id.conversation_option_frame);
    }

    private static void back(ConversationsActivity activity) {
        activity.onBackPressed();
        idle(500);
    }

    private static String lineWidthText(ListView preferences) {
        // Row 0 is read from a new adapter view, so its text reflects the preference as currently
        // stored.
        View row = preferences.getAdapter().getView(0, null, preferences);
        return ((android.widget.TextView) row.findViewById(R.id.preference_item_description)).getText().toString();
    }

    // ---- other users on the server

    /**
     * A new user sends a sketch to the given phone; returns the sender's number.
     */
    private static String sendFromNewUser(String to) throws Exception {
        // registerOther returns the new sender's token, which is used to send the sketch to the
        // given number as a new conversation, passed as null.
        String sender = newPhone();
        sendSketch(registerOther(sender), to, null);
        return sender;
    }
}
