/*
 * Holds the enabled modules keyed by name and fans each user, payment, lifecycle, activity-result
 * and install-referrer event out to all of them. Every method walks the current entry set and
 * calls the matching method on each module with the same arguments, so callers notify one object
 * instead of each module. Because the map is concurrent, other threads can add or remove modules
 * while an event is being delivered.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * As a ConcurrentHashMap it rejects null keys and values, so every entry reached in the loops
 * holds a module. Iteration follows hash order, not insertion order, so no module can count on
 * being called before another.
 */
public class EnabledModules extends ConcurrentHashMap<String,BaseModule> {

    /**
     * Nothing here catches exceptions, so a module that throws stops delivery to the modules not
     * yet reached in that pass.
     */
    public void onNewUser(String uid) {
        // The iterator is weakly consistent: it never throws ConcurrentModificationException, and
        // a module put or removed during the loop may or may not receive this event.
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onNewUser(uid);
        }
    }

    public void onUserLogin(String uid) {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onUserLogin(uid);
        }
    }

    public void onUserLogout() {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onUserLogout();
        }
    }

    /**
     * Every module receives the same map reference, so if the map is mutable, a change one module
     * makes is seen by the modules called after it.
     */
    public void onUserInfoUpdate(Map<String, String> userInfo) {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onUserInfoUpdate(userInfo);
        }
    }

    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onPayment(productId, orderId, throughCargo, purchaseData, extra);
        }
    }

    public void onStart() {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onStart();
        }
    }

    public void onResume() {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onResume();
        }
    }

    public void onPause() {

        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onPause();
        }
    }

    public void onStop() {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onStop();
        }
    }

    public void onDestroy() {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onDestroy();
        }
    }

    /**
     * Every module sees every result, whatever the request code, so filtering by request code is
     * left to each module.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The context and intent of one broadcast go unchanged to every module in turn.
     */
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        Iterator<Map.Entry<String, BaseModule>> it = this.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseModule> entry = it.next();
            BaseModule module = entry.getValue();
            module.onInstallReferrerReceiver(context, intent);
        }
    }

}
