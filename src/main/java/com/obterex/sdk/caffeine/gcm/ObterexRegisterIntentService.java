/*
 * Obtains a GCM registration token on the IntentService worker thread and reports it to a
 * device-registration endpoint and, when that module is enabled, to the Helpshift module.
 * setSenderId must run before the service starts, because onHandleIntent reads the static sender
 * ID and endpoint it stores and only logs a warning without them. After the token arrives, a
 * parameter Bundle is built, signed with an MD5 digest over its sorted values plus a salt, and
 * posted as JSON through Volley. The outcome is traced as a RUM event, and the SDK notification
 * listener, if set, learns whether registration succeeded.
 */
package com.obterex.sdk.caffeine.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexRegisterIntentService extends IntentService {

    private static final String LOG_TAG = ObterexRegisterIntentService.class.getSimpleName();

    /**
     * Target of the registration request; setSenderId replaces it.
     */
    private static String API_ADD_DEVICE_PRO = "https://device-registry.example/register";

    private static String senderId;
    /**
     * Static so the Volley callbacks, which run after onHandleIntent returns, can still report the
     * fetched token to the listener.
     */
    private static String regToken;
    /**
     * Appended as the last '#'-separated element of the hashed string that produces the "s"
     * parameter.
     */
    private static final String SALT = "YOUR_SIGNATURE_SALT";

    public ObterexRegisterIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (senderId != null) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is why it runs here rather than on the
                // main thread; any exception, including one thrown synchronously while building
                // the request, lands in the catch below.
                regToken = instanceID.getToken(senderId,
                        "GCM", null);
                Log.i(LOG_TAG, "GCM registration token: " + regToken);
                sendRegistrationTokenToCaffeine();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error getting registration token");
                if (ObterexSdk.notificationListener != null) {
                    // regToken may still be null here, or may hold a token from an earlier run.
                    ObterexSdk.notificationListener.onPushRegisterReady(false, regToken);
                }
            }
        } else {
            Log.w(LOG_TAG, "Calling onHandleIntent(), but senderId is null");
        }
    }

    /**
     * Both values are static and shared by every service instance.
     */
    public static void setSenderId(final String senderId, final String registerUrl) {
        ObterexRegisterIntentService.senderId = senderId;
        API_ADD_DEVICE_PRO = registerUrl;
    }

    private void sendRegistrationTokenToCaffeine() {
        // The token goes to Helpshift through the SDK's callApi dispatch under the key "reg_id",
        // which ObterexHelpshift.registerDeviceToken reads.
        if (ObterexSdk.isModuleEnabled("helpshift")) {
            Bundle params = new Bundle();
            params.putString("reg_id", regToken);
            ObterexSdk.callApi("helpshift.registerDeviceToken",
                    new Class[]{Bundle.class}, params);
        }
        UserInfo user = ContextUtils.getCurrentUser();
        Bundle params = new Bundle();
        params.putString("game_id", ContextUtils.getGameId());
        params.putString("obterex_id", user.getUid());
        // Omitted rather than sent as null, so an absent game user ID also stays out of the
        // signature.
        if (user.getGameUserId() != null) {
            params.putString("game_user_id", user.getGameUserId());
        }
        params.putString("push_type", "gcm");
        params.putString("os_type", "Android");
        params.putString("os_version", DeviceUtils.getOsVersion());
        params.putString("device_info", DeviceUtils.getDeviceName());
        params.putString("lang", RuntimeConstantsUtils.getLanguageCode());
        params.putString("push_token", regToken);
        Activity activity = ContextUtils.getCurrentActivity();
        int client_version = DeviceUtils.getGameVersionCode(activity);
        params.putString("client_version", Integer.toString(client_version));
        String timezone = DeviceUtils.getCurrentTimeZone();
        if (timezone != null) {
            params.putString("timezone", timezone);
        }
        // Bundle key order is not defined, so keys are sorted before joining. Example: with only
        // game_id="7", lang="en", os_type="Android", the hashed string is "7#en#Android#" followed
        // by SALT.
        List<String> keyset = new ArrayList<>(params.keySet());
        Collections.sort(keyset);
        List<String> values = new ArrayList<>();
        for (String key : keyset) {
            values.add(params.getString(key));
        }
        String paramString = TextUtils.join("#", values);
        String s = DeviceUtils.md5(paramString + "#" + SALT);
        // Added after hashing, so the signature is not part of its own input.
        params.putString("s", s);

        JSONObject jsObj = new JSONObject();

        try {
            // Every value was stored with putString, so getString returns each one, including "s".
            for (String key : params.keySet()) {
                jsObj.put(key, params.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On this path neither the listener nor the RUM trace is called.
            return;
        }

        String registerUrl = API_ADD_DEVICE_PRO;
        Log.i(LOG_TAG, "SendRegistrationTokenToCaffeine registerUrl = " + registerUrl
                + " params = " + params.toString());

        // Shared by both callbacks; each adds its own "status" before tracing.
        final HashMap<String, Object> properties = new HashMap<>();
        properties.put("push_token", regToken);
        properties.put("obterex_id", user.getUid());
        // A JsonObjectRequest built with a non-null body is sent as a POST by Volley.
        NetworkUtils.add(new JsonObjectRequest(registerUrl, jsObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonResp) {
                                properties.put("status", true);
                                new RumTraceNormalEvent("registerPushToken", properties).trace();
                                if (ObterexSdk.notificationListener != null) {
                                    ObterexSdk.notificationListener
                                            .onPushRegisterReady(true, regToken);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                properties.put("status", false);
                                new RumTraceNormalEvent("registerPushToken", properties).trace();
                                Log.e(LOG_TAG, "Failed to send registration token to server");
                                if (ObterexSdk.notificationListener != null) {
                                    ObterexSdk.notificationListener
                                            .onPushRegisterReady(false, regToken);
                                }
                            }
                        }
                )
        );
    }
}
