/*
 * Plays a one-stroke message in PlayActivity under Robolectric and checks two things. First, the
 * painter opened by New closes the player once that painter is destroyed. Second, playing again
 * after a stop draws the stroke again, which is checked by rendering the ShowtimeView into a
 * bitmap. playIntent builds the message with the shared Message and Stroke classes, so the player
 * reads the same JSON the painter sends. showtime() finds the view by walking the view tree. The
 * app is reset after each test.
 */
package com.lantadex.drawingwear.play;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lantadex.drawing.R;
import com.lantadex.drawingwear.DataItemRecorder;
import com.lantadex.drawingwear.PhoneSide;
import com.lantadex.drawingwear.paint.PaintActivity;
import com.lantadex.drawingwear.utils.CiaoWearApplication;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Message;
import com.lantadex.shared.common.Stroke;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CiaoWearApplication.class)
public class PlayActivityTest {

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void closingTheNewDrawingStartedFromThePlayerClosesThePlayer() throws Exception {
        // Each test builds its own PhoneSide; there is no shared setUp.
        PhoneSide phone = new PhoneSide(1);
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, playIntent(phone)).setup().get();

        // New opens the painter for the conversation, without the message.
        player.onNewClick();
        // The painter is started as a new activity from the player, so its intent is read from the
        // player's shadow.
        Intent paint = shadowOf(player).getNextStartedActivity();
        assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
        assertEquals(phone.conversation, paint.getStringExtra("conversation_id"));
        assertFalse(paint.hasExtra("message_json"));

        ActivityController<PaintActivity> painter = Robolectric.buildActivity(PaintActivity.class, paint).setup();
        // The player stays open while the painter lives; only the painter's destruction should
        // close it.
        assertFalse(player.isFinishing());
        painter.pause().stop().destroy();
        // Runs any work that the painter's destruction posted to the main looper before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isFinishing());
    }

    /**
     * Native graphics makes Canvas drawing set real pixels; without it the bitmap check below
     * could not see the stroke.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void replayAfterAStopDrawsTheStrokesAgain() throws Exception {
        PhoneSide phone = new PhoneSide(1);
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, playIntent(phone)).setup().get();
        final ShowtimeView view = showtime(player.findViewById(R.id.play_root));
        // The first replay runs to its end and the message is consumed.
        DataItemRecorder.waitForItem("/wear/w_req_consume_message");

        // Stopping after the first replay and then playing again is the path under test.
        view.stop(1);
        // A one-element array lets the callback lambda record that the replay ended, since a
        // lambda cannot assign a local variable.
        final boolean[] done = {false};
        view.play(() -> done[0] = true);
        waitUntil(() -> done[0]);

        // The stroke runs from (.2, .2) towards (.4, .3) of the width.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Samples a point on the stroke, with both coordinates scaled by the width. On a view 320
        // px wide this is pixel (96, 80), which must be exactly the opaque stroke colour, not
        // white and not a blend.
        assertEquals(0xFF1E88E5, shown.getPixel((int) (.3f * view.getWidth()), (int) (.25f * view.getWidth())));
    }

    /** Opens the conversation's message from Bea: one blue stroke on white. */
    private static Intent playIntent(PhoneSide phone) {
        ArrayList<Stroke> strokes = new ArrayList<>();
        // Two points, at times 0 and 40, in colour 0xFF1E88E5 with size .0375.
        strokes.add(new Stroke(new ArrayList<>(Arrays.asList(new CPointF(.2f, .2f, 0), new CPointF(.6f, .4f, 40))), 0xFF1E88E5, .0375f, false));
        return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("conversation_id", phone.conversation)
                .putExtra("conversations_name", "Bea")
                .putExtra("conversations_msisdn", phone.friend)
                .putExtra("message_count", 1)
                .putExtra("message_json", new Message(5, 0, 0, strokes, Message.BG_TYPE_COLOR, "#FFFFFF").toJSONstring())
                .putExtra("message_id", 5L)
                .putExtra("message_bg_type", Message.BG_TYPE_COLOR)
                .putExtra("message_bg", "#FFFFFF");
    }

    /**
     * Searches depth first and returns the first ShowtimeView found, or null if the tree holds
     * none.
     */
    private static ShowtimeView showtime(View view) {
        if (view instanceof ShowtimeView) {
            return (ShowtimeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowtimeView found = showtime(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
