/*
 * Static helpers around Tencent Bugly crash reporting. The full init builds a UserStrategy with
 * the package name, version name and channel, and limits uploading to the main process. It finds
 * that process by reading the current process name from /proc and comparing it with the package
 * name. The short init uses Bugly's default settings, and reportUserId tags later reports with a
 * user.
 */
package com.wellaza.ddbugly;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DDBugly {
    private DDBugly() {
    }

    public static void init(Context ctx, String appId, String channel, boolean debug) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(ctx);
        strategy.setAppPackageName(ctx.getPackageName());
        try {
            // If the package lookup throws, the channel and upload-process settings are skipped
            // too, but Bugly is still initialized with the strategy as far as it got.
            strategy.setAppVersion(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
            strategy.setAppChannel(channel);
            // 获取当前进程名
            String processName = getProcessName(android.os.Process.myPid());
            // 设置是否为上报进程
            strategy.setUploadProcess(processName == null || processName.equals(ctx.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 初始化Bugly
        CrashReport.initCrashReport(ctx, appId, debug, strategy);
        Log.e("DDBugly", "bugly init success");
    }

    public static void init(Context ctx) {
        CrashReport.initCrashReport(ctx);
        Log.e("DDBugly", "bugly init success");
    }

    public static void reportUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds the process name followed by NUL bytes and no newline, so readLine
            // returns the whole content. trim then removes the trailing NULs, because it strips
            // every character at or below a space.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
