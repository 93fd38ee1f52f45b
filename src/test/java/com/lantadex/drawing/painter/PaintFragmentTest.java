/*
 * Tests the painter end to end. setUp registers the user and puts three numbers in the address
 * book, two of them registered on the server and one not; it then logs in and marks the hints as
 * seen. openPainter starts ConversationsActivity and taps the floating button to show
 * PaintFragment. Tests draw with synthesized touches measured in fractions of the card's width,
 * pick tools, contacts and backgrounds, send through the floating button, and read over REST what
 * the receiver got from the server. A nested content provider serves one photo for the gallery
 * test and records its cursors, so the test can check they were closed.
 */
package com.lantadex.drawing.painter;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.ActionMenuView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.DatabaseManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.background.CameraBackgroundFragment;
import com.lantadex.drawing.contacts.Contact;
import com.lantadex.drawing.contacts.ContactFragment;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.custom.BottomToolbar;
import com.lantadex.drawing.options.PreferencesFragment;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.NotificationName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static com.lantadex.drawing.GmsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The painter, opened from the conversations screen of a user logged in on the backend stand-in,
 * whose address book holds two friends on the server (Anna, Bruno) and one number that is not.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintFragmentTest {

    /**
     * The logged-in user's number.
     */
    private String phone;
    private String anna;
    private String annaToken;
    /**
     * The receiver's password, used with its number to log in as the receiver and read what
     * arrived.
     */
    private String annaPassword;
    private String bruno;
    private String carla;
    private ConversationsActivity activity;
    /**
     * Set by openPainter and read by every drawing helper; null until then.
     */
    private PaintFragment painter;

    @Before
    public void setUp() throws Exception {
        phone = newPhone();
        registerOther(phone);
        // The value from pinSentTo is used as the login password.
        String password = pinSentTo(phone);
        anna = newPhone();
        annaToken = registerOther(anna);
        annaPassword = pinSentTo(anna);
        bruno = newPhone();
        registerOther(bruno);
        // This number is only put in the address book, not registered, unless a test registers it
        // later.
        carla = newPhone();
        addressBook("Anna", anna, "Bruno", bruno, "Carla", carla);
        // As at the app's start, the database is open before the login
        DatabaseManager.getInstance();
        assertTrue(login(phone, password));
        // The first-run hints have been seen
        RuntimeEnvironment.getApplication().getSharedPreferences("CiaoEY", 0).edit().putBoolean("show_hints", true).commit();
    }

    @After
    public void tearDown() {
        resetApp();
    }

    @Test
    public void strokesInTwoColoursAndSizesWithEraserAndUndoAreSentToTheServer() throws Exception {
        openPainter();
        // Five strokes are drawn with colour and size changes in between; the last one is undone,
        // leaving four to send.
        stroke(0.1f, 0.2f, 0.9f, 0.2f);
        // Colour swatch 2 is picked before the second stroke.
        pick(R.id.bottom_toolbar_color_container, R.id.bottom_toolbar_color, R.id.bottom_toolbar_color_container, 2);
        stroke(0.1f, 0.4f, 0.9f, 0.4f);
        // Size swatch 2 makes the strokes after it thicker, which the size comparison below
        // checks.
        pick(R.id.bottom_toolbar_stroke_container, R.id.bottom_toolbar_size, R.id.bottom_toolbar_size_container, 2);
        stroke(0.1f, 0.6f, 0.9f, 0.6f);
        // Swatch 7 is expected to be the eraser: the fourth stroke, a vertical line, must be sent
        // with eraser true and size 0.05.
        pick(R.id.bottom_toolbar_color_container, R.id.bottom_toolbar_color, R.id.bottom_toolbar_color_container, 7);
        stroke(0.5f, 0.1f, 0.5f, 0.7f);
        // Swatch 4 is picked for the fifth stroke, which the undo then removes.
        pick(R.id.bottom_toolbar_color_container, R.id.bottom_toolbar_color, R.id.bottom_toolbar_color_container, 4);
        stroke(0.1f, 0.8f, 0.9f, 0.8f);
        painter.rootView.findViewById(R.id.bottom_toolbar_undo_container).performClick();

        chooseContact("Anna");
        send();

        JSONArray strokes = receivedByAnna().getJSONArray("strokes");
        // Four strokes remain after the undo.
        assertEquals(4, strokes.length());
        int defaultColor = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId()).getUser_Options().getPaintColor();
        // Masking with 0xFFFFFF keeps only the RGB part and the format forces FF alpha, so a
        // colour of 0x80123456 would be written as #FF123456.
        String red = String.format("#FF%06X", 0xFFFFFF & PreferencesFragment.palette[2]);
        assertEquals(String.format("#FF%06X", 0xFFFFFF & defaultColor), strokes.getJSONObject(0).getString("color"));
        assertEquals(red, strokes.getJSONObject(1).getString("color"));
        assertEquals(red, strokes.getJSONObject(2).getString("color"));
        assertTrue(strokes.getJSONObject(3).getBoolean("eraser"));
        assertFalse(strokes.getJSONObject(2).getBoolean("eraser"));
        // The second and third strokes share a colour, so only their size tells them apart.
        assertTrue(strokes.getJSONObject(1).getDouble("size") < strokes.getJSONObject(2).getDouble("size"));
        assertEquals(0.05, strokes.getJSONObject(3).getDouble("size"), 0.0001);
        // The horizontal stroke has more than two x points, so the move events were recorded and
        // not just the stroke's ends.
        assertTrue(strokes.getJSONObject(0).getJSONObject("points").getJSONArray("x").length() > 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStrokeTakenByAParentStaysAStrokeSoUndoRedrawsTheOthersInPlace() throws Exception {
        // Native graphics mode makes drawing produce real pixels, which are sampled below.
        openPainter();
        // The first stroke ends with ACTION_CANCEL but must still count as a stroke.
        stroke(0.1f, 0.2f, 0.9f, 0.2f, MotionEvent.ACTION_CANCEL);
        stroke(0.1f, 0.5f, 0.9f, 0.5f);
        stroke(0.1f, 0.8f, 0.9f, 0.8f);
        // Undo removes only the last stroke, the one at 0.8.
        painter.rootView.findViewById(R.id.bottom_toolbar_undo_container).performClick();

        Bitmap drawn = painter.paintView.paintBitmap;
        int w = drawn.getWidth();
        // Pixels are sampled at the centre column and at y = fraction * width, the same scale
        // stroke() uses for both axes.
        assertTrue(Color.alpha(drawn.getPixel(w / 2, (int) (0.2f * w))) != 0);
        assertTrue(Color.alpha(drawn.getPixel(w / 2, (int) (0.5f * w))) != 0);
        // An empty pixel at 0.8, with pixels still set at 0.2 and 0.5, shows the canvas was
        // redrawn from the remaining strokes, the cancelled one included.
        assertEquals(0, Color.alpha(drawn.getPixel(w / 2, (int) (0.8f * w))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactPickerListsTheFriendsOnTheServerAndSearchNarrowsThem() throws Exception {
        // Past the first-access hint, the floating button shows
        sendSketch(annaToken, phone, null);
        // Only numbers registered on the server may be listed; the unregistered third number must
        // not appear.
        openPainter();
        ContactFragment picker = openContactPicker();
        waitUntil(() -> listed(picker).contains("Bruno"));
        assertTrue(listed(picker).contains("Anna"));
        assertFalse(listed(picker).contains("Carla"));

        // The avatars' placeholder shows on the white rows
        ListView list = picker.getView().findViewById(R.id.contacts_list);
        View avatar = list.getChildAt(1).findViewById(R.id.contact_photo);
        // The avatar is drawn over a white bitmap; a centre pixel that is not white shows the
        // placeholder painted something.
        Bitmap drawn = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.WHITE);
        avatar.draw(new Canvas(drawn));
        assertTrue(drawn.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) != Color.WHITE);

        // The picker lies over the painter: its search field takes a tap and the typing filters
        View field = picker.getView().findViewById(R.id.search_src_text);
        // The tap goes through the window rather than performClick, so hit testing has to reach
        // the picker's field above the painter.
        tap(field);
        // The characters become key events from the virtual keyboard map and are dispatched
        // through the activity to the focused field.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("ann".toCharArray())) {
            activity.dispatchKeyEvent(key);
        }
        waitUntil(() -> !listed(picker).contains("Bruno"));
        assertTrue(listed(picker).contains("Anna"));

        // and its menu opens by a tap; Invite starts the SMS
        android.support.v7.widget.Toolbar toolbar = picker.getView().findViewById(R.id.contacts_toolbar);
        // The last child of each ActionMenuView in the toolbar is tapped, and the overflow menu
        // must then be showing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView menu = (ActionMenuView) toolbar.getChildAt(i);
                tap(menu.getChildAt(menu.getChildCount() - 1));
            }
        }
        assertTrue(toolbar.isOverflowMenuShowing());
        // Invite is run from the menu directly and must start an ACTION_SENDTO intent.
        toolbar.getMenu().performIdentifierAction(R.id.invite_friends, 0);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aLetterSectionAgainAfterAnotherOneShowsAsASectionRow() throws Exception {
        // Sorted by name, "Ł" falls between the "L"s and has a section of its own
        String laura = newPhone();
        String lukasz = newPhone();
        String lydia = newPhone();
        registerOther(laura);
        registerOther(lukasz);
        registerOther(lydia);
        addressBook("Laura", laura, "\u0141ukasz", lukasz, "Lydia", lydia);
        openPainter();
        ContactFragment picker = openContactPicker();
        waitUntil(() -> listed(picker).contains("Lydia"));

        ListView list = picker.getView().findViewById(R.id.contacts_list);
        // Every item is checked: section titles are String items and must be disabled while
        // contacts are enabled, and building each row's view must not throw.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            boolean title = list.getAdapter().getItem(i) instanceof String;
            assertEquals(title, !list.getAdapter().isEnabled(i));
            list.getAdapter().getView(i, null, list);
        }
    }

    @Test
    public void eachToolOfTheBottomToolbarOpensItsPanelFromATapAtItsIcon() throws Exception {
        sendSketch(annaToken, phone, null);
        openPainter();
        // The panel states are read from the toolbar's own fields, so the test does not depend on
        // their values.
        BottomToolbar tools = painter.rootView.findViewById(R.id.paint_bottom_toolbar);
        int[] icons = {R.id.bottom_toolbar_bg_icon, R.id.bottom_toolbar_stroke_icon, R.id.bottom_toolbar_color_icon};
        int[] panels = {tools.stateBackground, tools.stateSize, tools.stateColor};
        for (int i = 0; i < icons.length; i++) {
            // A tap at the icon, sent through the window, must open the matching panel within a
            // 700 ms idle.
            tap(painter.rootView.findViewById(icons[i]));
            idle(700);
            assertEquals(panels[i], tools.getToolbarState());
            // A touch on the card closes the panel
            tap(painter.paintView);
            idle(700);
            assertEquals(tools.stateNone, tools.getToolbarState());
        }
    }

    @Test
    public void aFriendWhoJoinsWithinTheSyncIntervalIsListedAfterPullToRefresh() throws Exception {
        openPainter();
        ContactFragment picker = openContactPicker();
        waitUntil(() -> listed(picker).contains("Bruno"));
        // The third number registers only after the picker has loaded, so it can appear only
        // through the refresh.
        registerOther(carla);

        View refresh = picker.getView().findViewById(R.id.contacts_pull_to_refresh);
        long down = SystemClock.uptimeMillis();
        // A downward drag from y 20 to 420 in ten steps of 40 pixels, sent straight to the refresh
        // layout.
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int i = 1; i <= 10; i++) {
            idle(16);
            refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, 20 + 40 * i, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 420, 0));
        waitUntil(() -> listed(picker).contains("Carla"));
    }

    @Test
    public void aNewSessionsReadFlagsTheStoredFriendsAndARefreshForgetsARemovedContact() throws Exception {
        // The first read's sync stores Anna and Bruno as friends
        AtomicBoolean read = new AtomicBoolean();
        // The first read passes true and the second passes false; countSelected reaching 2 shows
        // that both registered friends were flagged.
        ContactManager.getInstance().pullAllContacts(true, (success, result) -> read.set(true));
        waitUntil(() -> read.get() && ContactManager.getInstance().countSelected() == 2);

        // A new session's read, with no sync after it, flags them from the database
        ContactManager.clearInstance();
        // The same flag is reused and reset, so the wait below sees only the new read's callback.
        read.set(false);
        ContactManager.getInstance().pullAllContacts(false, (success, result) -> read.set(true));
        waitUntil(read::get);
        assertEquals(2, ContactManager.getInstance().countSelected());

        // Carla leaves the address book
        assertEquals("Carla", ContactManager.getInstance().getDisplayName(carla));
        // Rewriting the address book changes nothing until the content-observer notification below
        // is posted; the listener then waits for the manager's own change notification.
        addressBook("Anna", anna, "Bruno", bruno);
        AtomicBoolean changed = new AtomicBoolean();
        NotificationCenter.getInstance().addListener((name, info) -> changed.set(true), NotificationName.NotificationContactsManagerDidChangeAddressBook);
        NotificationCenter.getInstance().postNotification(NotificationName.NotificationContentObserverDidChangeAddressBook, null);
        waitUntil(changed::get);
        // The removed number is now outside the contacts, while the two registered friends stay
        // selected.
        assertTrue(ContactManager.getInstance().isNotInContacts(carla));
        assertEquals(2, ContactManager.getInstance().countSelected());
    }

    @Test
    public void sendWithoutAContactShowsTheErrorAndSendsOnceOneIsPicked() throws Exception {
        openPainter();
        stroke(0.2f, 0.2f, 0.8f, 0.8f);
        // The friends synced when the conversations screen started
        waitUntil(() -> ContactManager.getInstance().contactsLoaded && ContactManager.getInstance().countSelected() > 0);

        // Sending with no contact must show the error toast and open the picker, which
        // contactPicker then finds.
        send();
        assertEquals(activity.getString(R.string.sendMessage_noContactSelectedError_msg), ShadowToast.getTextOfLatestToast());
        ContactFragment picker = contactPicker();
        waitUntil(() -> listed(picker).contains("Anna"));
        // Picking a contact after the error is expected to send at once; no second send() call is
        // made.
        pickListed(picker, "Anna");

        assertEquals(1, receivedByAnna().getJSONArray("strokes").length());
    }

    @Test
    public void theFirstStrokeGoesOnWhileBackClosesThePainterWithItsSoundPlaying() {
        openPainter();
        View view = painter.paintView;
        float w = view.getWidth();
        long down = SystemClock.uptimeMillis();
        // The stroke starts and moves before back is pressed; its last move and up arrive after
        // back, while the painter is closing.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0.2f * w, 0.2f * w, 0));
        idle(16);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0.4f * w, 0.3f * w, 0));

        // Back is pressed while the stroke is still in progress.
        activity.onBackPressed();
        idle(16);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0.6f * w, 0.4f * w, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.6f * w, 0.4f * w, 0));
        idle(1000);
        // The conversation frame must end up empty: the painter closes despite the stroke that was
        // under way.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.conversation_frame));
    }

    @Test
    public void aGalleryPhotoIsUploadedAndTheMessageNamesItsKey() throws Exception {
        // The photo and the cursor list are static on the provider, so both are set before it is
        // registered under the media authority.
        Gallery.photo = jpeg();
        Gallery.cursors.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        openPainter();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_container).performClick();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_gallery_container).performClick();
        // Storage is asked for, and granting it opens the gallery
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED; calling the activity's handler directly
        // completes the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle(1000);

        View gallery = activity.getSupportFragmentManager().findFragmentById(R.id.painter_bg_selector_frame).getView();
        android.widget.GridView grid = gallery.findViewById(R.id.gallery_bg_gridView);
        waitUntil(() -> grid.getChildCount() > 0);
        // The gallery's query is read and closed
        assertFalse(Gallery.cursors.isEmpty());
        for (Cursor cursor : Gallery.cursors) {
            assertTrue(cursor.isClosed());
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle(1000);
        gallery.findViewById(R.id.gallery_bg_selector_confirm_button).performClick();
        idle(1000);
        // The chosen photo is recorded in backgroundValue as a path ending in .jpg.
        assertTrue(painter.backgroundValue.endsWith(".jpg"));
        stroke(0.2f, 0.2f, 0.8f, 0.8f);

        chooseContact("Anna");
        send();
        JSONObject background = receivedByAnna().getJSONObject("background");
        // A photo background is sent as an uploaded resource, and its key must download again.
        assertEquals("s3_resource", background.getString("type"));
        String key = background.getJSONObject("info").getString("resource_key");
        final AtomicReference<Boolean> downloaded = new AtomicReference<>();
        // downloadImage reports through the callback; the AtomicReference stays null until it has
        // answered.
        S3ImageManager.getInstance().downloadImage(key, new Callback() {
            @Override
            public void onComplete(Boolean success, Object data) {
                downloaded.set(success);
            }
        });
        waitUntil(() -> downloaded.get() != null);
        assertTrue(downloaded.get());
    }

    @Test
    public void aColourBackgroundIsSentWithTheMessage() throws Exception {
        openPainter();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_container).performClick();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_background_container).performClick();
        idle(1000);
        View colours = activity.getSupportFragmentManager().findFragmentById(R.id.painter_bg_selector_frame).getView();
        android.widget.GridView grid = colours.findViewById(R.id.color_bg_gridView);
        // The swatch at grid index 1 is picked.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(1000);
        stroke(0.2f, 0.2f, 0.8f, 0.8f);

        chooseContact("Anna");
        send();
        JSONObject background = receivedByAnna().getJSONObject("background");
        assertEquals("color", background.getString("type"));
        int[] palette = activity.getResources().getIntArray(R.array.ciao_palette);
        // The sent hex is #RRGGBB without alpha, and grid index 1 is expected to be the palette's
        // second to last colour.
        assertEquals(String.format("#%06X", 0xFFFFFF & palette[palette.length - 2]), background.getJSONObject("info").getString("hex"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aCameraPhotoBecomesTheBackground() {
        // A back-facing camera is registered with the shadow, so there is one for the fragment to
        // open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openPainter();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_container).performClick();
        painter.rootView.findViewById(R.id.bottom_toolbar_bg_camera_container).performClick();
        idle(1000);
        CameraBackgroundFragment camera = (CameraBackgroundFragment) activity.getSupportFragmentManager().findFragmentById(R.id.painter_bg_selector_frame);
        // The back camera is opened on a worker, then its preview starts on the main thread
        waitUntil(() -> {
            // The camera field inside cameraController is read by reflection, because the test has
            // no other way to reach it.
            Camera opened = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "cameraController"), "camera");
            return opened != null && shadowOf(opened).isPreviewing();
        });
        idle(500);

        ((FABView) camera.getView().findViewById(R.id.camera_background_fab)).getFABView().performClick();
        // The shot is saved as a .jpg, the card's first child then shows it as a bitmap, and the
        // camera panel closes.
        waitUntil(() -> painter.backgroundValue.endsWith(".jpg"));
        assertTrue(((android.widget.ImageView) painter.paintCard.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.painter_bg_selector_frame));
    }

    // ---- the painter

    private void openPainter() {
        // A new activity is built each time, and the floating button is tapped only after the
        // first sync ends.
        activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        // The list is synced with the server
        waitUntil(() -> !((PullRefreshLayout) activity.findViewById(R.id.conversation_pull_to_refresh)).isRefreshing());
        ((FABView) activity.findViewById(R.id.fabId)).getFABView().performClick();
        // The 2000 ms idle lets the painter open and lay out before it is looked up.
        idle(2000);
        painter = (PaintFragment) activity.getSupportFragmentManager().findFragmentById(R.id.conversation_frame);
        assertNotNull(painter);
    }

    /**
     * A finger's tap at the view's centre, hit-tested from the window as the screen does.
     */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre is computed in window coordinates, because the events go to the decor
        // view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, which makes a short press.
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * A finger drawn across the card, from and to fractions of its width.
     */
    private void stroke(float x1, float y1, float x2, float y2) {
        stroke(x1, y1, x2, y2, MotionEvent.ACTION_UP);
    }

    /**
     * The same, ended by the given action (a parent that takes the gesture sends ACTION_CANCEL).
     */
    private void stroke(float x1, float y1, float x2, float y2, int endAction) {
        View view = painter.paintView;
        // Both axes are scaled by the width, so y fractions are fractions of the width too: on a
        // 1000-pixel card, (0.1, 0.2) is (100, 200).
        float w = view.getWidth();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * w, y1 * w, 0));
        // Five moves are sent 16 ms apart at i/5 of the way, so the stroke has intermediate
        // points.
        for (int i = 1; i <= 5; i++) {
            idle(16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    (x1 + (x2 - x1) * i / 5f) * w, (y1 + (y2 - y1) * i / 5f) * w, 0));
        }
        // Ends with ACTION_UP normally, or ACTION_CANCEL when testing a gesture taken by a parent.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), endAction, x2 * w, y2 * w, 0));
        idle(100);
    }

    /**
     * Opens a panel of the bottom toolbar and taps one of its swatches.
     */
    private void pick(int button, int panel, int swatches, int index) {
        // The button opens the panel, and index counts the children of the swatch container.
        painter.rootView.findViewById(button).performClick();
        idle(700);
        ((ViewGroup) painter.rootView.findViewById(panel).findViewById(swatches)).getChildAt(index).performClick();
        idle(700);
    }

    private ContactFragment contactPicker() {
        idle(1000);
        // The picker opens in the painter's own frame, not in the conversation frame.
        ContactFragment picker = (ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.painter_frame);
        assertNotNull(picker);
        return picker;
    }

    private ContactFragment openContactPicker() {
        painter.rootView.findViewById(R.id.contactId).performClick();
        return contactPicker();
    }

    private void chooseContact(String name) {
        ContactFragment picker = openContactPicker();
        waitUntil(() -> listed(picker).contains(name));
        pickListed(picker, name);
    }

    private void pickListed(ContactFragment picker, String name) {
        ListView list = picker.getView().findViewById(R.id.contacts_list);
        // Every adapter item matching the name is clicked, using a view built fresh from the
        // adapter so it need not be on screen; the type check skips section titles.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Contact && ((Contact) item).name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle(1000);
    }

    private static List<String> listed(ContactFragment picker) {
        idle(50);
        List<String> names = new ArrayList<>();
        ListView list = picker.getView().findViewById(R.id.contacts_list);
        // Adapter items are read rather than views, so contacts scrolled out of sight are listed
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Contact) {
                names.add(((Contact) item).name);
            }
        }
        return names;
    }

    /**
     * The floating button, in its send state.
     */
    private void send() {
        ((FABView) activity.findViewById(R.id.fabId)).getFABView().performClick();
        idle(100);
    }

    /**
     * The content of the message Anna finds on the server.
     */
    private JSONObject receivedByAnna() throws Exception {
        // Logs in as the receiver over REST to get its access token.
        String token = rest("POST", "authorization/login", null, new JSONObject().put("phone", anna).put("password", annaPassword))
                .getJSONObject("result").getString("access_token");
        final AtomicReference<JSONArray> conversations = new AtomicReference<>();
        // Polls the incoming list until a conversation arrives; checked exceptions are rethrown
        // unchecked to fit the lambda.
        waitUntil(() -> {
            try {
                conversations.set(rest("GET", "messages/incoming", token, null).getJSONObject("result").getJSONArray("conversations"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return conversations.get().length() > 0;
        });
        // Only the first conversation and its first message are read, since each test sends one
        // message.
        JSONArray messages = fetch(token, conversations.get().getJSONObject(0).getString("id"));
        // The message content is itself a JSON string, so it is parsed a second time.
        return new JSONObject(messages.getJSONObject(0).getString("content"));
    }

    // ---- the device's gallery, holding one photo

    public static class Gallery extends ReadOnlyProvider {
        /**
         * Set by the test before the provider is used; openFile writes it out.
         */
        static byte[] photo;
        /**
         * Holds every cursor handed out, so the test can check that each was closed.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // addRow with a single value needs a one-column projection; a wider one would make it
            // throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"7"});
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // The photo is written to a temporary file that is opened read-only; an
                // IOException becomes a FileNotFoundException, the only checked exception openFile
                // may throw.
                java.io.File file = java.io.File.createTempFile("photo", ".jpg");
                java.nio.file.Files.write(file.toPath(), photo);
                return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    private static byte[] jpeg() {
        // A 64 by 48 bitmap filled with one colour and compressed at quality 90 gives valid JPEG
        // bytes for the gallery.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
