// Part of the backend stand-in (not the real service): the REST API under /rest-1.v1/ that
// api.ApiRequestQueue and utils.ApiRequestTask call. Accounts with PIN and password, tokens and their
// refresh, the friends list, conversations and messages, push tokens and the configuration, all in
// memory. Every answer is HTTP 200 with {"status":{"code","info"},"result":{...}}; the codes are those
// of error.ErrorCode. Authenticated calls carry an "accessToken" header; bodies are JSON.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

class RestApi {

    static final int OK = 0, INVALID_PARAMS = -1, NOT_FOUND = -2, TOKEN_NOT_FOUND = -3, TOKEN_EXPIRED = -4,
            TOO_MANY_ATTEMPTS = -11, ALREADY_REGISTERED = -12, NOT_YET_REGISTERED = -13, WRONG_PIN = -14,
            WRONG_PASSWORD = -15, REFRESH_TOKEN_NOT_FOUND = -16,
            DEVICE_ID_NOT_MATCH = -21, PHONE_BOOK_EMPTY = -22, CONTACTS_NOT_FOUND = -23;

    static final long TOKEN_LIFETIME_SECONDS = 3600;
    static final int MAX_CODES_PER_HOUR = 5;

    private final BackendServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, List<Long>> codeRequests = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();

    static class User {
        String id, phone, password, pushToken, deviceId;
        Map<String, String> phoneBook;
    }

    static class Token {
        User user;
        long expiresAt;
    }

    static class Message {
        String sender, content;
        long sentAt;
    }

    static class Conversation {
        String id;
        TreeSet<String> members = new TreeSet<>();
        List<Message> messages = new ArrayList<>();
        Map<String, Integer> readUpTo = new HashMap<>();
        long lastUpdate;
    }

    RestApi(BackendServer server) {
        this.server = server;
    }

    synchronized void expire(String accessToken) {
        Token token = accessTokens.get(accessToken);
        if (token != null)
            token.expiresAt = System.currentTimeMillis();
    }

    synchronized String pushToken(String phone) {
        User user = usersByPhone.get(phone);
        return user == null ? null : user.pushToken;
    }

