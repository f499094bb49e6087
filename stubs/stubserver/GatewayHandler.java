package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the payment server's third-party gateways (a billing service is not rebuilt here).
 * GET /payment/thirdparty?appid=&uid=&api_version=[&country_code=] answers
 * {"status":1,"data":{"channels":[{id, name, url}]}} with the gateways of
 * stubs/stubserver/gateways.json, or {"status":0} for an app id the config does not name or a
 * request without uid. GET /payment/thirdparty/<id>?appid=&uid=&through_cargo= is that gateway's
 * page: a plain page where nothing is paid.
 */
class GatewayHandler implements HttpHandler {
    private final StubServer server;

    GatewayHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.parseForm(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        try {
            JSONArray gateways = new JSONArray(new String(StubServer.readAll(
                    StubServer.class.getResourceAsStream("gateways.json")), StandardCharsets.UTF_8));
            String appId = server.config.getJSONObject("payment").getJSONObject("thirdparty").getString("payment_app_id");
            if (!appId.equals(query.get("appid")) || query.get("uid") == null) {
                StubServer.replyJson(exchange, new JSONObject().put("status", 0));
            } else if (path.equals("/payment/thirdparty")) {
                for (int i = 0; i < gateways.length(); i++) {
                    JSONObject gateway = gateways.getJSONObject(i);
                    gateway.put("url", server.base() + path + "/" + gateway.getString("id"));
                }
                StubServer.replyJson(exchange, new JSONObject().put("status", 1)
                        .put("data", new JSONObject().put("channels", gateways)));
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                for (int i = 0; i < gateways.length(); i++) {
                    if (gateways.getJSONObject(i).getString("id").equals(name)) name = gateways.getJSONObject(i).getString("name");
                }
                StubServer.reply(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + name
                        + "</title></head><body><p>" + name + ": order of player " + query.get("through_cargo")
                        + ". This is a stand-in: nothing is paid here.</p></body></html>");
            }
        } catch (Exception e) {
            StubServer.reply(exchange, 500, "text/plain", e.toString());
        }
    }
}
