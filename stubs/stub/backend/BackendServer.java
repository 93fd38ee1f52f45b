// Stand-in for the app's backend (not the real service): one small in-memory server that answers the
// REST API of api.ApiRequestQueue (https://rest.example/rest-1.v1/, also server.example), the Cognito
// identity and S3 object calls of the AWS Android SDK (cognito-identity.eu-west-1.amazonaws.com,
// example-media-bucket.s3.amazonaws.com, s3.amazonaws.com) and HasOffer's install-referrer ping
// (http://tracking.example/aff_lsr). It listens on 127.0.0.1:443 with TLS (keystore backend.p12 beside
// this file, public certificate shipped as src/main/assets/Certificate.cer) and on 127.0.0.1:80; S3 on
// 127.0.0.2:443 (see AwsApi). The hosts file given to the JVM points the names at these addresses.
// The SMS it would send are written to its output and kept in an outbox list.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

    /** The SMS sender name; the app's R.string.app_sms_address holds the same value. */
    public static final String SMS_SENDER = "Drawing";

    static final String KEYSTORE = "stubs/stub/backend/backend.p12";
    static final char[] KEYSTORE_PASSWORD = "backend".toCharArray();
    // Where the running servers are kept, so that a start() from another class loader (another
    // Robolectric sandbox) can find and replace them.
    private static final String RUNNING_KEY = "stub.backend.running";

    private static BackendServer instance = null;

    private final List<Sms> outbox = Collections.synchronizedList(new ArrayList<Sms>());
    private final List<String> referrerPings = Collections.synchronizedList(new ArrayList<String>());
    // The Cognito identity pool the configuration call names.
    final String poolId = "eu-west-1:" + java.util.UUID.randomUUID();
    private final RestApi rest = new RestApi(this);
    private final AwsApi aws = new AwsApi(poolId);
    private Object[] servers;

    /** One SMS the server has sent. */
    public static class Sms {
        public final String to;
        public final String from;
        public final String body;

        Sms(String to, String from, String body) {
            this.to = to;
            this.from = from;
            this.body = body;
        }

        @Override
        public String toString() {
            return "SMS from=" + from + " to=" + to + " body=" + body;
        }
    }

    /**
     * Starts the server once per class loader. When the ports are taken by a server started
     * elsewhere (e.g. the README's command), that one is assumed to run and is left alone.
     */
    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING_KEY);
        if (instance != null && running == instance.servers)
            return;
        if (running instanceof Object[]) {
            // A server of another class loader: stop it so that this loader's state answers.
            for (Object s : (Object[]) running)
                stop(s);
        }
        if (instance == null)
            instance = new BackendServer();
        try {
            instance.listen();
            System.getProperties().put(RUNNING_KEY, instance.servers);
        } catch (BindException e) {
            System.out.println("backend: ports already bound, assuming the server runs");
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend: listening on 127.0.0.1:443 (TLS), 127.0.0.1:80 and 127.0.0.2:443 (S3, TLS)");
    }

    /** The SMS sent so far, oldest first. */
    public static List<Sms> outbox() {
        synchronized (instance.outbox) {
            return new ArrayList<>(instance.outbox);
        }
    }

    /** Makes an access token expire now, as if its lifetime had passed. */
    public static void expireAccessToken(String accessToken) {
        instance.rest.expire(accessToken);
    }

    /** The push token the server holds for the account of that phone, or null. */
    public static String pushToken(String phone) {
        return instance.rest.pushToken(phone);
    }

    /** The install-referrer pings received so far (their query strings), oldest first. */
    public static List<String> referrerPings() {
        synchronized (instance.referrerPings) {
            return new ArrayList<>(instance.referrerPings);
        }
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        // The JVM's first TLS provider (Conscrypt under Robolectric): SunJSSE cannot start once
        // Conscrypt is ahead of it.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create();
        ServerSocket s3 = ssl.getServerSocketFactory().createServerSocket();
        try {
            https.bind(new InetSocketAddress("127.0.0.1", 443), 50);
            http.bind(new InetSocketAddress("127.0.0.1", 80), 50);
            s3.bind(new InetSocketAddress("127.0.0.2", 443), 50);
        } catch (BindException e) {
            stop(https);
            stop(http);
            stop(s3);
            throw e;
        }
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        aws.serveS3(s3);
        servers = new Object[]{https, http, s3};
    }

    private static void stop(Object server) {
        try {
            if (server instanceof HttpServer)
                ((HttpServer) server).stop(0);
            else
                ((ServerSocket) server).close();
        } catch (Exception e) {
            // not bound
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            if (host.startsWith("cognito-identity."))
                aws.cognito(exchange);
            else if (path.equals("/aff_lsr"))
                referrerPing(exchange);
            else if (path.startsWith("/rest-1.v1/"))
                rest.handle(exchange, path.substring("/rest-1.v1/".length()));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // HasOffer's conversion ping: GET /aff_lsr?offer_id=..&transaction_id=..
    private void referrerPing(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.contains("transaction_id=")) {
            send(exchange, 400, "application/json", "{\"response\":{\"status\":-1}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        referrerPings.add(query);
        System.out.println("backend: install referrer " + query);
        send(exchange, 200, "application/json", "{\"response\":{\"status\":1}}".getBytes(StandardCharsets.UTF_8));
    }

    void sendSms(String to, String body) {
        Sms sms = new Sms(to, SMS_SENDER, body);
        outbox.add(sms);
        System.out.println(sms);
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
