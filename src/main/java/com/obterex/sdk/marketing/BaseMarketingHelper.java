package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of the marketing adapters' helpers (com.obterex.sdk.marketing.<adapter>.Obterex<Adapter>Helper),
 * which ObterexMarketing loads and forwards events to. Every hook defaults to a no-op.
 */
public abstract class BaseMarketingHelper {

    protected JSONObject helperConfig;

    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    public void onPause() {

    }

    public void onResume() {

    }

    public void onUserLogin(String uid) {

    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {

    }
}
