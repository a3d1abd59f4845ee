package orders;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Stand-in for the orders API server, which can't be had here. It keeps orders in memory by
 * punchh_order_id and answers GET and PUT /api/mobile/orders/{id} (a PUT merges the sent fields into
 * the order) and POST /api/mobile/pusher/auth, once a request carries the client key and datestamp
 * in its query, x-pch-digest (hex HMAC-SHA256 with the client secret of the path and query, then the
 * body), x-pch-hash (hex SHA-256 of the secret, then the datestamp) and the user's bearer token.
 * Anything else is answered 401 or 404.
 */
public class OrdersServer extends Dispatcher implements Closeable {
    private static final String ORDERS = "/api/mobile/orders/";
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final String clientKey;
    private final String secret;
    private final String token;

    public OrdersServer(String clientKey, String secret, String token) {
        this.clientKey = clientKey;
        this.secret = secret;
        this.token = token;
        server.setDispatcher(this);
    }

    /** Listens at the host and port of baseUrl. */
    public void start(String baseUrl) throws IOException {
        HttpUrl url = HttpUrl.get(baseUrl);
        server.start(InetAddress.getByName(url.host()), url.port());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String body = request.getBody().readUtf8();
            HttpUrl url = request.getRequestUrl();
            String datestamp = url.queryParameter("datestamp");
            if (!clientKey.equals(url.queryParameter("client")) || datestamp == null
                    || !hex(hmac(request.getPath() + body)).equals(request.getHeader("x-pch-digest"))
                    || !hex(MessageDigest.getInstance("SHA-256").digest(bytes(secret + datestamp))).equals(request.getHeader("x-pch-hash"))
                    || !("Bearer " + token).equals(request.getHeader("Authorization"))) {
                return new MockResponse().setResponseCode(401);
            }
            String path = url.encodedPath();
            if (path.equals("/api/mobile/pusher/auth") && request.getMethod().equals("POST")) {
                JSONObject sent = new JSONObject(body);
                String signature = hex(hmac(sent.getString("socket_id") + ":" + sent.getString("channel_name")));
                return json(new JSONObject().put("auth", clientKey + ":" + signature));
            }
            JSONObject order = path.startsWith(ORDERS) ? orders.get(path.substring(ORDERS.length())) : null;
            if (order == null) {
                return new MockResponse().setResponseCode(404);
            }
            if (request.getMethod().equals("PUT")) {
                JSONObject sent = new JSONObject(body);
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    order.put(key, sent.get(key));
                }
            }
            return json(order);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(bytes(secret), "HmacSHA256"));
        return mac.doFinal(bytes(text));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
