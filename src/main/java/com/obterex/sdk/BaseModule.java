/*
 * Base class for SDK modules. A subclass must implement initialize with its JSON config. Every
 * other hook (user events, payment, helper checks, activity lifecycle, activity results, install
 * referrer) does nothing by default, so a subclass overrides only what it needs. Nothing here
 * assigns moduleConfig or moduleInitialized, so subclasses must set them for the getters to return
 * anything but null and false.
 */
package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseModule {

    protected JSONObject moduleConfig;

    protected boolean moduleInitialized;

    public String getModuleName() {

        // The name comes from the class name, e.g. ObterexPayment becomes "payment". Renaming a
        // subclass changes its module name.
        return this.getClass().getSimpleName().replaceAll("Obterex", "")
                .toLowerCase();
    }

    public JSONObject getModuleConfig() {
        return moduleConfig;
    }

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public abstract void initialize(final JSONObject moduleConfig) throws Exception;

    /**
     * By default a module does not need a logged-in user; subclasses that do must override this.
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    public void onNewUser(String fpid) {

    }

    public void onUserLogin(String fpid) {

    }

    public void onUserLogout() {

    }

    public void onUserInfoUpdate(Map<String, String> userInfo) {

    }

    public void onPayment(String productId, String orderId,
                          String throughCargo, JSONObject purchaseData, JSONObject extra) {

    }

    /**
     * Reports false for every tag unless a subclass overrides it.
     */
    public boolean isHelperEnabled(String helperTag) {

        return false;
    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {

    }
}
