/*
 * Sends the notification-opened broadcast that the app's receiver listens for, with a campaign id
 * extra. It then runs the main looper so the receiver executes. Finally it checks the activity
 * that was started: ConversationsActivity, with a source extra naming where the start came from.
 */
package com.lantadex.drawing.appboy;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lantadex.drawing.conversation.ConversationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An opened Appboy push starts ConversationsActivity, marked as coming from Appboy. */
@RunWith(RobolectricTestRunner.class)
public class AppboyBroadcastReceiverTest {

    @Test
    public void openedPushStartsConversations() {
        Context app = RuntimeEnvironment.getApplication();

        // The action string begins with the app's own package name, and the cid extra carries a
        // campaign id.
        app.sendBroadcast(new Intent(app.getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED").putExtra("cid", "campaign-1"));
        // Broadcasts are delivered through the main looper, so it has to be idled before any
        // started activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConversationsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Appboy", started.getStringExtra("source"));
    }
}
