package com.obterex.sdk.payment;

import android.content.Intent;

import org.json.JSONObject;

/**
 * A payment adapter's helper, loaded by ObterexPayment for each adapter listed in its config. The
 * lifecycle and login hooks default to no-ops, so helpers override only what they need.
 */
public abstract class BasePaymentHelper {

    protected JSONObject helperConfig;

    protected boolean helperInitialized;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    /**
     * Called with the adapter's own config block; implementations set helperConfig and
     * helperInitialized when done.
     */
    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public abstract boolean canMakePurchases();

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onUserLogin(String uid) {

    }

    public void onUserLogout() {

    }

    public void onPause() {

    }

    public void onResume() {

    }
}
