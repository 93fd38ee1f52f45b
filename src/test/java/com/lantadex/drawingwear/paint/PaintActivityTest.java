/*
 * Drives the watch painter under Robolectric: choosing a stroke colour and size in the
 * StrokesActivity chooser, drawing with synthetic touch events, undo, and send. A send is checked
 * at the data layer by waiting for the item on the send-message path and parsing its message JSON
 * back into a Message. Point x values in that message are fractions of the PaintView width. Other
 * tests cover the chooser surviving recreation, a send answered after the painter is gone, and a
 * send with nothing drawn. Each test gets a fresh PhoneSide and a reset app.
 */
package com.lantadex.drawingwear.paint;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.google.android.gms.wearable.DataMap;
import com.lantadex.drawing.R;
import com.lantadex.drawingwear.DataItemRecorder;
import com.lantadex.drawingwear.PhoneSide;
import com.lantadex.drawingwear.utils.CiaoWearApplication;
import com.lantadex.shared.common.Message;
import com.lantadex.shared.common.Stroke;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CiaoWearApplication.class)
public class PaintActivityTest {

    private Context app;
    /**
     * Supplies the conversation id and friend address that the painter intents carry and that the
     * sent item is compared with.
     */
    private PhoneSide phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = new PhoneSide(1);
    }

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void strokeColourAndSizeChosenThenSendPutsTheSketchAndConfirms() throws Exception {
        final PaintActivity activity = Robolectric.buildActivity(PaintActivity.class, painter()).setup().get();
        PaintView paintView = paintView(activity);

        // The stroke button opens the chooser; a colour and a size are tapped there.
        activity.findViewById(R.id.paint_stroke_button).performClick();
        // The test itself builds the chooser from the captured intent and never delivers an
        // activity result, yet the sent stroke later carries colour 6. The choice therefore
        // reaches the painter without a result passing through the test.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(StrokesActivity.class.getName(), chooser.getComponent().getClassName());
        ActivityController<StrokesActivity> strokes = Robolectric.buildActivity(StrokesActivity.class, chooser).setup();
        // Like the conversations list, each list's first child is the parent of the rows, so
        // getChildAt(0) reaches the rows themselves.
        ViewGroup colours = (ViewGroup) ((ViewGroup) strokes.get().findViewById(R.id.strokes_color_list)).getChildAt(0);
        ViewGroup sizes = (ViewGroup) ((ViewGroup) strokes.get().findViewById(R.id.strokes_size_list)).getChildAt(0);
        // Colour row 6 is matched later against OPTIONS_COLORS[6], and size row 0 must show up as
        // a stroke size of .02 in the sent message.
        colours.getChildAt(6).performClick();
        sizes.getChildAt(0).performClick();
        // Runs the work the clicks posted to the main looper before the checked state is read;
        // without it the rows may not yet show as checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped rows come to the centre, which shows them checked
        assertEquals(6, checkedRow(colours, R.id.color_choice_icon));
        assertEquals(0, checkedRow(sizes, R.id.stroke_choice_icon));
        // Closing the chooser and idling lets whatever it does on its way out finish before
        // drawing starts.
        strokes.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // One stroke across the drawing.
        long t = SystemClock.uptimeMillis();
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 50, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 70, 0));
        // The UP repeats the last MOVE's position, and the test expects it to add no fourth point,
        // so the stroke has three points.
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 70, 0));

        activity.findViewById(R.id.paint_send_button).performClick();
        // Waits for the item put on the send-message path and returns its DataMap, so this checks
        // what really left the painter, not its view state.
        DataMap sent = DataItemRecorder.waitForItem("/wear/w_req_send_message");
        assertEquals(phone.conversation, sent.getString("conversation_id"));
        assertEquals(Arrays.asList(phone.friend), sent.getStringArrayList("conversation_recipients"));
        // The first three constructor arguments are placeholders; only the strokes parsed from
        // message_json are compared.
        Message sketch = new Message(0L, "", 0, new JSONObject(sent.getDataMap("message").getString("message_json")));
        assertEquals(1, sketch.strokes.size());
        Stroke stroke = sketch.strokes.get(0);
        assertEquals(StrokesFragment.OPTIONS_COLORS[6], stroke.color);
        assertEquals(.02f, stroke.size, 0f);
        assertEquals(3, stroke.points.size());
        // x is stored as a fraction of the view width. For example, the DOWN at 20 px on a 200 px
        // wide view gives 0.1.
        assertEquals(20f / paintView.getWidth(), stroke.points.get(0).x, .0001f);

        // The confirmation shows the success.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The confirmation starts only after the send is answered, so the test waits with peek,
        // which leaves the intent queued for getNextStartedActivity.
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // Defaulting to 0 makes a missing animation extra fail the comparison.
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals(app.getString(R.string.paint_confirmation_send_message), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
    }

    @Test
    public void strokeCancelledMidwayIsKeptAndUndoTakesTheNextOne() throws Exception {
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class, painter()).setup().get();
        PaintView paintView = paintView(activity);

        // The first stroke is cancelled (as when a parent takes the gesture), then a second is drawn.
        long t = SystemClock.uptimeMillis();
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 50, 0));
        // The first stroke gets only DOWN and MOVE before the CANCEL, so if it is kept it has two
        // points.
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, 60, 50, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 150, 150, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_MOVE, 200, 180, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 140, MotionEvent.ACTION_UP, 200, 180, 0));

        // Undo takes the second stroke; the first is what is sent.
        activity.findViewById(R.id.paint_undo_button).performClick();
        // Both strokes have two points, so this count only shows that one two-point stroke
        // remains. The x check below tells which one survived.
        assertEquals(2, paintView.getNumberOfPoints());
        activity.findViewById(R.id.paint_send_button).performClick();
        DataMap sent = DataItemRecorder.waitForItem("/wear/w_req_send_message");
        Message sketch = new Message(0L, "", 0, new JSONObject(sent.getDataMap("message").getString("message_json")));
        // One stroke sent means the cancelled stroke was kept and the undone second stroke was
        // not.
        assertEquals(1, sketch.strokes.size());
        // 20 px is the cancelled stroke's start. The undone stroke began at 150 px, so a wrong
        // undo would fail here.
        assertEquals(20f / paintView.getWidth(), sketch.strokes.get(0).points.get(0).x, .0001f);
    }

    @Test
    public void strokeChooserRecreatedShowsOneChooserWithTheTappedColour() {
        // Builds the chooser directly with the extras the painter passes: the current colour (row
        // 0), a stroke scale and the conversation colour. Because the starting colour is row 0,
        // checking row 6 after recreation shows the tap survived, not the extra.
        Intent chooser = new Intent(app, StrokesActivity.class)
                .putExtra("paint_color", StrokesFragment.OPTIONS_COLORS[0])
                .putExtra("paint_stroke_scale", .0375f)
                .putExtra("conversations_color", 0xFFF44336);
        ActivityController<StrokesActivity> strokes = Robolectric.buildActivity(StrokesActivity.class, chooser).setup();
        ViewGroup colours = (ViewGroup) ((ViewGroup) strokes.get().findViewById(R.id.strokes_color_list)).getChildAt(0);
        colours.getChildAt(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A configuration change recreates the chooser.
        strokes.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child after recreation. A second chooser added on top of the restored one
        // would make the count 2.
        assertEquals(1, ((ViewGroup) strokes.get().findViewById(R.id.strokes_frame)).getChildCount());
        // The rows are looked up again because recreate builds a new activity, and the old
        // references belong to the destroyed one.
        colours = (ViewGroup) ((ViewGroup) strokes.get().findViewById(R.id.strokes_color_list)).getChildAt(0);
        assertEquals(6, checkedRow(colours, R.id.color_choice_icon));
    }

    @Test
    public void sendAnsweredAfterThePainterClosedConfirmsNothing() throws Exception {
        ActivityController<PaintActivity> painter = Robolectric.buildActivity(PaintActivity.class, painter()).setup();
        PaintView paintView = paintView(painter.get());
        long t = SystemClock.uptimeMillis();
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // A DOWN and an UP at the same point are enough for a stroke, so the send is not the empty
        // case that sendWithoutStrokesSendsNothing covers.
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 20, 0));

        // The user leaves the painter before the data layer answers the send.
        painter.get().findViewById(R.id.paint_send_button).performClick();
        // The painter is destroyed right after the click, before the send can be answered.
        painter.pause().stop().destroy();
        // The send item still arrives, so the send went through. Idling then runs the answer's
        // handling on the main looper while the painter is already gone.
        assertNotNull(DataItemRecorder.waitForItem("/wear/w_req_send_message"));
        shadowOf(Looper.getMainLooper()).idle();

        // Null means the destroyed painter started no confirmation.
        assertNull(shadowOf(painter.get()).getNextStartedActivity());
    }

    /** The painter for the conversation with Bea, as the conversations list opens it. */
    private Intent painter() {
        return new Intent(app, PaintActivity.class)
                .putExtra("conversation_id", phone.conversation)
                .putExtra("conversations_name", "Bea")
                .putExtra("conversations_msisdn", phone.friend)
                .putExtra("conversations_color", 0xFFF44336)
                .putExtra("fromConversations", true);
    }

    /**
     * The PaintView is the card's second child. It must be laid out first because the assertions
     * divide expected pixel positions by getWidth().
     */
    private static PaintView paintView(PaintActivity activity) {
        final CardView card = (CardView) activity.findViewById(R.id.paintView);
        waitUntil(() -> card.getChildAt(1).getWidth() > 0);
        return (PaintView) card.getChildAt(1);
    }

    /**
     * Returns the index of the one row whose option view is checked, or -1 if none is. A second
     * checked row fails the assert inside the loop, so a call also proves at most one selection.
     */
    private static int checkedRow(ViewGroup rows, int option) {
        int checked = -1;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((Checkable) rows.getChildAt(i).findViewById(option)).isChecked()) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }

    @Test
    public void sendWithoutStrokesSendsNothing() {
        // Unlike painter(), this intent has no name, colour or fromConversations extra; only the
        // conversation and the recipient are given.
        Intent intent = new Intent(app, PaintActivity.class)
                .putExtra("conversation_id", phone.conversation)
                .putExtra("conversations_msisdn", phone.friend);
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class, intent).setup().get();

        activity.findViewById(R.id.paint_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No started activity and an unfinished painter mean that sending an empty drawing neither
        // confirms nor closes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
