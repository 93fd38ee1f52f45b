/*
 * Helpers shared by the Robolectric tests: they create accounts, messages and an address book, and
 * let tests wait for asynchronous work. The app's own user registers through UserManager with the
 * PIN read from BackendServer's SMS outbox. Other users register and send sketches by calling the
 * REST API directly over HTTPS, trusting the certificate in the app's assets. waitUntil advances
 * the main looper in 16 ms steps while it polls a condition, which is how callbacks posted to the
 * main thread get to run. resetApp must run after each test: it waits until no thread runs app
 * code, then drops the singletons that the next Users rebuilds.
 */
package com.lantadex.drawing;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.CountryDirectory;
import com.lantadex.drawing.api.DatabaseManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.dao.DaoSession;
import com.lantadex.drawing.dao.Session;
import com.lantadex.drawing.dao.SessionDao;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.dao.UserDao;
import com.lantadex.drawing.notification.GCMIntentService;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.CPointF;
import com.lantadex.shared.common.Sketch;
import com.lantadex.shared.common.Stroke2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests: a user logged in through the app's own managers, other users who talk to the
 * backend stand-in over its REST API, an address book with those users in it, and waiting.
 */
public class GmsTestSupport {

    /**
     * One generator for all tests; each number is the fixed prefix plus seven random digits.
     */
    private static final Random random = new Random();
    /**
     * Rows of {contact id, name, number}; addressBook writes them and AddressBook.query reads
     * them, and both synchronize on the list itself.
     */
    private static final List<String[]> addressBook = new ArrayList<>();

    /** A fresh Italian mobile number, so that every test gets new accounts on the shared server. */
    public static String newPhone() {
        // %07d zero-pads the value from nextInt(10_000_000), so the number part always has seven
        // digits; for example, 42 gives 0000042.
        return String.format("+39333%07d", random.nextInt(10_000_000));
    }

