package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The BI and RUM log endpoint. POST ?tag=&timestamp=&num=&signature= with num events, one per
 * line; the signature is md5("tag:timestamp:app key") with the key of the module whose app tag
 * starts the tag; at most 99 events a request. Events are kept per tag; GET ?tag= answers them,
 * one per line.
 */
class LogHandler implements HttpHandler {
    private final StubServer server;
    private final Map<String, List<String>> events = new HashMap<>();

    LogHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.parseForm(exchange.getRequestURI().getRawQuery());
        String tag = query.get("tag");
        if ("GET".equals(exchange.getRequestMethod())) {
            List<String> stored;
            synchronized (events) {
                stored = new ArrayList<>(events.getOrDefault(tag, new ArrayList<String>()));
            }
            StubServer.reply(exchange, 200, "text/plain; charset=utf-8", String.join("\n", stored));
            return;
        }
        String body = StubServer.body(exchange);
        String[] lines = body.split("\n");
        String key = appKeyFor(tag);
        String expected = key == null ? null
                : StubServer.md5(tag + ":" + query.get("timestamp") + ":" + key);
        if (expected == null || !expected.equals(query.get("signature"))) {
            StubServer.reply(exchange, 403, "text/plain", "bad signature");
        } else if (lines.length > 99 || !String.valueOf(lines.length).equals(query.get("num"))) {
            StubServer.reply(exchange, 400, "text/plain", "num does not match the body, or is over 99");
        } else {
            synchronized (events) {
                List<String> list = events.get(tag);
                if (list == null) {
                    list = new ArrayList<>();
                    events.put(tag, list);
                }
                for (String line : lines) {
                    list.add(line);
                }
            }
            StubServer.reply(exchange, 200, "text/plain", "ok");
        }
    }

    /** The app key of the module (bi_app_tag / rum_app_tag) whose tag begins the given tag. */
    private String appKeyFor(String tag) {
        if (tag == null) {
            return null;
        }
        Iterator<String> names = server.config.keys();
        while (names.hasNext()) {
            JSONObject module = server.config.optJSONObject(names.next());
            if (module == null) {
                continue;
            }
            for (String prefix : new String[]{"bi", "rum"}) {
                String appTag = module.optString(prefix + "_app_tag", null);
                if (appTag != null && tag.startsWith(appTag)) {
                    return module.optString(prefix + "_app_key");
                }
            }
        }
        return null;
    }
}
