package com.lantadex.drawing.painter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.DatabaseManager;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.dao.ConversationDao;
import com.lantadex.drawing.dao.DaoSession;
import com.lantadex.drawing.dao.UnreadMessageDao;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.net.ConversationMapper;
import com.lantadex.drawing.net.GetMessagesResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.ApiResultCallback;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;
import com.lantadex.shared.common.Stroke2;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lantadex.drawing.GmsTestSupport.addressBook;
import static com.lantadex.drawing.GmsTestSupport.fetch;
import static com.lantadex.drawing.GmsTestSupport.idle;
import static com.lantadex.drawing.GmsTestSupport.newPhone;
import static com.lantadex.drawing.GmsTestSupport.registerWithApp;
import static com.lantadex.drawing.GmsTestSupport.resetApp;
import static com.lantadex.drawing.GmsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerFragmentTest {

    private String phoneA;
    private String phoneB;
    private String tokenB;
    private String conversationId;
    private ConversationsActivity activity;

    @Before
    public void setUp() throws Exception {
        phoneA = newPhone();
        phoneB = newPhone();

        // The second user signs up and sends two sketches to the first: one on yellow, one over a
        // photo.
        tokenB = registerWithApp(phoneB);
        send(phoneA, sketch("color", "#FFEB3B", Color.RED, 2));
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        final String[] key = new String[1];
        S3ImageManager.getInstance().uploadImage(photo, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                key[0] = success ? (String) result : "";
            }
        });
        waitUntil(() -> key[0] != null);
        send(phoneA, sketch("s3_resource", key[0], Color.BLACK, 3));
        UserManager.getInstance().performLocalLogout(null);
        tearDown();

        // The first user signs up on this device and opens the list
        addressBook("Bea", phoneB);
        registerWithApp(phoneA);
        activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        waitUntil(() -> {
            for (int i = 0; i < ConversationManager.getInstance().getConversationCount(); i++) {
                String id = ConversationManager.getInstance().getConversationIdAt(i);
                // A conversation the sync is still adding has no contacts yet
                String[] contacts = ConversationManager.getInstance().getContacts(id);
                if (contacts != null && Arrays.asList(contacts).contains(phoneB)) {
                    conversationId = id;
                }
            }
            return conversationId != null && list().getAdapter() != null;
        });
    }

    @After
    public void tearDown() {
        S3ImageManager.resetInstance();
        resetApp();
    }

    @Test
    public void openingReplaysTheFirstSketchOverItsBackground() throws Exception {
        assertEquals(2, ConversationManager.getInstance().getUnreadCount(conversationId));

        final PlayerFragment player = open();

        assertEquals(2, player.message.strokes.size());
        assertEquals(Color.parseColor("#FFEB3B"), ((ColorDrawable) player.playerView.layouts[1].getBackground()).getColor());
        // The replay has drawn the red stroke across the card
        View showtime = player.playerView.layouts[1].getChildAt(1);
        Bitmap drawn = Bitmap.createBitmap(showtime.getWidth(), showtime.getHeight(), Bitmap.Config.ARGB_8888);
        showtime.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(showtime.getWidth() / 2, (int) (0.3f * showtime.getWidth())));
        assertTrue(player.rootLayout.findViewById(R.id.play_next_container).isEnabled());
    }

    @Test
    public void aReplayAfterAStoppedOneDrawsItsStrokes() throws Exception {
        ShowtimeView showtime = new ShowtimeView(activity, sketch("color", "#FFEB3B", Color.RED, 1));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(showtime, new ViewGroup.LayoutParams(300, 300));
        idle(100);
        final AtomicInteger ended = new AtomicInteger();
        showtime.startDrawing(ended::incrementAndGet);
        idle(0);
        showtime.stop(0);
        waitUntil(() -> ended.get() == 1);

        showtime.startDrawing(ended::incrementAndGet);
        waitUntil(() -> ended.get() == 2);
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        showtime.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(150, 90));
    }

    @Test
    public void nextShowsTheSecondSketchOverItsPhoto() throws Exception {
        final PlayerFragment player = open();

        player.rootLayout.findViewById(R.id.play_next_container).performClick();
        waitUntil(() -> player.message.strokes.size() == 3 && !player.playerView.isLoading());

        // The second card is back in place, straight, and a swipe that springs back leaves it so
        swipe(player.playerView, 0.1f);
        idle(500);
        assertEquals(0, player.playerView.getScrollX());
        assertEquals(0.0f, player.playerView.layouts[1].getRotation(), 0.0f);
        Bitmap background = ((BitmapDrawable) player.playerView.backgroundImageView.getDrawable()).getBitmap();
        // The photo came back from the bucket as a JPEG: blue, within its rounding
        int pixel = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
        assertEquals(1, unreadInDatabase());
        assertTrue(!player.rootLayout.findViewById(R.id.play_next_container).isEnabled());
    }

    @Test
    public void passingTheLastMarksThemReadOnServerAndInDatabase() throws Exception {
        final PlayerFragment player = open();
        player.rootLayout.findViewById(R.id.play_next_container).performClick();
        waitUntil(() -> player.message.strokes.size() == 3 && !player.playerView.isLoading());

        swipe(player.playerView);
        waitUntil(() -> player.fabView.getState() == 4);

        assertEquals(0, unreadInDatabase());
        final GetMessagesResponseMapper[] incoming = new GetMessagesResponseMapper[1];
        ApiRequestQueue.getInstance().getMessages(new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, AppError error) {
                incoming[0] = (GetMessagesResponseMapper) response;
            }
        });
        waitUntil(() -> incoming[0] != null);
        for (ConversationMapper conversation : incoming[0].getConversations()) {
            assertTrue(!conversation.getConversationId().equals(conversationId));
        }
    }

    @Test
    public void replySendsADrawingIntoTheSameConversation() throws Exception {
        final PlayerFragment player = open();
        player.rootLayout.findViewById(R.id.play_next_container).performClick();
        waitUntil(() -> player.message.strokes.size() == 3 && !player.playerView.isLoading());
        swipe(player.playerView);
        waitUntil(() -> player.fabView.getState() == 4);

        // Reply: the painter opens over the message with the first-run hints; once they are
        // tapped through, draw a stroke and send it
        player.fabView.getFABView().performClick();
        waitUntil(() -> player.paintFragment != null && player.paintFragment.paintView != null && !player.busy);
        for (int hint = 0; hint < 3; hint++) {
            waitUntil(() -> player.fabView.findViewById(R.id.hintsLayout) != null);
            player.fabView.findViewById(R.id.hintsLayout).performClick();
            idle(500);
        }
        waitUntil(() -> !player.paintFragment.showHints);
        swipe(player.paintFragment.paintView);
        final PaintFragment painter = player.paintFragment;
        player.fabView.getFABView().performClick();
        assertTrue(painter.isSending);
        waitUntil(() -> !painter.isSending);

        // The second user finds the reply in the conversation
        JSONArray unread = fetch(tokenB, conversationId);
        assertEquals(1, unread.length());
        assertEquals(phoneA, unread.getJSONObject(0).getString("sender"));
    }

    @Test
    public void shareWritesAnMp4AndFiresAShareIntent() throws Exception {
        final PlayerFragment player = open();

        ((Toolbar) player.rootLayout.findViewById(R.id.player_view_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_share_play, 0);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // 30 frames a second over the 600 ms the two strokes take: frames at 0, 33, ... 600 ms
        assertEquals("30/1,19", sharedVideoFrames());
    }

    @Test
    public void aStrokeStillBuildingWhenTheTimeRunsOutEndsTheVideoWithOneMoreFrame() throws Exception {
        // Ten points 10 ms apart: the frame at 67 ms leaves the stroke two points short of its end,
        // with a shorter stroke still to come
        ArrayList<CPointF> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            points.add(new CPointF(0.1f + 0.08f * i, 0.5f, 10 * i));
        }
        ArrayList<CPointF> tick = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tick.add(new CPointF(0.1f, 0.8f + 0.05f * i, 100 + i));
        }
        ArrayList<Stroke2> strokes = new ArrayList<>();
        strokes.add(new Stroke2(points, Color.RED, 0.05f, false));
        strokes.add(new Stroke2(tick, Color.BLUE, 0.05f, false));

        PlayerView.generateVideo(activity, 30, new Sketch(0, 0, 0, strokes, "color", "#FFEB3B"), true, null);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Frames at 0, 33 and 67 ms, then the one that finishes the stroke
        String video = ((Uri) shadowOf(activity).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        assertEquals("30/1,4", sharedVideoFrames());
        // which shows it red to its end on the yellow card (48 px margin, 384 px card)
        File last = File.createTempFile("last", ".png");
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", video, "-vf", "select=eq(n\\,3)", "-frames:v", "1", last.getPath()).start().waitFor();
        int end = javax.imageio.ImageIO.read(last).getRGB(48 + (int) (0.78f * 384), 48 + 192);
        assertTrue(Color.red(end) > 200 && Color.green(end) < 100);
    }

    /**
     * The frame rate and frame count of the video that the share intent hands on.
     */
    private String sharedVideoFrames() throws Exception {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File video = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames,r_frame_rate", "-of", "csv=p=0", video.getPath()).start();
        String line = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        probe.waitFor();
        assertNotNull(line);
        return line.trim();
    }

    /**
     * Tap the conversation of the second user in the list; returns the player once it has
     * replayed the first message.
     */
    private PlayerFragment open() throws Exception {
        ListView list = list();
        int position = ConversationManager.getInstance().getConversationIndex(conversationId) + 1;
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        waitUntil(() -> player() != null && player().message != null && player().hasReplied);
        return player();
    }

    private PlayerFragment player() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.conversation_frame);
        return fragment instanceof PlayerFragment ? (PlayerFragment) fragment : null;
    }

    private long unreadInDatabase() {
        DaoSession db = DatabaseManager.getInstance().getSession();
        long conversation = db.getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.ConversationID.eq(conversationId),
                        ConversationDao.Properties.UserFK.eq(UserManager.getInstance().getUserById(UserManager.getInstance().getUserId()).getId()))
                .unique().getId();
        return db.getUnreadMessageDao().queryBuilder().where(UnreadMessageDao.Properties.ConversationFK.eq(conversation)).count();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.conversation_list);
    }

    /**
     * A finger stroke from right to left across the view
     */
    private void swipe(View view) {
        swipe(view, 0.6f);
    }

    private void swipe(View view, float length) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, view.getWidth() * (0.8f - length / 5 * i), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, view.getWidth() * (0.8f - length), y, 0));
    }

    private static Sketch sketch(String backgroundType, String backgroundValue, int color, int strokes) {
        ArrayList<Stroke2> list = new ArrayList<>();
        for (int s = 0; s < strokes; s++) {
            ArrayList<CPointF> points = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                points.add(new CPointF(0.1f + 0.08f * i, 0.3f + 0.2f * s, 30 * i));
            }
            list.add(new Stroke2(points, color, 0.05f, false));
        }
        return new Sketch(0, 0, 0, list, backgroundType, backgroundValue);
    }

    private static void send(String to, Sketch sketch) throws Exception {
        final Boolean[] sent = new Boolean[1];
        ArrayList<String> contacts = new ArrayList<>(Arrays.asList(to));
        ConversationManager.getInstance().sendMessage("", contacts, sketch, ConversationManager.getInstance().nextColor(), new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                sent[0] = success;
            }
        });
        waitUntil(() -> sent[0] != null);
        assertTrue(sent[0]);
    }
}
