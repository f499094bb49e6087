/*
 * Static helpers that gather what the SDK reports about the device and the app, plus the hashing,
 * HMAC and AES routines it needs. Identity, version and memory lookups take a Context or read
 * system state directly. The screen helpers instead read the configuration of the activity that
 * ContextUtils reports as current, so one must exist when they are called. Both /proc/meminfo
 * helpers share readMemInfo, md5 and encryptHmacSha256 share toHex, and the two permission helpers
 * hand off to PermissionUtil and the activity; no state is kept between calls.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device, app and crypto helpers. Lookups that fail answer null (or 0) rather than throw.
 */
public class DeviceUtils {
    private static final String LOG_TAG = DeviceUtils.class.getSimpleName();

    /**
     * Hex md5 of the UTF-8 bytes, lower case; null for a null input.
     */
    public static String md5(String text) {
        // The null check must come first, because getBytes on a null text would throw a
        // NullPointerException.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // An MD5 digest is 16 bytes, so the result is always 32 hex characters.
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys the MAC with the UTF-8 bytes of key and returns the 32-byte tag as 64 lower-case hex
     * characters. Unlike the other helpers it throws instead of answering null, and a null data or
     * key fails with a NullPointerException at getBytes.
     */
    public static String encryptHmacSha256(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts the config the server encrypts: Base64 of a 16-byte IV followed by the
     * AES/CBC/PKCS5 cipher text, keyed by the first 16 bytes of SHA-256(key). Null if it fails.
     */
    public static String decryptAES(String data, String key) {
        try {
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            // Hashing first turns a key string of any length into 32 bytes; keeping 16 of them
            // always gives an AES-128 key.
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(raw, 0, 16));
            return new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "decryptAES failed: " + e);
            return null;
        }
    }

    /**
     * Each byte becomes two lower-case hex digits. Masking with 0xff maps a negative byte into 0
     * to 255 first, so (byte) -1 prints as "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String createUuid() {
        // A random UUID in its 36-character hyphenated form, different on every call.
        return UUID.randomUUID().toString();
    }

    public static String getAndroidId(Context context) {
        // A null context answers null instead of throwing at getContentResolver.
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI, or null where the system refuses it (no READ_PHONE_STATE, or Android 10 and
     * later).
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi manager is fetched from the application context, so it is not tied to the
            // lifetime of the context passed in.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // getConnectionInfo may return null, and that case also answers null.
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getGameVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getGameVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Shares getPackageInfo with getGameVersionName; when that lookup fails this answers 0
        // instead of null.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 are enough because only the version fields are read. Any exception, such
            // as a missing package or a null context, becomes null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by one space, e.g. "Acme X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        // The user-visible release string, such as "13", not the API level number.
        return Build.VERSION.RELEASE;
    }

    /**
     * The bare language code, e.g. "zh" for zh_CN.
     */
    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountry(Locale locale) {
        // The upper-case region code, empty when the locale has no country.
        return locale.getCountry();
    }

    public static String getCurrentTimeZone() {
        // A zone id such as "UTC" or "Europe/Paris", not an offset.
        return TimeZone.getDefault().getID();
    }

    private static int screenLayout(int mask) {
        // Keeps only the bits of screenLayout that mask selects. Callers pass
        // Configuration.SCREENLAYOUT_SIZE_MASK so that one of the size constants (0 to 4) is left.
        // This needs ContextUtils to hold a current activity.
        return ContextUtils.getCurrentActivity().getResources().getConfiguration().screenLayout & mask;
    }

    /**
     * "tablet" for a large or extra large screen, else "phone".
     */
    public static String getDeviceType(int mask) {
        // With the size constants SMALL 1, NORMAL 2, LARGE 3 and XLARGE 4, the >= test catches
        // both 3 and 4; a layout of size 3 under the size mask answers "tablet".
        return screenLayout(mask) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getScreenSize(int mask) {
        // The mask decides which values can match. A layout of 0x23 (long screen plus large size)
        // under the size mask 0x0f gives 3, which is "large"; under 0xff it stays 0x23 and falls
        // to "undefined".
        switch (screenLayout(mask)) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * "landscape" or "portrait", from the current configuration.
     */
    public static String getScreenOrientation(int mask) {
        Configuration conf = ContextUtils.getCurrentActivity().getResources().getConfiguration();
        // Every orientation other than landscape, including undefined, is reported as "portrait".
        return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String getScreenDensity(DisplayMetrics dm) {
        // The density bucket in dots per inch as text, e.g. 420 becomes "420".
        return String.valueOf(dm.densityDpi);
    }

    public static String getDisplayWidth(DisplayMetrics dm) {
        return String.valueOf(dm.widthPixels);
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        return String.valueOf(dm.heightPixels);
    }

    /**
     * Available memory in bytes as the activity manager reports it.
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // The byte count is returned as decimal text, not formatted; e.g. 2147483648 stays
        // "2147483648".
        return String.valueOf(info.availMem);
    }

    /**
     * MemAvailable of /proc/meminfo, e.g. "1843200 kB"; null if unreadable.
     */
    public static String getSystemAvaialbeMemorySize() {
        return readMemInfo("MemAvailable:");
    }

    public static String getTotalMemory() {
        return readMemInfo("MemTotal:");
    }

    /**
     * Scans /proc/meminfo line by line and returns the rest of the first line that starts with
     * key. The unit is kept and only surrounding spaces are trimmed. A key that never appears, or
     * a read error, gives null, and the reader is closed on every path.
     */
    private static String readMemInfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    // For example, "MemTotal:        3891200 kB" with the key "MemTotal:" gives
                    // "3891200 kB".
                    return line.substring(key.length()).trim();
                }
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "meminfo: " + e);
        }
        return null;
    }

    /**
     * The process's CPU time as a percentage of its run time; 0 if unknown.
     */
    public static float getProcessCpuRate() {
        try {
            // Run time is measured on the elapsed clock from process start. Catching Throwable
            // rather than Exception also covers errors such as NoSuchMethodError, which an
            // Exception handler would not catch.
            long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
            // CPU milliseconds over run milliseconds times 100; e.g. 2,500 ms of CPU in 10,000 ms
            // alive gives 25.0. The result is not capped at 100, and a zero or negative run time
            // answers 0 to avoid dividing by it.
            return alive <= 0 ? 0 : Process.getElapsedCpuTime() * 100f / alive;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean checkSelfPermission(Activity activity, String permission) {
        // Only checks; it grants nothing. The result comes straight from
        // PermissionUtil.checkPermission.
        return PermissionUtil.checkPermission(activity, permission);
    }

    public static void requestPermissions(Activity activity, String permission) {
        // Asks for a single permission. The answer arrives later in the activity's
        // onRequestPermissionsResult under PermissionUtil.REQUEST_CODE, not as a return value.
        activity.requestPermissions(new String[]{permission}, PermissionUtil.REQUEST_CODE);
    }
}
