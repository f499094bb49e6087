/*
 * Miscellaneous system helpers: a server-corrected clock, crash report files, install time,
 * language codes, network type, installed-package and root checks, and a reachability ping. The
 * clock is the only shared state: saveApkOpenTime stores a server time with the elapsed time at
 * that moment, and getAppLiveTime extends it, answering 0 until the first save. Crash reports are
 * handled in order: getCrashFileList lists the files, and getFileContent reads each one and
 * deletes it.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.CrashCollectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemUtil {
    private static final String LOG_TAG = SystemUtil.class.getSimpleName();
    /**
     * One timeout, in milliseconds, bounds both the echo check and the TCP connect in ping.
     */
    private static final int PING_TIMEOUT_MS = 2000;

    /**
     * The server time saved when the config loaded, and the device's elapsed time at that moment.
     */
    private static long apkOpenTime = 0;
    /**
     * Pairing the server time with elapsedRealtime, which only moves forward and keeps counting
     * during deep sleep, keeps the corrected clock immune to the user changing the wall clock.
     */
    private static long apkOpenElapsed = 0;

    /**
     * ts must be in milliseconds to match the elapsed clock it is added to. Each call replaces the
     * previous anchor.
     */
    public static void saveApkOpenTime(long ts) {
        apkOpenTime = ts;
        apkOpenElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * The server-corrected clock: the saved time plus what has elapsed since; 0 before any config
     * has loaded.
     */
    public static long getAppLiveTime() {
        if (apkOpenTime <= 0) {
            return 0;
        }
        // For example, a time of 1,000,000 saved at elapsed 5,000 and read at elapsed 65,000 gives
        // 1,060,000.
        return apkOpenTime + SystemClock.elapsedRealtime() - apkOpenElapsed;
    }

    public static String getTimeFromTs(long ts) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern is applied in the device's default time zone, and Locale.US keeps ASCII digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
    }

    /**
     * Paths of the crash reports CrashCollectionHandler wrote, oldest first.
     */
    public static List<String> getCrashFileList(Context context) {
        List<String> list = new ArrayList<>();
        if (context == null) {
            return list;
        }
        // listFiles returns null when the crash directory is missing or cannot be read, so that
        // case leaves the list empty.
        File[] files = new File(context.getFilesDir(), "crash").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(CrashCollectionHandler.CRASH_PREFIX)) {
                    list.add(file.getPath());
                }
            }
        }
        // A lexical sort of the full paths. Because every file shares one directory and the
        // prefix, the order follows the rest of each name.
        Collections.sort(list);
        return list;
    }

    /**
     * Reads a crash report and deletes it, so each crash is replayed once; null if unreadable.
     */
    public static String getFileContent(String fileName) {
        File file = new File(fileName);
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length; the loop is needed because one read may
            // return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // If the file ends early, only the bytes actually read are decoded.
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "getFileContent: " + e);
            return null;
        } finally {
            // The file is deleted even when reading fails, so an unreadable report is dropped as
            // well; the result of delete is ignored.
            file.delete();
        }
    }

    public static long getFirstInstallTime(Context context) {
        try {
            // Milliseconds since the epoch; any failure in the lookup gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps each language to a code RuntimeConstantsUtils lists.
     */
    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        // Switching on a null enum throws a NullPointerException. Norwegian maps to "nb", and both
        // Chinese variants keep their region, as in "zh_TW".
        switch (language) {
            case Arabic: return "ar";
            case Dutch: return "nl";
            case English: return "en";
            case French: return "fr";
            case German: return "de";
            case Indonesian: return "id";
            case Italian: return "it";
            case Japanese: return "ja";
            case Korean: return "ko";
            case Norwegian: return "nb";
            case Polish: return "pl";
            case Portuguese: return "pt";
            case Russian: return "ru";
            case SimplifiedChinese: return "zh_CN";
            case Spanish: return "es";
            case Swedish: return "sv";
            case Thai: return "th";
            case TraditionalChinese: return "zh_TW";
            case Turkish: return "tr";
            default: return null;
        }
    }

    /**
     * 0 no network, 1 wifi, 5 mobile (any other connected type).
     */
    public static int getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 5;
        } catch (Exception e) {
            // A missing permission or a null context also ends here as 0, "no network".
            return 0;
        }
    }

    /**
     * False when there is no current activity to ask.
     */
    public static boolean isAppInstall(String packageName) {
        Activity activity = ContextUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        try {
            // When the package is absent, getPackageInfo throws, and the method answers false.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRoot() {
        // Looks only for a file named su in these directories, in order, and stops at the first
        // one found. Whether the file can run is not checked.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the host answers: "host" or "host:port" as it stands in a URL. A host that does not
     * resolve is false at once; with a port, a TCP connect is tried, else an echo.
     */
    public static boolean ping(String host) {
        try {
            String name = host;
            int port = -1;
            // The port is split at the last colon, but only when no ']' follows it, so a bracketed
            // IPv6 literal keeps its colons. "example.org:8080" gives the name "example.org" and
            // port 8080; "[::1]" (last colon 2, ']' at 4) stays whole; "[::1]:8080" splits into
            // "[::1]" and 8080.
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                name = host.substring(0, colon);
                // A port that is not a number throws NumberFormatException, and the method answers
                // false.
                port = Integer.parseInt(host.substring(colon + 1));
            }
            InetAddress address = InetAddress.getByName(name);
            if (port < 0) {
                return address.isReachable(PING_TIMEOUT_MS);
            }
            try (Socket socket = new Socket()) {
                // A completed connect means something is listening on that port;
                // try-with-resources closes the socket on every path.
                socket.connect(new InetSocketAddress(address, port), PING_TIMEOUT_MS);
                return true;
            }
        } catch (Exception e) {
            LogUtil.d(LOG_TAG, "ping " + host + " failed: " + e);
            return false;
        }
    }
}
