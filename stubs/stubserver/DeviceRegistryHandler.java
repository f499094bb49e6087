package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The device registry endpoint (push tokens). POST with the JSON that ObterexRegisterIntentService
 * sends: "s" must be the md5 of the other fields' values, sorted by key and joined by "#", then "#"
 * and the salt both sides share. A good request's push_token is kept for its obterex_id; GET
 * answers the kept tokens as {obterex_id: push_token}.
 */
class DeviceRegistryHandler implements HttpHandler {
    private static final String SALT = "YOUR_SIGNATURE_SALT";
    private final JSONObject tokens = new JSONObject();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                synchronized (tokens) {
                    StubServer.replyJson(exchange, tokens);
                }
                return;
            }
            JSONObject request = new JSONObject(StubServer.body(exchange));
            TreeMap<String, String> fields = new TreeMap<>();
            Iterator<String> keys = request.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("s")) {
                    fields.put(key, request.getString(key));
                }
            }
            List<String> values = new ArrayList<>(fields.values());
            values.add(SALT);
            if (!StubServer.md5(String.join("#", values)).equals(request.optString("s"))) {
                StubServer.reply(exchange, 403, "application/json", "{\"status\":0}");
                return;
            }
            synchronized (tokens) {
                tokens.put(request.getString("obterex_id"), request.getString("push_token"));
            }
            StubServer.replyJson(exchange, new JSONObject().put("status", 1));
        } catch (Exception e) {
            StubServer.reply(exchange, 400, "text/plain", "bad request: " + e);
        }
    }
}
