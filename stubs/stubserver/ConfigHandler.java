package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * POST /api/config: checks the Authorization signature (the form's values in key order, each
 * followed by "#", then the game key, md5) and answers the config: for versions 3.0 and 4.0
 * encrypted with the game key (Base64 of IV + AES/CBC, key = SHA-256 of the game key, first 16
 * bytes), else as a plain object.
 */
class ConfigHandler implements HttpHandler {
    private final StubServer server;

    ConfigHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new TreeMap<>(StubServer.parseForm(StubServer.body(exchange)));
            StringBuilder plain = new StringBuilder();
            for (String value : form.values()) {
                plain.append(value).append('#');
            }
            plain.append(server.gameKey);
            String expected = "FP " + server.gameId + ":" + StubServer.md5(plain.toString());
            JSONObject reply = new JSONObject();
            if (!server.gameId.equals(form.get("game_id"))
                    || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply.put("status", 0);
                reply.put("error", 1101);
            } else {
                reply.put("status", 1);
                reply.put("ts", System.currentTimeMillis());
                String version = form.get("version");
                if ("3.0".equals(version) || "4.0".equals(version)) {
                    reply.put("config_set", encrypt(server.config.toString(), server.gameKey));
                } else {
                    reply.put("config_set", server.config);
                }
            }
            StubServer.replyJson(exchange, reply);
        } catch (Exception e) {
            StubServer.reply(exchange, 500, "text/plain", e.toString());
        }
    }

    static String encrypt(String text, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