    void handle(HttpExchange exchange, String api) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] raw = BackendServer.readBody(exchange);
        JsonObject body = new JsonObject();
        if (raw.length > 0) {
            JsonElement parsed = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            if (parsed.isJsonObject())
                body = parsed.getAsJsonObject();
        }
        String accessToken = exchange.getRequestHeaders().getFirst("accessToken");
        String deviceId = exchange.getRequestHeaders().getFirst("deviceId");
        JsonObject answer;
        synchronized (this) {
            answer = route(method + " " + api, body, accessToken, deviceId);
        }
        System.out.println("backend: " + method + " " + api + " -> " + answer.getAsJsonObject("status").get("code"));
        BackendServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject route(String call, JsonObject body, String accessToken, String deviceId) {
        switch (call) {
            case "POST authorization":
                return requestPin(str(body, "phone"));
            case "PUT authorization":
                return createUser(str(body, "phone"), str(body, "pin"));
            case "POST authorization/login":
                return login(str(body, "phone"), str(body, "password"));
            case "POST authorization/recover":
                return recover(str(body, "phone"));
            case "POST authorization/refresh":
                return refresh(str(body, "refresh_token"));
        }
        // Every other call needs a valid access token.
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null)
            return status(TOKEN_NOT_FOUND, "access token not found");
        if (token.expiresAt <= System.currentTimeMillis())
            return status(TOKEN_EXPIRED, "access token expired");
        User user = token.user;
        switch (call) {
            case "PUT users":
                return changePassword(user, str(body, "password_old"), str(body, "password_new"));
            case "POST users/friends":
                return friends(user, deviceId, body);
            case "GET messages/incoming":
                return incoming(user);
            case "POST messages/fetch":
                return fetch(user, str(body, "conversation_id"));
            case "POST messages/send":
                return send(user, body);
            case "PUT users/pns":
                String push = str(body, "push_token");
                if (push == null)
                    return status(INVALID_PARAMS, "push_token missing");
                user.pushToken = push;
                return status(OK, "ok");
            case "DELETE users/pns":
                user.pushToken = null;
                return status(OK, "ok");
            case "GET authorization/configuration":
                JsonObject privateData = new JsonObject();
                privateData.addProperty("pool_id", server.poolId);
                JsonObject result = new JsonObject();
                result.add("privateData", privateData);
                return ok(result);
        }
        return status(NOT_FOUND, "no such call: " + call);
    }

    // POST authorization {phone}: makes a PIN and sends it by SMS.
    private JsonObject requestPin(String phone) {
        if (phone == null || phone.isEmpty())
            return status(INVALID_PARAMS, "phone missing");
        if (usersByPhone.containsKey(phone))
            return status(ALREADY_REGISTERED, "already registered");
        if (!countCodeRequest(phone))
            return status(TOO_MANY_ATTEMPTS, "too many requests");
        String pin = digits(4);
        pins.put(phone, pin);
        server.sendSms(phone, "Your Drawing code: " + pin + ". Enter it in the app to sign up.");
        return status(OK, "pin sent");
    }

    // PUT authorization {phone, pin}: creates the account; its first password is the PIN.
    private JsonObject createUser(String phone, String pin) {
        if (phone == null || pin == null)
            return status(INVALID_PARAMS, "phone or pin missing");
        String expected = pins.get(phone);
        if (expected == null)
            return status(NOT_YET_REGISTERED, "no pin requested for this phone");
        if (!expected.equals(pin))
            return status(WRONG_PIN, "wrong pin");
        pins.remove(phone);
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.phone = phone;
        user.password = pin;
        usersByPhone.put(phone, user);
        return ok(newSession(user, true));
    }

    private JsonObject login(String phone, String password) {
        if (phone == null || password == null)
            return status(INVALID_PARAMS, "phone or password missing");
        User user = usersByPhone.get(phone);
        if (user == null)
            return status(NOT_YET_REGISTERED, "not registered");
        if (!user.password.equals(password))
            return status(WRONG_PASSWORD, "wrong password");
        return ok(newSession(user, true));
    }

    // POST authorization/recover {phone}: a new password, sent by SMS.
    private JsonObject recover(String phone) {
        if (phone == null)
            return status(INVALID_PARAMS, "phone missing");
        User user = usersByPhone.get(phone);
        if (user == null)
            return status(NOT_YET_REGISTERED, "not registered");
        if (!countCodeRequest(phone))
            return status(TOO_MANY_ATTEMPTS, "too many requests");
        user.password = digits(6);
        server.sendSms(phone, "Your new Drawing password: " + user.password + ". Use it to log in.");
        return status(OK, "password sent");
    }

    // POST authorization/refresh {refresh_token}: new tokens; the old pair stops working.
    private JsonObject refresh(String refreshToken) {
        User user = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (user == null)
            return status(REFRESH_TOKEN_NOT_FOUND, "refresh token not found");
        return ok(newSession(user, false));
    }

    private JsonObject changePassword(User user, String oldPassword, String newPassword) {
        if (oldPassword == null || newPassword == null || newPassword.isEmpty())
            return status(INVALID_PARAMS, "password missing");
        if (!user.password.equals(oldPassword))
            return status(WRONG_PASSWORD, "wrong password");
        user.password = newPassword;
        return status(OK, "password changed");
    }

    // POST users/friends {reset, new:{msisdn:name}, removed[]}: keeps the user's phone book and
    // answers which of its numbers are registered (added) and which were taken out (deleted).
    private JsonObject friends(User user, String deviceId, JsonObject body) {
        boolean reset = body.has("reset") && body.get("reset").getAsBoolean();
        JsonObject added = body.has("new") && body.get("new").isJsonObject() ? body.getAsJsonObject("new") : new JsonObject();
        JsonArray removed = body.has("removed") && body.get("removed").isJsonArray() ? body.getAsJsonArray("removed") : new JsonArray();
        if (reset) {
            if (added.entrySet().isEmpty())
                return status(PHONE_BOOK_EMPTY, "phone book is empty");
            user.phoneBook = new HashMap<>();
            user.deviceId = deviceId;
        } else if (user.phoneBook == null || (user.deviceId != null && !user.deviceId.equals(deviceId))) {
            // An update to a phone book this server got from no device, or from another one.
            return status(DEVICE_ID_NOT_MATCH, "device id does not match");
        }
        for (JsonElement number : removed)
            if (!user.phoneBook.containsKey(number.getAsString()))
                return status(CONTACTS_NOT_FOUND, "contact not found: " + number.getAsString());
        JsonArray deleted = new JsonArray();
        for (JsonElement number : removed) {
            user.phoneBook.remove(number.getAsString());
            deleted.add(number);
        }
        for (Map.Entry<String, JsonElement> entry : added.entrySet())
            user.phoneBook.put(entry.getKey(), entry.getValue().getAsString());
        JsonArray registered = new JsonArray();
        for (String number : new TreeSet<>(user.phoneBook.keySet()))
            if (usersByPhone.containsKey(number))
                registered.add(new com.google.gson.JsonPrimitive(number));
        JsonObject result = new JsonObject();
        result.add("added", registered);
        result.add("deleted", deleted);
        return ok(result);
    }

    // GET messages/incoming: the user's conversations that hold messages they have not fetched.
    private JsonObject incoming(User user) {
        JsonArray list = new JsonArray();
        for (Conversation c : conversations.values()) {
            int unread = c.members.contains(user.phone) ? c.messages.size() - c.readUpTo.get(user.phone) : 0;
            if (unread == 0)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", c.id);
            item.addProperty("last_update", c.lastUpdate);
            item.addProperty("count", unread);
            item.add("contacts", members(c));
            list.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("conversations", list);
        return ok(result);
    }

    // POST messages/fetch {conversation_id}: the unread messages, which then count as read.
    private JsonObject fetch(User user, String conversationId) {
        Conversation c = conversationId == null ? null : conversations.get(conversationId);
        if (c == null || !c.members.contains(user.phone))
            return status(NOT_FOUND, "conversation not found");
        JsonArray list = new JsonArray();
        for (Message m : c.messages.subList(c.readUpTo.get(user.phone), c.messages.size())) {
            JsonObject item = new JsonObject();
            item.addProperty("sender", m.sender);
            item.addProperty("content", m.content);
            item.addProperty("sentAt", m.sentAt);
            list.add(item);
        }
        c.readUpTo.put(user.phone, c.messages.size());
        JsonObject result = new JsonObject();
        result.add("messages", list);
        result.add("contacts", members(c));
        return ok(result);
    }

    // POST messages/send {conversation_id | contacts[], message}: unread for the other members.
    private JsonObject send(User user, JsonObject body) {
        String content = str(body, "message");
        if (content == null)
            return status(INVALID_PARAMS, "message missing");
        Conversation c;
        String conversationId = str(body, "conversation_id");
        if (conversationId != null) {
            c = conversations.get(conversationId);
            if (c == null || !c.members.contains(user.phone))
                return status(NOT_FOUND, "conversation not found");
        } else {
            if (!body.has("contacts") || !body.get("contacts").isJsonArray())
                return status(INVALID_PARAMS, "contacts missing");
            TreeSet<String> members = new TreeSet<>();
            members.add(user.phone);
            for (JsonElement e : body.getAsJsonArray("contacts"))
                members.add(e.getAsString());
            if (members.size() < 2)
                return status(INVALID_PARAMS, "no recipient");
            c = null;
            for (Conversation existing : conversations.values())
                if (existing.members.equals(members))
                    c = existing;
            if (c == null) {
                c = new Conversation();
                c.id = UUID.randomUUID().toString();
                c.members = members;
                for (String member : members)
                    c.readUpTo.put(member, 0);
                conversations.put(c.id, c);
            }
        }
        Message m = new Message();
        m.sender = user.phone;
        m.content = content;
        m.sentAt = System.currentTimeMillis();
        c.messages.add(m);
        c.lastUpdate = m.sentAt;
        // The sender has read their own message.
        c.readUpTo.put(user.phone, c.messages.size());
        JsonObject result = new JsonObject();
        result.addProperty("conversation_id", c.id);
        result.addProperty("sentAt", m.sentAt);
        return ok(result);
    }

    private JsonObject newSession(User user, boolean withId) {
        Token token = new Token();
        token.user = user;
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, token);
        refreshTokens.put(refresh, user);
        JsonObject result = new JsonObject();
        if (withId)
            result.addProperty("id", user.id);
        result.addProperty("access_token", access);
        result.addProperty("refresh_token", refresh);
        result.addProperty("timeout", TOKEN_LIFETIME_SECONDS);
        return result;
    }

    // At most MAX_CODES_PER_HOUR codes per phone in an hour.
    private boolean countCodeRequest(String phone) {
        long now = System.currentTimeMillis();
        List<Long> times = codeRequests.computeIfAbsent(phone, k -> new ArrayList<>());
        times.removeIf(t -> t < now - 3600 * 1000);
        if (times.size() >= MAX_CODES_PER_HOUR)
            return false;
        times.add(now);
        return true;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static JsonArray members(Conversation c) {
        JsonArray array = new JsonArray();
        for (String member : c.members)
            array.add(new com.google.gson.JsonPrimitive(member));
        return array;
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static JsonObject status(int code, String info) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("info", info);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    private static JsonObject ok(JsonObject result) {
        JsonObject answer = status(OK, "ok");
        answer.add("result", result);
        return answer;
    }
}
