package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the payment server's check of Google in-app purchases (a billing service is not
 * rebuilt here), POST /payment/googleiab with the form appid, uid, product_id, signature,
 * signed_data, through_cargo [, appservid, amount, currency_code]. It answers unpaid
 * ({"status":0}) unless a test's own setPaying(true) makes it pay: then a purchase whose signed
 * data names the product and that carries a signature is accepted, with "data" holding real_amount,
 * real_currency (the amount and currency sent), virtual_currency, payment_type, type and the
 * purchase's orderId. A reply a test sets with answer() is sent instead, as it is. Each request's
 * form is kept in received().
 */
public class PaymentHandler implements HttpHandler {
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile boolean paying;
    private volatile JSONObject answer;

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** Every later request gets this reply (null: the check above). */
    public void answer(JSONObject answer) {
        this.answer = answer;
    }

    public List<Map<String, String>> received() {
        return received;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubServer.parseForm(StubServer.body(exchange));
        received.add(form);
        JSONObject reply = new JSONObject();
        try {
            reply.put("status", 0);
            JSONObject signed = new JSONObject(form.getOrDefault("signed_data", "{}"));
            if (paying && signed.optString("productId").equals(form.get("product_id"))
                    && !form.getOrDefault("signature", "").isEmpty()) {
                reply.put("status", 1).put("data", new JSONObject()
                        .put("real_amount", form.getOrDefault("amount", ""))
                        .put("real_currency", form.getOrDefault("currency_code", ""))
                        .put("virtual_currency", "gems")
                        .put("payment_type", "googleiab")
                        .put("type", "inapp")
                        .put("orderId", signed.optString("orderId")));
            }
        } catch (Exception e) {
            // signed_data that is not JSON stays unpaid
        }
        StubServer.replyJson(exchange, answer != null ? answer : reply);
    }
}
