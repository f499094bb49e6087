package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's passport (a sign-in service): POST /passport/client_api.php and
 * /passport/server_api.php, the form's "method" picking the call. Accounts and sessions are kept
 * in memory while the server runs; it sends no mail and trusts any non-empty social access token.
 * The Authorization header must be "FP <game id>:" and the hex HMAC-SHA256, keyed by the game key,
 * of the form's "key=value" pairs joined by "&" in the order sent. Replies are
 * {"status":1,"data":{...}} or {"status":0,"error":<code>}.
 */
class PassportHandler implements HttpHandler {
    private static final String[] SIGNIN_METHODS = {"express", "email", "facebook", "googleplus", "vk", "wechat"};
    private static final long SESSION_SECONDS = 7 * 24 * 3600;

    private static class Account {
        String fpid, guid, email, password;
        long createdTs = System.currentTimeMillis() / 1000;
        final List<String> platformIds = new ArrayList<>();
    }

    /** A refused call, with its error code. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private final StubServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessionFpids = new HashMap<>();
    private final Map<String, Long> sessionExpiries = new HashMap<>();

    PassportHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String body = StubServer.body(exchange);
            Map<String, String> form = StubServer.parseForm(body);
            StringBuilder signed = new StringBuilder();
            for (String pair : body.split("&")) {
                signed.append(signed.length() > 0 ? "&" : "").append(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(server.gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hex = StubServer.hex(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
            try {
                if (!server.gameId.equals(form.get("game_id"))) {
                    throw new Refused(1103);
                }
                if (!("FP " + server.gameId + ":" + hex).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new Refused(1101);
                }
                reply.put("data", call(form.get("method"), form));
                reply.put("status", 1);
            } catch (Refused refused) {
                reply.put("status", 0);
                reply.put("error", refused.code);
            }
            StubServer.replyJson(exchange, reply);
        } catch (Exception e) {
            StubServer.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private JSONObject call(String method, Map<String, String> form) throws Exception {
        String email = form.get("email");
        String platformId = form.get("platform_id");
        Account account = null;
        switch (String.valueOf(method)) {
            case "express_signin":
                if (isEmpty(form.get("guid"))) {
                    throw new Refused(1106);
                }
                for (Account a : accounts.values()) {
                    if (form.get("guid").equals(a.guid)) account = a;
                }
                if (account != null) {
                    return signIn(account, false);
                }
                account = create();
                account.guid = form.get("guid");
                return signIn(account, true);
            case "signin":
                account = byEmail(email);
                if (account == null) {
                    throw new Refused(1110);
                }
                if (!account.password.equals(form.get("password"))) {
                    throw new Refused(1105);
                }
                return signIn(account, false);
            case "signup":
                if (email == null || !email.contains("@")) {
                    throw new Refused(1104);
                }
                if (form.get("password") == null || form.get("password").length() < 6) {
                    throw new Refused(1112);
                }
                if (byEmail(email) != null) {
                    throw new Refused(1107);
                }
                // With an fpid the email is bound to that account, else a new account is made.
                account = form.containsKey("fpid") ? byFpid(form.get("fpid")) : create();
                account.email = email;
                account.password = form.get("password");
                return signIn(account, !form.containsKey("fpid"));
            case "sns_signin":
                if (platformId == null || platformId.indexOf(':') != 2) {
                    throw new Refused(1123);
                }
                if (isEmpty(form.get("access_token"))) {
                    throw new Refused(1131);
                }
                // A platform id already bound signs in to its own account, whatever fpid is sent.
                for (Account a : accounts.values()) {
                    if (a.platformIds.contains(platformId)) account = a;
                }
                if (account != null) {
                    return signIn(account, false);
                }
                account = form.containsKey("fpid") ? byFpid(form.get("fpid")) : create();
                account.platformIds.add(platformId);
                return signIn(account, !form.containsKey("fpid"));
            case "unbind":
                if (!sessionFpids.containsKey(form.get("session_key"))) {
                    throw new Refused(1128);
                }
                account = byFpid(sessionFpids.get(form.get("session_key")));
                if (email != null && email.equals(account.email)) {
                    account.email = null;
                    account.password = null;
                } else if (email != null || !account.platformIds.remove(platformId)) {
                    throw new Refused(1135);
                }
                return signIn(account, false);
            case "check_session":
                // An unknown or expired session is answered without an fpid.
                JSONObject session = new JSONObject();
                Long expiry = sessionExpiries.get(form.get("session_key"));
                if (expiry != null && expiry > System.currentTimeMillis()) {
                    session.put("fpid", sessionFpids.get(form.get("session_key")));
                    session.put("expire_in", (expiry - System.currentTimeMillis()) / 1000);
                }
                return session;
            case "reset_password":
                account = byEmail(email);
                if (account == null) {
                    throw new Refused(1110);
                }
                return new JSONObject().put("fpid", account.fpid);
            case "change_password":
                account = byFpid(form.get("fpid"));
                String newPassword = form.get("new_password");
                if (account.password == null || !account.password.equals(form.get("old_password"))) {
                    throw new Refused(1105);
                }
                if (newPassword == null || newPassword.length() < 6) {
                    throw new Refused(1112);
                }
                if (newPassword.equals(account.password)) {
                    throw new Refused(1116);
                }
                account.password = newPassword;
                return new JSONObject().put("fpid", account.fpid);
            case "retrieve_signin_methods":
                return new JSONObject().put("signin_methods", new JSONArray(SIGNIN_METHODS));
            case "get_account_info":
                account = byFpid(form.get("fpid"));
                return new JSONObject().put("fpid", account.fpid).put("email", account.email)
                        .put("platform_ids", new JSONArray(account.platformIds));
            default:
                throw new Refused(9999);
        }
    }

    private Account create() {
        Account account = new Account();
        account.fpid = String.valueOf(10001 + accounts.size());
        accounts.put(account.fpid, account);
        return account;
    }

    private Account byFpid(String fpid) throws Refused {
        if (fpid == null || !accounts.containsKey(fpid)) {
            throw new Refused(1118);
        }
        return accounts.get(fpid);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    /** Opens a new session of the account and answers it. */
    private JSONObject signIn(Account account, boolean isNew) throws Exception {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessionFpids.put(key, account.fpid);
        sessionExpiries.put(key, System.currentTimeMillis() + SESSION_SECONDS * 1000);
        return new JSONObject().put("fpid", account.fpid).put("session_key", key)
                .put("session_expire_in", SESSION_SECONDS).put("email", account.email)
                .put("is_new", isNew).put("created_ts", account.createdTs);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
