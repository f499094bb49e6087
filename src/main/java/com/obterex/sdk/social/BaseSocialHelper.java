package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * Base of the social adapters' helpers (com.obterex.sdk.social.<adapter>.Obterex<Adapter>Helper),
 * which ObterexSocial loads and hands logins, logouts and lifecycle events to. The lifecycle hooks
 * default to no-ops.
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;

    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject config) throws Exception;

    /**
     * Answers the social user's JSON (uid, access_token, and name, email when known) or an error.
     */
    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public void onResume() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }
}
