package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the game-services vendor's servers, on this machine: one small HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1 with the config, BI/RUM log, passport, payment and
 * device registry endpoints, one handler class each. It knows one game, by id and key, and serves
 * the config of stubs/stubserver/config.json with "${base}" replaced by its own address.
 */
public class StubServer {
    final String gameId;
    final String gameKey;
    final JSONObject config;
    private final HttpServer server;
    private final PaymentHandler payment = new PaymentHandler();

    public StubServer(String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = new String(readAll(StubServer.class.getResourceAsStream("config.json")),
                StandardCharsets.UTF_8);
        try {
            config = new JSONObject(text.replace("${base}", base()));
        } catch (Exception e) {
            throw new IOException("bad config.json", e);
        }
        server.createContext("/api/config", new ConfigHandler(this));
        server.createContext("/log", new LogHandler(this));
        server.createContext("/device/register", new DeviceRegistryHandler());
        server.createContext("/payment/googleiab", payment);
        server.createContext("/payment/thirdparty", new GatewayHandler(this));
        server.createContext("/passport", new PassportHandler(this));
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the SDK is pointed at, e.g. http://127.0.0.1:41234 */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The config this server serves; a run may change it before the SDK asks. */
    public JSONObject config() {
        return config;
    }

    /** The payment server's purchase check: unpaid unless a test makes it pay. */
    public PaymentHandler payment() {
        return payment;
    }

    // --- helpers shared by the handlers ---

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=2" (a form body or a query string). */
    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void reply(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static void replyJson(HttpExchange exchange, JSONObject json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
