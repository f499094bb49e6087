/*
 * Passport calls go through request(). It adds device and game fields to the caller's map in
 * place, picks the server or client endpoint, signs the final map, and queues a Volley request
 * through NetworkUtils. The JSON envelope is unwrapped for an OnRequestListener: status 1 passes
 * the data object on, and any other status passes an ObterexError. Because the map is changed in
 * place, callers see the added fields afterwards.
 */
package com.obterex.sdk.account;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends signed passport requests and reports each one's latency and outcome to ObterexRum.
 */
public class RequestHelper {

    private static final String LOG_TAG = RequestHelper.class.getSimpleName();

    /**
     * For each response that arrives, one of the two methods is called by the request() code.
     */
    public static interface OnRequestListener {
        public void onSuccess(JSONObject data);

        public void onError(ObterexError error);
    }

    /**
     * Defaults to the client endpoint; only session checks ask for the server endpoint.
     */
    public static void request(Map<String, String> parameters,
                               OnRequestListener listener) {
        request(parameters, false, listener);
    }

    public static void request(Map<String, String> parameters,
                               boolean useServer, final OnRequestListener listener) {
        // Must run before signing, so that the added fields are covered by the signature made at
        // the end.
        buildBaseParameters(parameters);
        final String url;
        if (useServer) {
            url = RuntimeConstantsUtils.getPassportServerEndpoint();
        } else {
            url = RuntimeConstantsUtils.getPassportClientEndpoint();
        }
        Log.i(LOG_TAG, "Request URL: " + url);
        Log.i(LOG_TAG, "Request parameters: " + parameters.keySet());

        // Used only as the monitoring label. Requests without a method are labelled
        // "passport-request".
        final String method = parameters.containsKey("method") ? parameters.get("method") : "passport-request";
        final String rumServiceUrl = url;
        // None of the parameters (credentials, device ids) is sent to monitoring.
        final String rumTargetUserId = "";
        // A fresh random id per call, so that the success and failure traces of different requests
        // can be told apart.
        final String rumRequestId = UUID.randomUUID().toString();
        final long rumRequestTs = System.currentTimeMillis();
        ObterexJsonRequest request = new ObterexJsonRequest(url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only status 1 counts as success. Any other status maps the error
                            // code through ObterexError.fromCode.
                            if (response.getInt("status") == 1) {
                                Log.i(LOG_TAG,
                                        "json request callback response received");
                                // A status-1 response without a data object throws, and it is
                                // reported as FailedToParseAccountResponse.
                                listener.onSuccess(response.getJSONObject("data"));
                            } else {
                                int errorCode = response.getInt("error");
                                listener.onError(ObterexError
                                        .fromCode(errorCode));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(ObterexError.FailedToParseAccountResponse);
                        }finally{
                            // Runs for every parsed HTTP response, so monitoring records "success"
                            // even for status errors and parse failures. The size is
                            // JSONObject.length(), which is the number of top-level keys, not
                            // bytes.
                            final long rumResponseTs = System.currentTimeMillis();
                            // Elapsed millis between queueing and the response, narrowed to int.
                            final int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                            final int rumResponseSize = response.length();
                            ObterexRum.getInstance().traceServiceMonitoring(method, rumServiceUrl, "success",rumRequestLatency,0,rumResponseSize,rumTargetUserId,rumRequestId,"sdk",rumRequestTs,rumResponseTs);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Every Volley failure, such as a timeout or an HTTP error status, becomes
                // FailedToConnectToAccountServer, and it is traced with size 0.
                listener.onError(ObterexError.FailedToConnectToAccountServer);
                final long rumResponseTs = System.currentTimeMillis();
                final int rumRequestLatency = (int)(rumResponseTs - rumRequestTs);
                final int rumResponseSize = 0;
                ObterexRum.getInstance().traceServiceMonitoring(method, rumServiceUrl, "failure",rumRequestLatency,0,rumResponseSize,rumTargetUserId,rumRequestId,"sdk",rumRequestTs,rumResponseTs);
            }
        });
        request.setAuth(makeSignatureV3(parameters));

        NetworkUtils.add(request);
    }

    /**
     * Only l keeps a caller-supplied value. imei, android_id, origin_guid, guid and game_id
     * overwrite any value the caller passed.
     */
    private static void buildBaseParameters(Map<String, String> parameters) {
        final Context context = ContextUtils.getCurrentActivity();
        if (!parameters.containsKey("l")) {
            parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        }
        String deviceId = DeviceUtils.getDeviceId(context);
        if (deviceId != null) {
            parameters.put("imei", deviceId);
        }
        // Build guid
        String androidId = DeviceUtils.getAndroidId(context);
        String mac = DeviceUtils.getMacAddress(context);
        // All id fields below depend on an Android id. originGuid joins the Android id and the MAC
        // address, and origin_guid sends only its MD5 hash.
        if (androidId != null) {
            String originGuid = androidId;
            if (mac != null) {
                originGuid += mac;
            }

            parameters.put("android_id", androidId);
            if (originGuid != null) {
                parameters.put("origin_guid",
                        DeviceUtils.md5(originGuid));
            }

            // Only express_signin gets a guid, which LocalStorageUtils looks up or creates from
            // the unhashed originGuid.
            if ("express_signin".equals(parameters.get("method"))) {
                String guid = LocalStorageUtils.retrieveOrCreateGuid(originGuid);
                parameters.put("guid", guid);
            }
        }

        parameters.put("game_id", ContextUtils.getGameId());
    }

    /**
     * Joins the entries as key=value with &, in the map's own iteration order and without
     * encoding, so {a=1, b=2} gives "a=1&b=2". It then takes an HMAC-SHA256 of that string keyed
     * by the game key. The result has the form "FP <gameId>:<code>", and it is null if the
     * algorithm or the key is rejected.
     */
    private static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder sbString = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (sbString.length() > 0)
                sbString.append("&");

            sbString.append(e.getKey()).append("=").append(e.getValue());
        }

        String signature = null;
        try {
            String code = DeviceUtils.encryptHmacSha256(sbString.toString(),
                    ContextUtils.getGameKey());
            // The literal "FP " already ends in a space, so game id 42 gives "FP 42:" followed by
            // the code.
            signature = String.format("%s%s:%s", "FP ",
                    ContextUtils.getGameId(), code);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            ex.printStackTrace();
        }

        return signature;
    }

}
