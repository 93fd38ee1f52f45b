/*
 * Registers a new account through the app and starts the conversations screen. It then waits until
 * the push token is stored in the aps_token preference and checks that the server holds the same
 * token for that number.
 */
package com.lantadex.drawing.conversation;

import com.lantadex.drawing.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;

/** ConversationsActivity gets a GCM token and registers it with the server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTokenTest {

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void serverHoldsThePushTokenAfterConversationsStart() {
        String me = newPhone();
        registerWithApp(me);

        Robolectric.buildActivity(ConversationsActivity.class).setup();

        // The token arrives asynchronously, so the test waits for the preference before comparing
        // it with the server's copy.
        waitUntil(() -> AppUtils.getPref("aps_token") != null);
        assertEquals(AppUtils.getPref("aps_token"), BackendServer.pushToken(me));
    }
}
