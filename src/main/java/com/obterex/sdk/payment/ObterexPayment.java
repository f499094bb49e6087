/*
 * Runs a single shared payment module that loads one helper per configured adapter and forwards
 * app lifecycle and login events to every loaded helper. The initialize step reads the adapter
 * names, finds each class by reflection, initializes it with its own config section and records it
 * in a map keyed by lowercase name. Until initialize succeeds the map is empty, so the forwarding
 * methods do nothing. The Delegate set here holds the callbacks for initialization and purchase
 * results.
 */
package com.obterex.sdk.payment;

import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexPayment extends BaseModule {
    public interface Delegate {
        public void onInitializeSuccess(JSONArray validProducts);

        public void onInitializeError(ObterexError error);

        public void onPurchaseSuccess(String orderId, String receipt);

        public void onPurchaseError(ObterexError error);
    }

    /**
     * Returns the one eagerly created instance; the private constructor keeps it the only one.
     */
    public static ObterexPayment getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    // private
    private static final ObterexPayment instance = new ObterexPayment();
    private static final String LOG_TAG = ObterexPayment.class.getSimpleName();

    private Delegate delegate;

    private Map<String, BasePaymentHelper> paymentHelpers = new HashMap<String, BasePaymentHelper>();

    private ObterexPayment() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {

        // A call after a successful initialize is ignored, so later configs never replace the
        // first one.
        if (!isModuleInitialized()) {
            try {
                JSONArray helpers = config.getJSONArray("adapters");

                // Find and initialize all helpers

                for (int i = 0; i < helpers.length(); i++) {

                    // Names are lowercased before lookup, so an adapter listed as "GooglePlay"
                    // needs a config key spelled "googleplay".
                    String helperName = helpers.getString(i).toLowerCase();

                    if (config.has(helperName)) {
                        JSONObject helperConfig = config.getJSONObject(helperName);
                        BasePaymentHelper helperInstance = this.getHelper(helperName);
                        helperInstance.initialize(helperConfig);

                        // A name listed twice is initialized again and replaces its earlier map
                        // entry.
                        this.paymentHelpers.put(helperName, helperInstance);
                    } else {
                        Log.e(LOG_TAG, "Payment adapter config error, please check !!!");
                    }
                }

                Log.i(LOG_TAG, "Enabled helpers: " + this.paymentHelpers.keySet());
                this.moduleConfig = config;
                // The flag is set only after every adapter passes; any exception in the loop skips
                // it, so the next initialize call tries again.
                this.moduleInitialized = true;
            } catch (Exception e) {
                // Failures are printed rather than thrown, so callers learn of them only from
                // isModuleInitialized.
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    private BasePaymentHelper getHelper(String helperName) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String s = helperName.toLowerCase();
        // Lowercases the name and capitalizes only its first letter, so "googleplay" resolves to
        // com.obterex.sdk.payment.googleplay.ObterexGoogleplayHelper. An empty name throws here.
        String className = String.format("com.obterex.sdk.payment.%s.Obterex%c%sHelper", s,
                Character.toUpperCase(s.charAt(0)), s.substring(1));
        // The static getInstance is called with no arguments; if the class is missing or not a
        // BasePaymentHelper, the exception propagates to initialize.
        return (BasePaymentHelper)ReflectionUtils.invokeStaticMethod(className, "getInstance", null);

    }

    @Override
    public void onDestroy() {
        // HashMap iteration order is unspecified, so helpers receive each event in no fixed order;
        // this holds for all the forwarding methods below.
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onUserLogin(String uid) {
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (String key : this.paymentHelpers.keySet()) {
            BasePaymentHelper paymentHelper = this.paymentHelpers.get(key);
            paymentHelper.onResume();
        }
    }
}