    /** Registers the phone with the PIN the server sends by SMS, through UserManager as the start screen does; returns its access token. */
    public static String registerWithApp(final String phone) {
        // Makes sure the server is running and the database and country list are loaded before
        // UserManager starts its requests.
        BackendServer.start();
        DatabaseManager.getInstance();
        CountryDirectory.getInstance().loadCountries();
        // A single slot holds the callback's success flag for both steps; it is cleared between
        // the PIN request and the registration so that the second wait cannot end on the first
        // answer.
        final Object[] done = new Object[1];
        UserManager.getInstance().requestPin(phone, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                done[0] = success;
            }
        });
        waitUntil(() -> done[0] != null);
        // The PIN request must have succeeded, or pinSentTo would find no SMS to read.
        assertTrue("pin request failed", (Boolean) done[0]);
        done[0] = null;
        UserManager.getInstance().register(phone, "IT", pinSentTo(phone), new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                done[0] = success;
            }
        });
        // The callback comes first; the account is stored after it on the request's thread,
        // ending with the tokens. The database is watched directly so as not to race that thread.
        final DaoSession db = DatabaseManager.getInstance().getSession();
        final Session[] session = new Session[1];
        waitUntil(() -> {
            List<User> users = db.getUserDao().queryBuilder().where(UserDao.Properties.Msisdn.eq(phone)).list();
            // A session counts only once its access token is set, so a row stored before the
            // tokens keeps the loop waiting.
            List<Session> sessions = users.isEmpty() ? new ArrayList<Session>() : db.getSessionDao().queryBuilder()
                    .where(SessionDao.Properties.UserFK.eq(users.get(0).getId()), SessionDao.Properties.AccessToken.isNotNull()).list();
            session[0] = sessions.isEmpty() ? null : sessions.get(0);
            return done[0] != null && session[0] != null;
        });
        assertTrue("register failed", (Boolean) done[0]);
        return session[0].getAccessToken();
    }

    /** Logs in through UserManager, as the access screen does; returns whether the login succeeded. */
    public static boolean login(String phone, String password) {
        // The reference stays null until the callback runs, which keeps "no answer yet" apart from
        // a false result.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        UserManager.getInstance().login(phone, "IT", password, new Callback() {
            @Override
            public void onComplete(Boolean success, Object info) {
                result.set(success);
            }
        });
        waitUntil(() -> result.get() != null);
        // Unboxing is safe here, because waitUntil returned only once the value was set.
        return result.get();
    }

    /**
     * The app's user (me), registered and logged in through the app, and Bea (friend), another
     * user on the server, in its address book.
     */
    public static class Users {
        /**
         * Each instance draws fresh numbers, so every test works with accounts nobody has used
         * before.
         */
        public final String me = newPhone();
        public final String friend = newPhone();
        public final String friendToken;

        /**
         * The friend is set up first, over REST and in the address book; only then is the app's
         * own user registered, which leaves the app logged in as me.
         */
        public Users() throws Exception {
            friendToken = registerOther(friend);
            addressBook("Bea", friend);
            registerWithApp(me);
        }
    }

    /** Starts a program's Application beside the test's own, in the same process. */
    public static void startBeside(Application program) throws Exception {
        // attachBaseContext is protected, so reflection is used to give the program the test
        // application as its base context; onCreate then runs on the attached program, as it would
        // after attaching.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(program, RuntimeEnvironment.getApplication());
        program.onCreate();
    }

    /** Loads the conversation's unread messages from the server, as a push for it does. */
    public static void refreshConversation(String conversationId) {
        AtomicBoolean done = new AtomicBoolean();
        // loadConversations is started without waiting for it; the test waits only for the
        // refresh's callback, whatever that callback reports as its success.
        ConversationManager.getInstance().loadConversations(false, null);
        ConversationManager.getInstance().refreshConversation(conversationId, (success, result) -> done.set(true));
        waitUntil(done::get);
    }

    /** GCM delivers the push to the phone's receiver, which hands it to its service. */
    public static void deliverPush(Intent push) {
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // The broadcast is dispatched on the main looper, so the looper is idled before the
        // service that the receiver started can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver must have asked for GCMIntentService; Robolectric only records the start
        // request, so the service is then built and run by hand with that intent.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    /** The PIN of the server's SMS to the phone; it is also the account's first password. */
    public static String pinSentTo(String phone) {
        for (BackendServer.Sms sms : BackendServer.outbox()) {
            if (sms.to.equals(phone)) {
                // The first match of leading non-digits, four digits and the rest is replaced by
                // the digits; for example, "PIN: 1234. Bye" yields "1234". The first SMS in the
                // outbox to that number wins.
                return sms.body.replaceAll("\\D*(\\d{4}).*", "$1");
            }
        }
        throw new AssertionError("no SMS for " + phone);
    }

    /** Another user, registered over the REST API; returns its access token. */
    public static String registerOther(String phone) throws Exception {
        BackendServer.start();
        // The POST asks the server to send a PIN; the PUT with the number and that PIN completes
        // the registration and answers with the access token.
        rest("POST", "authorization", null, new JSONObject().put("phone", phone));
        JSONObject answer = rest("PUT", "authorization", null, new JSONObject().put("phone", phone).put("pin", pinSentTo(phone)));
        return answer.getJSONObject("result").getString("access_token");
    }

    /** Sends a one-stroke sketch from that user to the phone; returns the conversation id. */
    public static String sendSketch(String token, String toPhone, String conversationId) throws Exception {
        JSONObject body = new JSONObject().put("message", sketchJson());
        // With an id, the sketch joins that conversation; without one, the contacts array names
        // the recipient, and the server's answer carries the id of the conversation it used.
        if (conversationId != null) {
            body.put("conversation_id", conversationId);
        } else {
            body.put("contacts", new JSONArray().put(toPhone));
        }
        return rest("POST", "messages/send", token, body).getJSONObject("result").getString("conversation_id");
    }

    /** The messages of the conversation that user has not read yet. */
    public static JSONArray fetch(String token, String conversationId) throws Exception {
        return rest("POST", "messages/fetch", token, new JSONObject().put("conversation_id", conversationId))
                .getJSONObject("result").getJSONArray("messages");
    }

    /** A red one-stroke sketch on white, as the app writes it. */
    public static String sketchJson() {
        ArrayList<Stroke2> strokes = new ArrayList<>();
        strokes.add(new Stroke2(new ArrayList<>(Arrays.asList(new CPointF(0.1f, 0.2f, 0), new CPointF(0.5f, 0.3f, 120))), 0xFFFF0000, 2f, false));
        return new Sketch(0, 0, 0, strokes, "color", "#FFFFFF").toJson();
    }

    /** A call to the server's REST API, as another phone would make it; the answer must be a success. */
    public static JSONObject rest(String method, String api, String token, JSONObject body) throws Exception {
        // Every API sits under one base path; the token, when one is given, goes in the
        // accessToken header.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://rest.example/rest-1.v1/" + api).openConnection();
        // The connection trusts the certificate from the app's assets instead of the JVM's default
        // trust store.
        connection.setSSLSocketFactory(trustingBackend().getSocketFactory());
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("accessToken", token);
        }
        // Without a body, no output stream is opened and the request is sent with none.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getInputStream throws for HTTP status 400 and above, so such an answer fails the test
        // with an IOException before the JSON status is checked.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
        // The server's own status code is inside the JSON; only 0 passes, and anything else fails
        // with the whole answer in the message.
        assertTrue(api + ": " + answer, answer.getJSONObject("status").getInt("code") == 0);
        return answer;
    }

    private static SSLContext trustingBackend() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, so the single certificate added next is the
        // only one the trust manager accepts.
        trusted.load(null, null);
        // The path is relative to the working directory, so the tests must run from the module
        // directory.
        try (InputStream in = new FileInputStream("src/main/assets/Certificate.cer")) {
            trusted.setCertificateEntry("backend", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }

    /** The address book the app reads: one row per name and number. */
    public static void addressBook(String... namesAndNumbers) {
        synchronized (addressBook) {
            // Each call replaces the whole book. Arguments come in pairs, name then number, and
            // row ids start at 1: ("A", "1", "B", "2") gives ids 1 and 2. An odd count throws on
            // the missing number.
            addressBook.clear();
            for (int i = 0; i < namesAndNumbers.length; i += 2) {
                addressBook.add(new String[]{String.valueOf(i / 2 + 1), namesAndNumbers[i], namesAndNumbers[i + 1]});
            }
        }
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    public static class AddressBook extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the requested columns; any column other than contact id,
            // display name and number stays null. Selection, arguments and sort order are ignored,
            // so every query returns every row.
            MatrixCursor cursor = new MatrixCursor(projection);
            synchronized (addressBook) {
                for (String[] row : addressBook) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) values[i] = row[0];
                        else if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) values[i] = row[1];
                        else if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) values[i] = row[2];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }
    }

    /** A content provider the tests fill: it answers queries only. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes do nothing here: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Drops the app's singletons, so that the next test starts from a fresh database and login. */
    public static void resetApp() {
        // Requests still in flight would answer the next test's first request.
        for (int i = 0; i < 2; i++) {
            // Idleness is checked twice, 50 ms apart, so work that one thread hands to another
            // just after the first check is still caught; a timeout reports the stacks of the
            // threads that are still busy.
            try {
                waitUntil(GmsTestSupport::appCodeIdle);
            } catch (AssertionError e) {
                throw new AssertionError("app code still running:" + appThreads(), e);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The singletons are dropped only after the wait, and the database is closed last.
        ContactManager.clearInstance();
        ConversationManager.reset();
        UserManager.reset();
        ApiRequestQueue.reset();
        NotificationCenter.reset();
        DatabaseManager.closeInstance();
    }

    /** No other thread is running the app's code (worker loopers waiting for work run none). */
    private static boolean appCodeIdle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Running or queued AsyncTasks count as busy even before an app frame shows on their
        // stacks.
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return false;
        }
        // Any other thread with a frame whose class is in the app's package counts as busy; a
        // looper thread waiting for messages has no such frame, so it passes.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.lantadex.")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The stacks of the other threads that run the app's code. */
    private static String appThreads() {
        // Used only for resetApp's timeout message; each thread running app code is listed with
        // its name, its state and all its frames.
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().startsWith("com.lantadex."))) {
                dump.append("\n\"").append(thread.getKey().getName()).append("\" ").append(thread.getKey().getState());
                for (StackTraceElement frame : thread.getValue()) {
                    dump.append("\n\tat ").append(frame);
                }
            }
        }
        return dump.toString();
    }

    /** Runs the main looper's work of the next milliseconds. */
    public static void idle(long millis) {
        // Runs the tasks due within the span and then returns, whether or not anything happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (frames of 16 ms) until the condition holds, for at most 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 s in nanoseconds; nanoTime is used because changes to the wall clock
        // do not affect it.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition fails, so a condition that holds at
            // the start returns after just the final idle.
            assertTrue("timed out", System.nanoTime() < deadline);
            // Each turn advances the main looper's clock by 16 ms, running posted and delayed
            // work, then sleeps 2 ms so that background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything that was posted to the main looper by the work that satisfied
        // the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
