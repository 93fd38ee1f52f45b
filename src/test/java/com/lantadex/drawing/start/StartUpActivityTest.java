/*
 * Drives the phone program's start flow under Robolectric against the stub backend: onboarding,
 * picking a country prefix, requesting a PIN, receiving it by SMS, registering or logging in, and
 * opening the conversations screen. Every activity is started through launch, which records its
 * controller so tearDown can destroy it; start also answers the two permission explanation dialogs
 * in order. Requests run on background threads, so no assertion follows a click directly: waitFor
 * keeps advancing the paused main looper until the screen or the backend's outbox reaches the
 * expected state. SMS delivery is faked by building GSM PDUs with deliverPdu and pack7 and
 * broadcasting them as SMS_RECEIVED.
 */
package com.lantadex.drawing.start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.custom.EditText;
import com.lantadex.drawing.onboarding.OnBoardingActivity;
import com.lantadex.drawing.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

import static com.lantadex.drawing.GmsTestSupport.pinSentTo;
import static com.lantadex.drawing.GmsTestSupport.registerOther;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    /**
     * Gives each test a fresh random number, so requestPin, which expects the register state, does
     * not meet a number the backend already knows; a known number leads to the login state
     * instead.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Holds the controllers in launch order. Some tests destroy one themselves, which is why
     * tearDown checks isDestroyed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // The backend must be up before any activity is launched, because the access flow sends
        // its requests to it.
        BackendServer.start();
        // Frames come as the clock moves, so the layout transitions end as they would on a device.
        ShadowChoreographer.setPaused(true);
        // Both permissions are granted before any activity starts, so the flow can go on once the
        // explanation dialogs are answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS);
    }

    @After
    public void tearDown() {
        // onDestroy stops the keyboard watcher thread and resets the singletons.
        for (ActivityController<?> controller : controllers) {
            // Skips controllers a test has already destroyed, such as the first onboarding
            // controller in the recreation test.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstRunShowsOnBoardingAndStartReturnsToAccess() {
        // With the onboarding preference not set, the activity starts OnBoardingActivity for a
        // result.
        StartUpActivity activity = start();

        // Reading the started intent also removes it from the shadow's queue, so each call sees
        // the next one.
        Intent onBoarding = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OnBoardingActivity.class.getName(), onBoarding.getComponent().getClassName());

        // Launches the onboarding screen with the exact intent the activity sent, so the result
        // can be matched to it later.
        Activity pages = launch(OnBoardingActivity.class, onBoarding);
        // Next scrolls smoothly, drawing each page on the way, as a tap does.
        for (int i = 0; i < 4; i++) {
            pages.findViewById(R.id.on_boarding_next_button).performClick();
            // Two seconds of clock time let each smooth scroll finish before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        waitFor(() -> visible(pages, R.id.on_boarding_start_button));
        // The page index starts at 0, so four clicks on Next from page 0 land on page 4, the one
        // with the start button.
        assertEquals(4, ((android.support.v4.view.ViewPager) pages.findViewById(R.id.on_boarding_pager)).getCurrentItem());
        pages.findViewById(R.id.on_boarding_start_button).performClick();
        // Tapping start finishes onboarding with a result code.
        assertTrue(pages.isFinishing());
        // Hands that result code back to StartUpActivity as its activity result, which is what
        // moves it on to the access screen.
        shadowOf(activity).receiveResult(onBoarding, shadowOf(pages).getResultCode(), null);

        waitFor(() -> visible(activity, R.id.access_msisdn_block));
        assertEquals(activity.getString(R.string.access_verifyButton_title), text(activity, R.id.access_button));
        // Confirms that finishing onboarding stored the flag, so the next start skips it.
        assertEquals(true, AppUtils.getPref("ON_BOARDING_PREF_KEY"));
    }

    @Test
    public void onBoardingRecreatedOnItsLastPageShowsStart() {
        StartUpActivity activity = start();
        Intent onBoarding = shadowOf(activity).getNextStartedActivityForResult().intent;
        launch(OnBoardingActivity.class, onBoarding);
        // The last controller added by launch belongs to the onboarding screen; the list holds
        // wildcards, hence the unchecked cast.
        @SuppressWarnings("unchecked")
        ActivityController<OnBoardingActivity> controller = (ActivityController<OnBoardingActivity>) controllers.get(controllers.size() - 1);
        for (int i = 0; i < 4; i++) {
            controller.get().findViewById(R.id.on_boarding_next_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        // Recreated, as after a rotation, from the state the first one saved
        android.os.Bundle saved = new android.os.Bundle();
        // The first instance is destroyed but stays in controllers, and tearDown skips it.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // setup with the saved bundle runs onCreate with that state, the way a rotation does.
        ActivityController<OnBoardingActivity> again = Robolectric.buildActivity(OnBoardingActivity.class, onBoarding).setup(saved);
        controllers.add(again);
        idle();

        Activity pages = again.get();
        assertEquals(4, ((android.support.v4.view.ViewPager) pages.findViewById(R.id.on_boarding_pager)).getCurrentItem());
        assertTrue(visible(pages, R.id.on_boarding_start_button));
        // Alpha must be exactly 1 (zero tolerance), so the start button is fully shown and not
        // caught partway through a fade.
        assertEquals(1.0f, pages.findViewById(R.id.on_boarding_start_button).getAlpha(), 0.0f);
    }

    @Test
    public void numberWithPickedCountryGetsPin() {
        StartUpActivity activity = accessScreen();
        String number = newNumber();

        // requestPin leaves the activity waiting for the SMS, with the PIN field shown.
        requestPin(activity, number);

        assertEquals(StartState.StartStateRegister, activity.startState);
        assertEquals(activity.getString(R.string.access_registerButton_title), text(activity, R.id.access_button));
        // The backend addresses the SMS to the full number, that is "+39" (the prefix pickItaly
        // chose) followed by the typed digits.
        assertTrue(smsTo("+39" + number).startsWith("Your Drawing code: "));
    }

    @Test
    public void smsReceivedFillsThePin() {
        StartUpActivity activity = accessScreen();
        String number = newNumber();
        requestPin(activity, number);

        // deliverSms returns the PIN taken from the body, so the test can compare it with what the
        // activity typed into the field.
        String pin = deliverSms(activity, smsTo("+39" + number));

        // For a body such as "Your Drawing code: 1234. …", pinOf gives "1234", which has 4
        // characters.
        assertEquals(4, pin.length());
        assertEquals(pin, text(activity, R.id.access_pin_edit_text));
    }

    @Test
    public void smsReceivedInTwoPartsFillsThePin() {
        StartUpActivity activity = accessScreen();
        String number = newNumber();
        requestPin(activity, number);
        String body = smsTo("+39" + number);
        // Splitting just after the first ". " puts the whole PIN sentence into the first part; the
        // + 2 keeps the dot and the space there.
        int split = body.indexOf(". ") + 2;

        // A long SMS arrives as parts, one PDU each; only the first part holds the PIN.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // Both PDUs travel in one broadcast, the way a multipart message is delivered.
        sms.putExtra("pdus", new Object[]{deliverPdu(BackendServer.SMS_SENDER, body.substring(0, split)),
                deliverPdu(BackendServer.SMS_SENDER, body.substring(split))});
        // The 3gpp format tells the platform's SMS parser to read the byte arrays as GSM PDUs.
        sms.putExtra("format", "3gpp");
        activity.sendBroadcast(sms);
        // The wait container hides once a PIN has been read, so this waits for the activity to
        // finish parsing.
        waitFor(() -> !visible(activity, R.id.access_sms_wait_container));

        assertEquals(pinOf(body), text(activity, R.id.access_pin_edit_text));
    }

    @Test
    public void registerOpensConversations() {
        StartUpActivity activity = accessScreen();
        String number = newNumber();
        requestPin(activity, number);
        deliverSms(activity, smsTo("+39" + number));

        activity.findViewById(R.id.access_button).performClick();

        // The conversations intent can come before the login completes in the background, so the
        // login is awaited on its own afterwards.
        Intent conversations = waitForStarted(activity);
        assertEquals(ConversationsActivity.class.getName(), conversations.getComponent().getClassName());
        // The default is false, so this passes only if the extra is present and true.
        assertTrue(conversations.getBooleanExtra("startFromLogin", false));
        waitFor(() -> UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void secondStartGoesStraightToConversations() {
        StartUpActivity first = accessScreen();
        String number = newNumber();
        requestPin(first, number);
        deliverSms(first, smsTo("+39" + number));
        first.findViewById(R.id.access_button).performClick();
        waitForStarted(first);
        waitFor(() -> UserManager.getInstance().isLoggedIn());
        // The first activity is removed from controllers and destroyed before the second launch,
        // so only one StartUpActivity is live when the second one starts.
        controllers.remove(0).pause().stop().destroy();

        StartUpActivity second = launch(StartUpActivity.class, launcherIntent());

        Intent conversations = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals(ConversationsActivity.class.getName(), conversations.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and explicitly false,
        // which marks a start that skipped the login screen.
        assertEquals(false, conversations.getBooleanExtra("startFromLogin", true));
    }

    @Test
    public void registeredUserLogsInWithPasswordOnFreshInstall() throws Exception {
        // The account exists on the server only: its first password is the PIN of its SMS.
        String number = newNumber();
        registerOther("+39" + number);
        String password = pinSentTo("+39" + number);

        StartUpActivity activity = accessScreen();
        pickItaly(activity);
        typeNumberAndVerify(activity, number);
        // A number the backend already knows leads to the login state instead of register, and the
        // PIN field then takes the password.
        waitFor(() -> activity.startState == StartState.StartStateLogin && visible(activity, R.id.access_pin_block));
        ((EditText) activity.findViewById(R.id.access_pin_edit_text)).setText(password);
        activity.findViewById(R.id.access_button).performClick();

        Intent conversations = waitForStarted(activity);
        assertEquals(ConversationsActivity.class.getName(), conversations.getComponent().getClassName());
    }

    @Test
    public void emptyNumberShowsTheAccessError() {
        StartUpActivity activity = accessScreen();

        // Clicks with the number field still empty.
        activity.findViewById(R.id.access_button).performClick();

        assertEquals(activity.getString(R.string.access_accessUserEmptyMSISDNError_msg), text(activity, R.id.access_notification_label));
        // The empty number is rejected on the device, so the state stays at access.
        assertEquals(StartState.StartStateAccess, activity.startState);
    }

    // Starts the launcher activity and answers the two permission explanations.
    private StartUpActivity start() {
        // Robolectric takes the activity up to resumed in launch, then makes its window visible.
        StartUpActivity activity = launch(StartUpActivity.class, launcherIntent());
        // clickOk checks the newest dialog's message, so the contacts explanation has to be
        // answered before the SMS one appears.
        clickOk(activity.getString(R.string.permission_contact_first_explanation));
        clickOk(activity.getString(R.string.permission_sms_first_explanation));
        return activity;
    }

    // A start after onboarding was done: the access screen with the locale's prefix.
    private StartUpActivity accessScreen() {
        // Set before start, so the activity goes straight to the access screen instead of starting
        // onboarding.
        AppUtils.setBooleanPref("ON_BOARDING_PREF_KEY", true);
        StartUpActivity activity = start();
        // The msisdn block and the button appear through layout transitions, so both are awaited.
        waitFor(() -> visible(activity, R.id.access_msisdn_block) && visible(activity, R.id.access_button));
        return activity;
    }

    private void requestPin(StartUpActivity activity, String number) {
        pickItaly(activity);
        typeNumberAndVerify(activity, number);
        // All three conditions must hold together, because the state changes before the PIN block
        // and the wait container become visible.
        waitFor(() -> activity.startState == StartState.StartStateRegister && visible(activity, R.id.access_pin_block)
                && visible(activity, R.id.access_sms_wait_container));
    }

    private void pickItaly(StartUpActivity activity) {
        // Tapping the prefix shows the country list inside the prefix fragment frame.
        activity.findViewById(R.id.access_prefix_text).performClick();
        idle();
        // The country ListView is taken to be the frame's first child.
        ListView countries = (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.access_prefix_fragment_frame)).getChildAt(0);
        for (int i = 0; i < countries.getCount(); i++) {
            // Picks the first entry whose label begins with "Italy ".
            if (((String) countries.getItemAtPosition(i)).startsWith("Italy ")) {
                // Only the position and id carry the choice; the view passed is always the first
                // visible row, whatever i is.
                countries.performItemClick(countries.getChildAt(0), i, i);
                break;
            }
        }
        idle();
        // The prefix label showing "+39" proves the click reached the activity; if no entry
        // matched, this assertion fails.
        assertEquals("+39", text(activity, R.id.access_prefix_text));
    }

    private void typeNumberAndVerify(StartUpActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.access_msisdn_edit_text)).setText(number);
        // With a number typed, the access button sends it for verification.
        activity.findViewById(R.id.access_button).performClick();
    }

    // Delivers the server's SMS the way the phone would, as SMS_RECEIVED; returns its PIN.
    private String deliverSms(StartUpActivity activity, String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{deliverPdu(BackendServer.SMS_SENDER, body)});
        sms.putExtra("format", "3gpp");
        activity.sendBroadcast(sms);
        // A received PIN ends the wait for the SMS.
        waitFor(() -> !visible(activity, R.id.access_sms_wait_container));
        return pinOf(body);
    }

    private static String pinOf(String body) {
        // Takes the text between the first ": " and the first ". "; the body must contain both in
        // that order, or substring throws.
        return body.substring(body.indexOf(": ") + 2, body.indexOf(". "));
    }

    private String smsTo(String phone) {
        // One-element array, because the lambda can't assign a captured local.
        String[] body = new String[1];
        waitFor(() -> {
            for (BackendServer.Sms sms : BackendServer.outbox())
                if (sms.to.equals(phone)) body[0] = sms.body;
            return body[0] != null;
        });
        return body[0];
    }

    private Intent waitForStarted(StartUpActivity activity) {
        Intent[] started = new Intent[1];
        // Waits up to the 30-second deadline of waitFor, failing the test if the backend never
        // sends the SMS.
        waitFor(() -> {
            // Each call takes the intent off the shadow's queue, so the first non-null one is kept
            // in started and not lost on a later pass.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) started[0] = next.intent;
            return started[0] != null;
        });
        return started[0];
    }

    // The intent a launcher sends to the phone program's MAIN/LAUNCHER activity.
    private static Intent launcherIntent() {
        // The explicit class makes Robolectric build the intent for StartUpActivity and not rely
        // on resolving the launcher category.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartUpActivity.class);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // Drains work the lifecycle posted before the window is marked visible.
        idle();
        // The window manager tells a shown window it is visible; Robolectric does not, and the
        // layout transitions the access flow waits on run only in a visible window.
        ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Lets the transitions started by the visibility change get their first frames.
        idle();
        return controller.get();
    }

    private static void clickOk(String message) {
        idle();
        // Always takes the newest dialog shown, so the expected message checks that the dialogs
        // come in the right order.
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.TextView shown = (android.widget.TextView) dialog.findViewById(android.R.id.message);
        // android.R.id.message is the dialog's message view; only after its text matches is the
        // positive button clicked.
        assertEquals(message, shown.getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog close and the click's follow-up work run before the next dialog is
        // looked for.
        idle();
    }

    private static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view missing from the current layout counts as not visible, so waits for views added
        // later don't throw.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    private static String newNumber() {
        // nextInt(899999999) returns 0 to 899999998, so the suffix runs from 100000000 to
        // 999999998: always nine digits, giving a ten-digit number that starts with 3.
        return "3" + (100000000 + random.nextInt(899999999));
    }

    // With frames paced by the clock, posted work may wait behind the next frame.
    private static void idle() {
        // Advances the paused clock by 100 ms, firing frames and any work posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Runs the main looper (animations, posted work) while background requests go on.
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, not looper time, because the requests run on real
        // background threads.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            // Each pass advances the main looper by 100 ms of clock time, so animations and posted
            // callbacks move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives the background threads time to make progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // A GSM SMS-DELIVER PDU from an alphanumeric sender, text in the 7-bit default alphabet.
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                              // no service centre address
        pdu.write(0x04);                              // SMS-DELIVER
        // Counts the packed sender bits in 4-bit semi-octets, rounded up: a 6-character sender
        // gives 42 bits, and (42 + 3) / 4 = 11.
        pdu.write((from.length() * 7 + 3) / 4);       // sender length in semi-octets
        pdu.write(0xD0);                              // alphanumeric sender
        // The sender goes through the same 7-bit packing as the body.
        pdu.writeBytes(pack7(from));
        pdu.write(0x00);                              // protocol identifier
        pdu.write(0x00);                              // 7-bit default alphabet
        pdu.writeBytes(new byte[]{0x52, 0x21, 0x51, 0x20, 0x00, 0x00, 0x00}); // time stamp
        // For the 7-bit alphabet the user data length counts characters (septets), not bytes.
        pdu.write(body.length());
        pdu.writeBytes(pack7(body));
        return pdu.toByteArray();
    }

    private static byte[] pack7(String text) {
        // Rounds the number of packed bytes up: 8 characters take 56 bits, and (56 + 7) / 8 = 7
        // bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Keeps a character's low seven bits, which match the GSM default alphabet for letters
            // and digits.
            int c = text.charAt(i) & 0x7f;
            // Places the septet at its bit offset inside the byte; the cast drops the bits that
            // don't fit.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            // Offsets 0 and 1 fit all seven bits into one byte. From offset 2 the septet spills
            // over: for i = 1, bit 7 puts the low bit of c at the top of byte 0 and c >> 1 into
            // byte 1.
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return packed;
    }
}
