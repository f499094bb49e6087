/*
 * Runs the marketing module as a singleton. Initialize reads the config's adapters list once,
 * builds each adapter's helper by reflection and initializes it with the config block under the
 * same lower-cased name. The overridden lifecycle, login and referrer hooks then loop over the
 * helpers that were kept.
 */
package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The marketing module: loads one helper per adapter listed in its config and forwards lifecycle,
 * login and install referrer events to them.
 */
public class ObterexMarketing extends BaseModule {

    private static final String LOG_TAG = ObterexMarketing.class.getSimpleName();

    private static final ObterexMarketing instance = new ObterexMarketing();

    /**
     * Keyed by lower-cased adapter name. A name listed twice is initialized twice but kept once,
     * and the HashMap gives no order, so helpers hear events in no set order.
     */
    private Map<String, BaseMarketingHelper> marketingHelpers = new HashMap<String, BaseMarketingHelper>();

    public static ObterexMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        if (!isModuleInitialized()) {
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i = 0; i < helpers.length(); i++) {
                // The lower-case name is both the config key of the helper's settings and the map key.
                String helperName = helpers.getString(i).toLowerCase();
                // Throws if the adapter has no config block of its own, which stops initialize.
                JSONObject helperConfig = config.getJSONObject(helperName);
                BaseMarketingHelper helperInstance = getHelper(helperName);
                // A helper that fails here aborts the loop: helpers already put stay in the map,
                // but moduleInitialized is not set.
                helperInstance.initialize(helperConfig);
                marketingHelpers.put(helperName, helperInstance);
            }

            Log.i(LOG_TAG, "Enabled helpers: " + marketingHelpers.keySet());

            this.moduleConfig = config;
            this.moduleInitialized = true;
        }
    }

    private BaseMarketingHelper getHelper(String helperName)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // Example: "adjust" resolves to com.obterex.sdk.marketing.adjust.ObterexAdjustHelper,
        // which must expose a static getInstance().
        String className = String
                .format("com.obterex.sdk.marketing.%s.Obterex%c%sHelper",
                        helperName, Character.toUpperCase(helperName.charAt(0)),
                        helperName.substring(1));

        // A name such as "myads" gives com.obterex.sdk.marketing.myads.ObterexMyadsHelper, since
        // only the first letter is upper-cased. An empty name throws before any lookup, and a
        // class that is not a BaseMarketingHelper fails at this cast.
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className,
                "getInstance", null);
    }

    @Override
    public void onPause() {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onPause();
        }
    }

    @Override
    public void onResume() {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onResume();
        }
    }

    @Override
    public void onUserLogin(String fpid) {
        // The fpid is passed to each helper's onUserLogin as its uid.
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onUserLogin(fpid);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onInstallReferrerReceiver(context, intent);
        }
    }
}
