package com.obterex.sdk.caffeine;

import android.app.Activity;
import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.caffeine.gcm.ObterexRegisterIntentService;
import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONObject;

/**
 * Singleton push module. After a login it hands the config's sender id and register URL to
 * ObterexRegisterIntentService and starts it, which registers the device's push token with the
 * user's fpid. Without a sender id the service sends nothing.
 */
public class ObterexCaffeine extends BaseModule {

    private static final ObterexCaffeine instance = new ObterexCaffeine();

    public static ObterexCaffeine getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        if (!isModuleInitialized()) {
            ObterexRegisterIntentService.setSenderId(config.optString("sender_id", null),
                    config.getString("register_url"));
            Activity activity = ContextUtils.getCurrentActivity();
            activity.startService(new Intent(activity, ObterexRegisterIntentService.class));
            moduleConfig = config;
            moduleInitialized = true;
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }
}
