/*
 * Sets up the phone side for the watch tests: the recorder is installed, CiaoApplication is
 * started beside the watch application, and a conversation is filled with sketches sent from the
 * friend's token to me. The constructor blocks until the phone has refreshed that conversation.
 */
package com.lantadex.drawingwear;

import com.lantadex.drawing.utils.CiaoApplication;

import static com.lantadex.drawing.GmsTestSupport.*;

/**
 * The phone program that answers the watch over the data layer stand-in. The watch tests run
 * under CiaoWearApplication, so the phone's own Application is started beside it in the same
 * process, then a user is logged in on the backend stand-in. The recorder of data items is
 * installed first.
 */
public class PhoneSide {

    public final String me;
    public final String friend;
    public final String conversation;

    /** The logged-in user has one conversation with Bea (in the address book), who sent it the given number of sketches, loaded on the phone. */
    public PhoneSide(int sketches) throws Exception {
        DataItemRecorder.install();
        startBeside(new CiaoApplication());

        Users users = new Users();
        me = users.me;
        friend = users.friend;
        // A null conversation makes sendSketch start a new one; the id it returns is reused for
        // every later sketch.
        conversation = sendSketch(users.friendToken, users.me, null);
        // Starts at 1 because the first sketch is already sent, so PhoneSide(2) sends one more.
        for (int i = 1; i < sketches; i++) {
            sendSketch(users.friendToken, users.me, conversation);
        }

        // The phone loads the conversation's messages, as on the push for them.
        refreshConversation(conversation);
    }
}
