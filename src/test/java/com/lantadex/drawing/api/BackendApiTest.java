/*
 * Tests the app's API layer against BackendServer. It covers registration with the PIN from the
 * server's SMS outbox, renewal of an expired access token during a later request, and the errors
 * for a wrong PIN, an already registered number and recovery of an unknown number. It also covers
 * a photo upload and download through S3ImageManager. Each test starts the server and opens the
 * database. complete turns an operation that takes a Callback into its (success, result) pair;
 * await polls for that pair and idles the main looper so that callbacks posted to it can run.
 */
package com.lantadex.drawing.api;

import android.graphics.Bitmap;
import android.os.Looper;

import com.lantadex.drawing.R;
import com.lantadex.drawing.dao.Session;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.GetMessagesResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.ApiResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    @Before
    public void setUp() {
        BackendServer.start();
        DatabaseManager.getInstance();
    }

    @After
    public void tearDown() {
        // The managers are reset first and the database is closed last, so the next test gets
        // fresh singletons and a fresh database.
        ApiRequestQueue.reset();
        S3ImageManager.resetInstance();
        UserManager.reset();
        DatabaseManager.closeInstance();
    }

    @Test
    public void registersWithPinFromSmsAndRefreshesExpiredToken() throws Exception {
        String phone = newPhone();
        String userId = register(phone);
        // The session is stored after registration's callback, so it is polled for instead of
        // being read at once.
        Session session = waitForSession(userId);
        assertNotNull(session.getRefreshToken());

        String expired = session.getAccessToken();
        // Once the server rejects this token, getMessages can succeed only by renewing it; success
        // together with a changed stored token shows that the renewal happened.
        BackendServer.expireAccessToken(expired);
        final AtomicReference<Object[]> result = new AtomicReference<>();
        ApiRequestQueue.getInstance().getMessages(new ApiResultCallback() {
            @Override
            public void onResult(ServerResponseMapper response, AppError error) {
                result.set(new Object[]{response, error});
            }
        });
        // getMessages takes an ApiResultCallback rather than a Callback, so it is awaited on its
        // own reference instead of through complete.
        Object[] answer = await(result);
        assertTrue(answer[0] instanceof GetMessagesResponseMapper);
        assertEquals(ErrorCode.StatusErrorCodeOk.getValue(), ((GetMessagesResponseMapper) answer[0]).getStatusCode());
        assertNotEquals(expired, UserManager.getInstance().getSessionForUser(userId).getAccessToken());
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        String phone = newPhone();
        requestPin(phone);
        String pin = pinFromSms(phone);
        // Any PIN other than the real one will do; 0000 is used unless it happens to be the real
        // PIN, in which case 1111 is used.
        String wrong = pin.equals("0000") ? "1111" : "0000";
        Object[] answer = complete(callback -> UserManager.getInstance().register(phone, "US", wrong, callback));
        assertEquals(false, answer[0]);
        assertEquals(-5000, ((AppError) answer[1]).origin);
        assertEquals(ErrorCode.CreateUserErrorCodeWrongPin, ((AppError) answer[1]).errorCode);
    }

    @Test
    public void registeredNumberIsSentToLogin() throws Exception {
        String phone = newPhone();
        register(phone);
        Object[] answer = complete(callback -> UserManager.getInstance().requestPin(phone, callback));
        // The number was registered just before, so the second PIN request is refused, with an
        // origin and code that differ from the wrong-PIN case.
        assertEquals(-3000, ((AppError) answer[1]).origin);
        assertEquals(ErrorCode.RequestTokenErrorCodeUserAlreadyRegistered, ((AppError) answer[1]).errorCode);
    }

    @Test
    public void recoveringUnknownNumberFails() throws Exception {
        // newPhone gives a number that was never registered, so recovery has no account to find.
        Object[] answer = complete(callback -> UserManager.getInstance().recoverPassword(newPhone(), callback));
        assertEquals(-7000, ((AppError) answer[1]).origin);
        assertEquals(ErrorCode.RecoverPasswordErrorCodeNotYetRegistered, ((AppError) answer[1]).errorCode);
    }

    @Test
    public void firstPhotoUploadReachesBucketAndDownloadsBack() throws Exception {
        String userId = register(newPhone());
        waitForSession(userId);
        // An 8x8 bitmap is enough for a real upload.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Object[] uploaded = complete(callback -> S3ImageManager.getInstance().uploadImage(bitmap, callback));
        assertEquals(true, uploaded[0]);
        // On success, the callback's result is the name the image was stored under, and the
        // download then uses that name.
        String name = (String) uploaded[1];
        // The upload leaves no copy in PhotoStorage, so the file checked below can only come from
        // the download.
        assertTrue(!PhotoStorage.getInstance().photoExists(name));

        Object[] downloaded = complete(callback -> S3ImageManager.getInstance().downloadImage(name, callback));
        assertEquals(true, downloaded[0]);
        // File.length is 0 for a missing file, so a positive length proves that bytes came back.
        assertTrue(new File(PhotoStorage.getInstance().getPhotoDirectory(), name).length() > 0);
    }

    @Test
    public void photoMissingFromBucketFailsToDownload() throws Exception {
        String userId = register(newPhone());
        waitForSession(userId);

        // This name was never uploaded, so the download has nothing to fetch and its callback
        // reports false.
        Object[] downloaded = complete(callback -> S3ImageManager.getInstance().downloadImage("missing.jpg", callback));
        assertEquals(false, downloaded[0]);
    }

    private static String newPhone() {
        // Microseconds modulo 10,000,000, zero-padded to seven digits; for example, 1234567890 µs
        // yields 4567890.
        return String.format("+1555%07d", (System.nanoTime() / 1000) % 10000000);
    }

    private static String register(String phone) throws Exception {
        requestPin(phone);
        String pin = pinFromSms(phone);
        Object[] answer = complete(callback -> UserManager.getInstance().register(phone, "US", pin, callback));
        assertEquals(true, answer[0]);
        // The user id is set after the callback, so it is polled for up to 10 s; on timeout null
        // is returned and the callers' later checks fail.
        long deadline = System.currentTimeMillis() + 10000;
        while (UserManager.getInstance().getUserId() == null && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        return UserManager.getInstance().getUserId();
    }

    private static void requestPin(String phone) throws Exception {
        Object[] answer = complete(callback -> UserManager.getInstance().requestPin(phone, callback));
        assertEquals(true, answer[0]);
    }

    // The PIN as SmsBroadcastReceiver reads it from the server's SMS.
    private static String pinFromSms(String phone) {
        List<BackendServer.Sms> outbox = BackendServer.outbox();
        BackendServer.Sms sms = null;
        // The last SMS to the number wins, so after several PIN requests the newest PIN is used.
        for (BackendServer.Sms s : outbox)
            if (s.to.equals(phone))
                sms = s;
        assertNotNull(sms);
        // The sender must be the address held in the app's resources.
        assertEquals(CiaoApplication.getAppContext().getString(R.string.app_sms_address), sms.from);
        // The PIN is the text between the first ": " and the first ". "; for example, "Code: 4821.
        // Thanks" gives "4821". A body without ". " throws.
        return sms.body.substring(sms.body.indexOf(": ") + 2, sms.body.indexOf(". "));
    }

    private static Session waitForSession(String userId) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        Session session = null;
        // Sleeps before each lookup and gives up after 10 s, leaving null for the assertion.
        while (session == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            session = UserManager.getInstance().getSessionForUser(userId);
        }
        assertNotNull(session);
        return session;
    }

    /**
     * Lets complete accept a lambda that starts an operation with the Callback it is given.
     */
    private interface Call {
        void run(Callback callback);
    }

    private static Object[] complete(Call call) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        call.run(new Callback() {
            @Override
            public void onComplete(Boolean success, Object object) {
                // Both values go into one array that is set in a single step, so await sees either
                // nothing or the complete pair.
                result.set(new Object[]{success, object});
            }
        });
        return await(result);
    }

    private static Object[] await(AtomicReference<Object[]> result) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Waits up to 30 s, idling the main looper each turn so that callbacks posted to it run,
        // and sleeping 20 ms so that worker threads can progress.
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer in time", result.get());
        return result.get();
    }
}
