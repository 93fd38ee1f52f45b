package com.lantadex.drawingwear;

import android.content.Context;
import android.content.ContextWrapper;

import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static com.lantadex.drawing.GmsTestSupport.*;

/**
 * The phone program that answers the watch over the data layer stand-in. The watch tests run
 * under CiaoWearApplication, so the phone's own Application is started beside it in the same
 * process, then a user is logged in on the backend stand-in.
 */
public class PhoneSide {

    public final String friend;
    public final String friendToken;
    public final String conversation;

    /** The logged-in user has one conversation with Bea (in the address book), who sent it the given number of sketches, loaded on the phone. */
    public PhoneSide(int sketches) throws Exception {
        CiaoApplication phone = new CiaoApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(phone, RuntimeEnvironment.getApplication());
        phone.onCreate();

        String me = newPhone();
        friend = newPhone();
        friendToken = registerOther(friend);
        addressBook("Bea", friend);
        registerWithApp(me);
        String sent = sendSketch(friendToken, me, null);
        for (int i = 1; i < sketches; i++) {
            sendSketch(friendToken, me, sent);
        }
        conversation = sent;

        // The phone loads the conversation's messages, as on the push for them.
        final boolean[] loaded = new boolean[1];
        ConversationManager.getInstance().loadConversations(false, null);
        ConversationManager.getInstance().refreshConversation(conversation, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                loaded[0] = true;
            }
        });
        waitUntil(() -> loaded[0]);
    }
}
