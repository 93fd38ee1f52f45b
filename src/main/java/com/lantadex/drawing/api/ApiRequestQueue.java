/*
 * Serializes calls to a REST backend so that at most one request per queue is in flight at a time.
 * Each public request method packs its body parameters and optional headers into an ApiRequest and
 * enqueues it. The head of a queue is the request whose ApiRequestTask has been started, and later
 * requests wait behind it. callApi takes a finished response, maps the JSON with a mapper chosen
 * by the caller name, hands it to the head request's callback, removes the head and starts the
 * next one. The single shared instance owns both lists, and reset discards them along with the
 * instance.
 */
package com.lantadex.drawing.api;

import android.os.AsyncTask;

import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.AckResponseMapper;
import com.lantadex.drawing.net.ContactsChangeResponseMapper;
import com.lantadex.drawing.net.ConversationActionResponseMapper;
import com.lantadex.drawing.net.GetMessagesResponseMapper;
import com.lantadex.drawing.net.GetUnreadMessagesResponseMapper;
import com.lantadex.drawing.net.LoginUserResponseMapper;
import com.lantadex.drawing.net.PoolIdResponseMapper;
import com.lantadex.drawing.net.ProfileResponseMapper;
import com.lantadex.drawing.net.RegisterUserResponseMapper;
import com.lantadex.drawing.net.SendMessageResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.net.SettingsResponseMapper;
import com.lantadex.drawing.net.VerifyCodeResponseMapper;
import com.lantadex.drawing.utils.ApiRequest;
import com.lantadex.drawing.utils.ApiRequestTask;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.HttpMethod;
import com.lantadex.drawing.utils.ApiResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRequestQueue {

    private static final String TAG = ApiRequestQueue.class.getCanonicalName();
    /**
     * Created lazily by getInstance and set back to null by reset, after which the next
     * getInstance starts with two empty queues.
     */
    private static ApiRequestQueue instance = null;
    /**
     * Waiting requests in FIFO order. Index 0 is the request whose task was started, so a
     * non-empty list means a task is in flight.
     */
    private ArrayList<ApiRequest> primaryQueue = new ArrayList<>();
    /**
     * Follows the same rules as primaryQueue for queue type 2. getQueueType returns 1 for every
     * api, so this class's request methods add nothing here.
     */
    private ArrayList<ApiRequest> secondaryQueue = new ArrayList<>();

    /**
     * Synchronized on the class so that two threads calling it together cannot each build their
     * own instance.
     */
    public synchronized static ApiRequestQueue getInstance() {
        if (instance == null) {
            instance = new ApiRequestQueue();
        }
        return instance;
    }

    /**
     * Pending requests are dropped here without any callback from this class being called.
     */
    public synchronized static void reset() {
        if (instance != null) {
            instance.primaryQueue.clear();
            instance.secondaryQueue.clear();
        }
        instance = null;
    }

    // queue type 1: primary queue, queue type 2: secondary queue
    private void enqueue(ApiRequest request) {
        // The request's queue type picks the queue. Any value other than 1 or 2 matches no case,
        // so the request is neither queued nor sent.
        switch (request.getQueueType()) {
            case 1:
                // Holding the list's lock across the size check and the add means two concurrent
                // enqueues cannot both see an empty queue and start two tasks.
                synchronized (primaryQueue) {
                    // Example: with an empty queue, request A is added and started at once. A
                    // following B finds [A], is only appended, and runs after callApi removes A.
                    if (primaryQueue.size() == 0) {
                        AppUtils.debugLog(TAG, "Nessuna chiamata in coda...Effettuo chiamata \"" + request.getName() + "\"");
                        primaryQueue.add(request);
                        // THREAD_POOL_EXECUTOR lets tasks from the two queues run in parallel
                        // instead of on AsyncTask's default serial executor.
                        new ApiRequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        primaryQueue.add(request);
                    }
                }
                break;
            case 2:
                synchronized (secondaryQueue) {
                    if (secondaryQueue.size() == 0) {
                        AppUtils.debugLog(TAG, "Nessuna chiamata in coda...Effettuo chiamata \"" + request.getName() + "\"");
                        secondaryQueue.add(request);
                        new ApiRequestTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    } else {
                        secondaryQueue.add(request);
                    }
                }
                break;
        }
    }

    /**
     * Removes and returns the head of the given queue. Returns null when that queue is empty or
     * when queue_type is neither 1 nor 2.
     */
    private ApiRequest dequeue(int queue_type) {
        ApiRequest request = null;
        switch (queue_type) {
            case 1:
                synchronized (primaryQueue) {
                    if (primaryQueue.size() > 0) {
                        request = primaryQueue.get(0);
                        primaryQueue.remove(request);
                    }
                }
                break;
            case 2:
                synchronized (secondaryQueue) {
                    if (secondaryQueue.size() > 0)  {
                        request = secondaryQueue.get(0);
                        secondaryQueue.remove(request);
                    }
                }
                break;
        }
        return request;
    }

    /**
     * Returns the head without removing it, with the same null cases as dequeue.
     */
    private ApiRequest peek(int queue_type) {
        ApiRequest request = null;
        switch (queue_type) {
            case 1:
                synchronized (primaryQueue) {
                    if (primaryQueue.size() > 0) {
                        request = primaryQueue.get(0);
                    }
                }
                break;
            case 2:
                synchronized (secondaryQueue) {
                    if (secondaryQueue.size() > 0) {
                        request = secondaryQueue.get(0);
                    }
                }
                break;
        }
        return request;
    }

    /**
     * Plain concatenation: no separator is inserted between AppUtils.BASE_URL and api.
     */
    public String buildUrl(String api) {
        return AppUtils.BASE_URL + api;
    }

    // all requests currently go to the primary queue
    public int getQueueType(String api) {
        // The api argument is not read. callApi uses this same value to find the head request, so
        // the queue chosen here must match the one the request was enqueued on.
        return 1;
    }

    /**
     * Completion step for the running request. caller names the API that answered, resultObj is
     * its JSON body, and a non-null error is passed on in place of any mapped result. The callback
     * belongs to the current head, so the head must be the request that produced this response.
     * The method is synchronized so that two completions cannot interleave their dequeue and start
     * steps.
     */
    public synchronized void callApi(String caller, JSONObject resultObj, AppError error) {
        ApiRequest current = null, next = null;
        // The queue to inspect comes from the caller name rather than from a request object, so it
        // relies on getQueueType giving the same value it gave at enqueue time.
        next = peek(getQueueType(caller));
        // An error skips mapping entirely and the callback gets (null, error). With an error but
        // an empty queue, control falls to the else branch, where only the null-head message is
        // logged.
        if (error != null && next != null) {
            next.getCallback().onResult(null, error);
        } else {
            if (next != null) {
                AppError err = null;
                ServerResponseMapper resultMapped = null;
                try {
                    // Each caller name picks one mapper. A name that matches no branch leaves
                    // resultMapped null, so the callback receives (null, null).
                    if (caller.equals("requestToken")) {
                        resultMapped = new VerifyCodeResponseMapper(resultObj);
                    } else if (caller.equals("loginUser")) {
                        resultMapped = new LoginUserResponseMapper(resultObj);
                    } else if (caller.equals("createUser")) {
                        resultMapped = new RegisterUserResponseMapper(resultObj);
                    } else if (caller.equals("getFriends")) {
                        resultMapped = new ContactsChangeResponseMapper(resultObj);
                    } else if (caller.equals("recoverPassword")) {
                        resultMapped = new AckResponseMapper(resultObj);
                    } else if (caller.equals("getMessages")) {
                        resultMapped = new GetMessagesResponseMapper(resultObj);
                    } else if (caller.equals("getUnreadMessages")) {
                        resultMapped = new GetUnreadMessagesResponseMapper(resultObj);
                    } else if (caller.equals("sendMessage")) {
                        resultMapped = new SendMessageResponseMapper(resultObj);
                    } else if (caller.equals("registerPNSToken")) {
                        resultMapped = new ConversationActionResponseMapper(resultObj);
                    } else if (caller.equals("unregisterPNSToken")) {
                        resultMapped = new SettingsResponseMapper(resultObj);
                    } else if (caller.equals("updateProfile")) {
                        resultMapped = new ProfileResponseMapper(resultObj);
                    } else if (caller.equals("getConfigurationAWSCognito")) {
                        resultMapped = new PoolIdResponseMapper(resultObj);
                    }
                } catch (Exception e) {
                    // Any exception thrown while a mapper parses resultObj becomes a JSON-parse
                    // AppError with code -2000. The callback then gets that error with a null
                    // result.
                    err = new AppError(
                            -2000,
                            ErrorCode.ApiErrorCodeJsonParse
                    );
                }
                // When the database is closed, the result is dropped without a callback. The head
                // is still removed below, so the queue keeps moving.
                if (DatabaseManager.isOpen()) {
                    next.getCallback().onResult(resultMapped, err);
                }
            } else {
                AppUtils.debugLog(TAG, "ERROR. Next API NULL");
            }
        }
        // The head is removed even when an error was delivered, so one failed call does not block
        // the requests behind it.
        if (next != null) {
            switch (next.getQueueType()) {
                case 1:
                    // dequeue and peek run under one hold of the list lock, which works because
                    // Java monitors are reentrant. Without it, an enqueue slipping in between
                    // would see an empty queue and start its task, and peek would then start the
                    // same request a second time.
                    synchronized (primaryQueue) {
                        dequeue(1);
                        current = peek(1);
                    }
                    break;
                case 2:
                    synchronized (secondaryQueue) {
                        dequeue(2);
                        current = peek(2);
                    }
                    break;
            }
        }
        // Example: primary holds [A, B]. A's response arrives, A's callback runs, A is removed,
        // peek returns B, and B's task is started here. With only [A], peek returns null and the
        // queue stays idle until the next enqueue.
        if (current != null) {
            AppUtils.debugLog(TAG, "Chiamata in coda...Effettuo chiamata \"" + current.getName() + "\"");
            new ApiRequestTask(current).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            AppUtils.debugLog(TAG, "Nessuna chiamata in coda.");
        }
    }

    /**
     * Each request method builds body params and headers, wraps them in an ApiRequest whose name
     * string matches a branch in callApi, and enqueues it. This one posts the phone number to
     * "authorization" with no headers.
     */
    public void requestToken(String phone, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        ApiRequest r = new ApiRequest(
                "requestToken",
                "authorization",
                HttpMethod.REQUEST_METHOD_POST,
                null,
                params,
                getQueueType("requestToken"),
                callback
        );
        enqueue(r);
    }

    /**
     * Uses the same endpoint as requestToken but with PUT, carrying both phone and pin.
     */
    public void createUser(String phone, String pin, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("pin", pin);
        ApiRequest r = new ApiRequest(
                "createUser",
                "authorization",
                HttpMethod.REQUEST_METHOD_PUT,
                null,
                params,
                getQueueType("createUser"),
                callback
        );
        enqueue(r);
    }

    /**
     * The password is put into the body exactly as given; nothing here transforms it.
     */
    public void loginUser(String phone, String pass_clear, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", pass_clear);
        ApiRequest r = new ApiRequest(
                "loginUser",
                "authorization/login",
                HttpMethod.REQUEST_METHOD_POST,
                null,
                params,
                getQueueType("loginUser"),
                callback
        );
        enqueue(r);
    }

    public void recoverPassword(String phone, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        ApiRequest r = new ApiRequest(
                "recoverPassword",
                "authorization/recover",
                HttpMethod.REQUEST_METHOD_POST,
                null,
                params,
                getQueueType("recoverPassword"),
                callback
        );
        enqueue(r);
    }

    /**
     * newContacts becomes a nested JSON object and removedContacts a JSON array inside the body.
     * reset is sent as a boolean.
     */
    public void getFriends(Boolean reset, Map<String, String> newContacts, ArrayList<String> removedContacts, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("reset", reset);
        params.put("new", new JSONObject(newContacts));
        params.put("removed", new JSONArray(removedContacts));
        // headers
        Map<String, Object> headers = new HashMap<>();
        // The accessToken entry is put with a null value, and this class never fills it in.
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "getFriends",
                "users/friends",
                HttpMethod.REQUEST_METHOD_POST,
                headers,
                params,
                getQueueType("getFriends"),
                callback
        );
        enqueue(r);
    }

    /**
     * A GET with a null body, whose only header entry is accessToken.
     */
    public void getMessages(ApiResultCallback callback) {
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "getMessages",
                "messages/incoming",
                HttpMethod.REQUEST_METHOD_GET,
                headers,
                null,
                getQueueType("getMessages"),
                callback
        );
        enqueue(r);
    }

    public void getUnreadMessages(String conversation_id, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("conversation_id", conversation_id);
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "getUnreadMessages",
                "messages/fetch",
                HttpMethod.REQUEST_METHOD_POST,
                headers,
                params,
                getQueueType("getUnreadMessages"),
                callback
        );
        enqueue(r);
    }

    public void sendMessage(String conversation_id, ArrayList<String> contacts, String message, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // conversation_id and contacts are each left out of the body when null, so a caller can
        // give an existing conversation, a contact list, or both. message is always put, even when
        // it is null.
        if (conversation_id != null) {
            params.put("conversation_id", conversation_id);
        }
        if (contacts != null) {
            params.put("contacts", new JSONArray(contacts));
        }
        params.put("message", message);
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "sendMessage",
                "messages/send",
                HttpMethod.REQUEST_METHOD_POST,
                headers,
                params,
                getQueueType("sendMessage"),
                callback
        );
        enqueue(r);
    }

    /**
     * The push token goes to users/pns with PUT under the key push_token. unregisterPnsToken uses
     * DELETE on the same path with no body.
     */
    public void registerPnsToken(String token, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("push_token", token);
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "registerPNSToken",
                "users/pns",
                HttpMethod.REQUEST_METHOD_PUT,
                headers,
                params,
                getQueueType("registerPNSToken"),
                callback
        );
        enqueue(r);
    }

    public void unregisterPnsToken(ApiResultCallback callback) {
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "unregisterPNSToken",
                "users/pns",
                HttpMethod.REQUEST_METHOD_DELETE,
                headers,
                null,
                getQueueType("unregisterPNSToken"),
                callback
        );
        enqueue(r);
    }

    /**
     * current is sent as password_old and password as password_new.
     */
    public void updateProfile(String current, String password, ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("password_old", current);
        params.put("password_new", password);
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "updateProfile",
                "users",
                HttpMethod.REQUEST_METHOD_PUT,
                headers,
                params,
                getQueueType("updateProfile"),
                callback
        );
        enqueue(r);
    }

    /**
     * A GET to authorization/configuration with a null body. callApi maps its reply with
     * PoolIdResponseMapper.
     */
    public void getConfigurationAwsCognito(ApiResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // headers
        Map<String, Object> headers = new HashMap<>();
        headers.put("accessToken", null);
        // request
        ApiRequest r = new ApiRequest(
                "getConfigurationAWSCognito",
                "authorization/configuration",
                HttpMethod.REQUEST_METHOD_GET,
                headers,
                null,
                getQueueType("getConfigurationAWSCognito"),
                callback
        );
        enqueue(r);
    }
}
