/*
 * Coordinates social login helpers chosen by config. initialize reads the adapters array and loads
 * each named helper class by reflection. It initializes each helper with the JSON object stored
 * under the same lowercased name and registers it in a map keyed by that name. login, logout and
 * isUserLoggedIn route a request to a helper by the lowercased social_type in a Bundle, and
 * lifecycle callbacks are forwarded to every registered helper.
 */
package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main module of Obterex Social system. Responsible for:
 *
 * social functions.
 */
public class ObterexSocial extends BaseModule {

    private static final String LOG_TAG = ObterexSocial.class.getSimpleName();

    /**
     * Singleton instance
     */
    private static final ObterexSocial instance = new ObterexSocial();

    /**
     * Keys are lowercased adapter names; filled only by initialize and read by the routing and
     * lifecycle methods.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<String, BaseSocialHelper>();

    /**
     * @return the singleton instance
     */
    public static ObterexSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Runs once. A missing config entry or failed class lookup throws before moduleInitialized
        // is set, though helpers registered before the failure stay in the map.
        if (!isModuleInitialized()) {
            List<String> typelist = new ArrayList<>();
            JSONArray helpers = config.getJSONArray("adapters");
            for (int i = 0; i < helpers.length(); i++) {
                String helperName = helpers.getString(i).toLowerCase();
                typelist.add(helperName);
                JSONObject helperConfig = config.getJSONObject(helperName);
                BaseSocialHelper helperInstance = getHelper(helperName);
                helperInstance.initialize(helperConfig);
                socialHelpers.put(helperName, helperInstance);
            }
            // The type list reaches ObterexSdk only when at least one adapter was listed.
            if (typelist.size() > 0) {
                ObterexSdk.setTypeList(typelist);
            }

            Log.i(LOG_TAG, "Enabled helpers: " + socialHelpers.keySet());

            this.moduleConfig = config;
            this.moduleInitialized = true;
        }
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // True only when the module is initialized, the name is registered, and that helper
        // reports itself initialized; the name is matched as given, so it must already be
        // lowercase.
        return isModuleInitialized() && socialHelpers.containsKey(helperName) && socialHelpers.get(helperName).isHelperInitialized();
    }

    public void login(Bundle params, ObterexCallback callback) {
        // social_type must name a registered adapter; otherwise get returns null and the helper
        // call cannot proceed.
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.login(callback);
    }

    public void logout(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        helper.logout();
    }

    public boolean isUserLoggedIn(Bundle params) {
        String socialType = params.getString("social_type").toLowerCase();
        BaseSocialHelper helper = socialHelpers.get(socialType);
        return helper.isUserLoggedIn();
    }

    @SuppressWarnings("unchecked")
    private BaseSocialHelper getHelper(String helperName)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {

        // Only the first letter is uppercased and the rest is kept, so googleplay maps to
        // ObterexGoogleplayHelper in package social.googleplay.
        helperName = helperName.toLowerCase();

        // Example: "facebook" resolves to com.obterex.sdk.social.facebook.ObterexFacebookHelper,
        // which must expose a static getInstance().
        String className = String
                .format("com.obterex.sdk.social.%s.Obterex%c%sHelper",
                        helperName, Character.toUpperCase(helperName.charAt(0)),
                        helperName.substring(1));

        // The returned singleton is cast to BaseSocialHelper, so the loaded class must extend it.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(className,
                "getInstance", null);
    }

    @Override
    public void onResume() {
        // Iterates a HashMap, so helpers are notified in no defined order; the same holds for
        // onDestroy and onActivityResult.
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onResume();
        }
    }

    @Override
    public void onDestroy() {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper socialHelper = socialHelpers.get(key);
            socialHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
