/*
 * Exposes device and display facts to Unity as synchronous string returns, mostly through
 * DeviceUtils, plus a Google Play advertising ID that arrives asynchronously. getGAID caches the
 * ID in a static field, so only the first successful lookup does the work and later calls answer
 * straight away. Methods that need a context fetch the current activity on each call rather than
 * using the one stored by setGameObject.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class ObterexSdkUtilsWrapper {
    private static final String LOG_TAG = ObterexSdkUtilsWrapper.class.getSimpleName();
    /**
     * Receives only the GAID messages; the other methods return their values directly.
     */
    private static String gameObject;
    private static Activity activity;

    /**
     * Null until the first successful lookup; never cleared afterwards.
     */
    private static String googlePlayAdId;

    /**
     * Stores the current activity too.
     */
    public static void setGameObject(String gameObject) {
        activity = ContextUtils.getCurrentActivity();
        ObterexSdkUtilsWrapper.gameObject = gameObject;
    }

    public static String getTotalMemory() {
        return DeviceUtils.getTotalMemory();
    }

    public static String getAvailableMemory() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getAvailableMemory(activity);
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        // Language and country come from the JVM default locale at call time.
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenSize() {
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    public static String getScreenDensity() {
        Activity activity = ContextUtils.getCurrentActivity();
        // Screen density, width and height all read the activity's DisplayMetrics.
        return DeviceUtils.getScreenDensity(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayWidth(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayHeight(activity.getResources().getDisplayMetrics());
    }

    /**
     * With no cached ID a worker thread runs the lookup, because
     * AdvertisingIdClient.getAdvertisingIdInfo must not run on the main thread; with one cached,
     * the ID is sent at once.
     */
    public static void getGAID() {
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reflection finds the class at run time, so without Google Play services
                        // the call throws into the catch below.
                        Object adInfoObject = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[]{Context.class},
                                ContextUtils.getCurrentActivity());

                        // The cache is filled before the message, so a concurrent later call can
                        // take the fast path.
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObject, "getId", null);
                        UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidSuccess", googlePlayAdId);
                        Log.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        } else {
            UnityPlayer.UnitySendMessage(gameObject, "OnObterexSdkUtilsGetGaidSuccess", googlePlayAdId);
        }
    }

    public static String getAndroidID() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getAndroidId(activity);
    }

    /**
     * Logs the permission name, then checks it against the current activity.
     */
    public static boolean checkSelfPermission(String permission){
        Log.i(LOG_TAG,"checkSelfPermission = " + permission);
        return DeviceUtils.checkSelfPermission(ContextUtils.getCurrentActivity(),permission);
    }

    /**
     * Asks through the current activity; this returns nothing, and no result is sent to Unity from
     * here.
     */
    public static void requestPermissions(String permission){
        Log.i(LOG_TAG,"requestPermissions = " + permission);
        DeviceUtils.requestPermissions(ContextUtils.getCurrentActivity(),permission);
    }

}
