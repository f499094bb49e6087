/*
 * Wraps one private SharedPreferences file for the SDK, reached through the activity held by
 * ContextUtils, so every method except save(Context, ...) needs that activity set. save picks the
 * typed put by the value's runtime class and commits at once. Each retrieve variant returns its
 * default when the key is absent or holds another type. Built on these are a persistent device
 * guid, a first-launch flag with its timestamp, Java-serialized objects stored as Base64 strings,
 * and subscription JSON stored under caller-given keys.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utilities for writing and reading from local storage.
 */
public class LocalStorageUtils {

    private static final String PREF_NAME = "com.obterex.sdk";
    private static final String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_GUID = "guid";

    public static final String KEY_UID_CREATE_TS = "created_ts";

    public static void save(String key, Object value) {
        Context context = ContextUtils.getCurrentActivity();
        save(context, key, value);
    }

    /**
     * Values of any other type, null included, write nothing, though commit still runs. commit
     * writes synchronously, so the value is on disk when save returns.
     */
    public static void save(Context context, String key, Object value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        }
        editor.commit();
    }

    public static String retrieve(String key, String defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = defaultValue;
        try {
            value = sp.getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int retrieveInt(String key, int defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int value = defaultValue;
        try {
            value = sp.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long retrieveLong(String key, long defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long value = defaultValue;
        try {
            value = sp.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static float retrieveFloat(String key, float defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        float value = defaultValue;
        try {
             value = sp.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean retrieveBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean value = defaultValue;
        try {
            value = sp.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void wipe(String key) {
        SharedPreferences settings = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * The guid is made once and then reused: the md5 of the Android id when there is one,
     * otherwise a random UUID. A stored guid wins even if androidId has changed since.
     */
    public static String retrieveOrCreateGuid(String androidId) {
        String guid = retrieve(KEY_GUID, null);

        if (guid == null) {
            if (androidId != null) {
               guid = DeviceUtils.md5(androidId);
            } else {
               guid = DeviceUtils.createUuid();
            }

            save(KEY_GUID, guid);
        }

        return guid;
    }

    /**
     * first_launch is absent on a fresh install, so isFirstLaunch reads true; saving false
     * afterwards makes this block run only once. The timestamp is saved before the flag.
     */
    public static void saveFirstLaunchIfNeed() {
        if (isFirstLaunch()) {
            save(KEY_FIRST_LAUNCH_TS, System.currentTimeMillis());
            save(KEY_FIRST_LAUNCH, false);
        }
    }

    public static boolean isFirstLaunch() {
        return retrieveBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static long getFirstLaunchTs() {
        // Returns 0 until saveFirstLaunchIfNeed has run.
        return retrieveLong(KEY_FIRST_LAUNCH_TS, 0);
    }

    /**
     * Write object to local storage using Base64 conversion.
     */
    public static void writeObject(String key, Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(baos);
            // object must be Serializable; otherwise writeObject throws, the catch logs it, and
            // nothing is saved.
            os.writeObject(object);

            // Base64 text lets the serialized bytes be stored with putString.
            byte[] sessionByteArray = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            save(key, new String(sessionByteArray));

            os.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read object from local storage using Base64 conversion.
     */
    public static Object readObject(String key) {
        Object object = null;
        try {
            String sessionStr = retrieve(key, null);

            if (sessionStr != null) {
                // A value that is not valid Base64 or not a serialized object ends in the catch
                // and returns null, the same as a missing key.
                byte[] sessionByteArray = Base64.decode(sessionStr.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(sessionByteArray);
                ObjectInputStream is = new ObjectInputStream(bais);
                object = is.readObject();

                is.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * Reads the raw string stored under the given key, or null if it is absent or not a string.
     */
    public static String getSubscriptionLocalSave(String productId){

        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String value = null;
        try {
            value = sp.getString(productId, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;

    }

    /**
     * The order id is used directly as the preference key, so it shares one namespace with every
     * other key in this file.
     */
    public static void saveSubscriptionToLocal(String orderId, String subsJson){
        SharedPreferences sp = ContextUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(orderId, subsJson);
        editor.commit();
    }

}
