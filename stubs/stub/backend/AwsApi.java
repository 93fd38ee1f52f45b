// Part of the backend stand-in (not Amazon's service): the calls the AWS Android SDK 2.2.22 makes for
// api.S3ImageManager. Cognito identity (JSON protocol, X-Amz-Target AWSCognitoIdentityService.GetId and
// .GetCredentialsForIdentity) hands out identities and temporary keys for the pool id the REST
// configuration names; S3 keeps objects in memory (PUT/GET/HEAD, virtual-host or path style), only for
// requests signed with a key it handed out, on its own listener (127.0.0.2:443).
package stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

class AwsApi {

    static final String BUCKET = "example-media-bucket";

    private final String poolId;
    private final Map<String, String> identities = new HashMap<>();
    private final Set<String> accessKeys = new HashSet<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, Long> modified = new HashMap<>();

    AwsApi(String poolId) {
        this.poolId = poolId;
    }

    // Cognito identity: POST / with X-Amz-Target.
    synchronized void cognito(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject body = new JsonParser().parse(new String(BackendServer.readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            String pool = body.has("IdentityPoolId") ? body.get("IdentityPoolId").getAsString() : "";
            if (!pool.equals(poolId)) {
                cognitoError(exchange, "ResourceNotFoundException", "IdentityPool '" + pool + "' not found.");
                return;
            }
            String id = "eu-west-1:" + UUID.randomUUID();
            identities.put(id, pool);
            answer.addProperty("IdentityId", id);
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            String id = body.has("IdentityId") ? body.get("IdentityId").getAsString() : "";
            if (!identities.containsKey(id)) {
                cognitoError(exchange, "ResourceNotFoundException", "Identity '" + id + "' not found.");
                return;
            }
            String keyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            accessKeys.add(keyId);
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", keyId);
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            answer.addProperty("IdentityId", id);
            answer.add("Credentials", credentials);
        } else {
            cognitoError(exchange, "UnknownOperationException", "unknown operation " + target);
            return;
        }
        BackendServer.send(exchange, 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void cognitoError(HttpExchange exchange, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        BackendServer.send(exchange, 400, "application/x-amz-json-1.1", error.toString().getBytes(StandardCharsets.UTF_8));
    }

    // S3 objects of the one bucket. The SDK reads response headers by their exact names (ETag,
    // Content-Length, Last-Modified), which com.sun.net.httpserver would rewrite as "Etag" etc., so S3
    // is served by the small HTTP/1.1 loop below on its own address (127.0.0.2:443, see the hosts
    // file).
    void serveS3(ServerSocket listener) {
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread t = new Thread(() -> s3Connection(socket), "backend-s3");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "backend-s3-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void s3Connection(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0)
                    throw new IOException("short body");
                n += r;
            }
            String host = headers.getOrDefault("Host", "").replaceAll(":\\d+$", "").toLowerCase();
            Map<String, String> answerHeaders = new LinkedHashMap<>();
            byte[][] answerBody = new byte[1][];
            int code = s3(requestLine[0], host, URI.create(requestLine[1]).getPath(), headers, body, answerHeaders, answerBody);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
            answerHeaders.put("Content-Length", String.valueOf(answerBody[0].length));
            // Serves one request per connection and then closes it; S3 keeps connections alive for
            // further requests.
            answerHeaders.put("Connection", "close");
            for (Map.Entry<String, String> h : answerHeaders.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            if (!requestLine[0].equals("HEAD"))
                out.write(answerBody[0]);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.toString();
    }

    private synchronized int s3(String method, String host, String path, Map<String, String> headers, byte[] body,
                                Map<String, String> answerHeaders, byte[][] answerBody) {
        answerBody[0] = new byte[0];
        String bucket;
        String key;
        if (host.equals("s3.amazonaws.com")) {
            String[] parts = path.substring(1).split("/", 2);
            bucket = parts[0];
            key = parts.length > 1 ? parts[1] : "";
        } else {
            bucket = host.substring(0, Math.max(0, host.length() - ".s3.amazonaws.com".length()));
            key = path.substring(1);
        }
        if (!BUCKET.equals(bucket))
            return s3Error(answerHeaders, answerBody, 404, "NoSuchBucket", "The specified bucket does not exist");
        String auth = headers.get("Authorization");
        boolean signed = false;
        // Accepts any Authorization that merely contains a key id handed out here, with no
        // signature or expiry check; S3 verifies the SigV4 signature and rejects expired
        // credentials.
        for (String keyId : accessKeys)
            signed |= auth != null && auth.contains(keyId);
        if (!signed)
            return s3Error(answerHeaders, answerBody, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        if (method.equals("PUT")) {
            String sha = headers.get("x-amz-content-sha256");
            // Drops the chunk signatures without checking them; S3 verifies each chunk's signature
            // against the seed signature.
            byte[] data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
            objects.put(key, data);
            modified.put(key, System.currentTimeMillis());
            answerHeaders.put("ETag", etag(data));
            return 200;
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data = objects.get(key);
            if (data == null)
                return s3Error(answerHeaders, answerBody, 404, "NoSuchKey", "The specified key does not exist.");
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            answerHeaders.put("ETag", etag(data));
            answerHeaders.put("Last-Modified", http.format(new Date(modified.get(key))));
            // Always answers image/jpeg; S3 returns the Content-Type stored with the object when
            // it was put.
            answerHeaders.put("Content-Type", "image/jpeg");
            // Ignores any Range header and sends the whole object; S3 answers a range request with
            // 206 and only the asked bytes.
            answerBody[0] = data;
            return 200;
        }
        // DELETE and every other method get 405 here, while S3 supports DELETE on objects.
        return s3Error(answerHeaders, answerBody, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    // aws-chunked payload: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... ending with size 0.
    private static byte[] unchunk(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < data.length) {
            int eol = pos;
            while (data[eol] != '\r')
                eol++;
            String header = new String(data, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0)
                break;
            out.write(data, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            return "\"" + String.format("%032x", new BigInteger(1, md5)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int s3Error(Map<String, String> answerHeaders, byte[][] answerBody, int code, String error, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>"
                + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
        answerHeaders.put("Content-Type", "application/xml");
        answerBody[0] = xml.getBytes(StandardCharsets.UTF_8);
        return code;
    }
}
