/*
 * Gates Android logging behind one static switch and keeps an in-memory record of method calls.
 * The v, d, w and e wrappers print only after setLOG(true); RuntimeConstantsUtils.update sets the
 * switch. LogToFile fills the shared logJson map and numbers calls with logCount, getLogMap
 * exposes that map, and clearLogSet drops it so the next recording starts a fresh one.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil
{
    /**
     * Off by default, so every wrapper stays silent until setLOG(true).
     */
    private static boolean LOG = false;
    private static volatile JSONObject logJson;
    private static AtomicInteger logCount = new AtomicInteger(1);

    public static void v(final String tag, final String msg)
    {
        if (LOG) {
            Log.v(tag, msg);
        }
    }

    public static void d(final String tag, final String msg)
    {
        if (LOG) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg)
    {
        if (LOG) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (LOG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (LOG) {
            Log.e(tag, msg, tr);
        }
    }

    public static void setLOG(boolean LOG)
    {
        LogUtil.LOG = LOG;
    }

    public static boolean isLOG()
    {
        return LOG;
    }


    // Records each class/method call once while the test switch app is installed
    public static void LogToFile(String params, String methodName, String className)
    {
        String biTestSwitch = "com.wellaza.bitestswitch";
        if(SystemUtil.isAppInstall(biTestSwitch))
        {
            if (logJson == null)
                logJson = new JSONObject();

            // The counter advances before the duplicate check, so a repeated call still uses up a
            // step number; clearLogSet does not reset it.
            int step = logCount.getAndIncrement();
            JSONObject item = new JSONObject();
            try {
                item.put("MethodName", methodName);
                item.put("class", className);

                if(!TextUtils.isEmpty(params))
                {
                    item.put("params", params);
                }
                String key = String.format("%s-%s", className, methodName);
                if(logJson.has(key)){
                    // Returning here also skips the print below, so each class-method pair is
                    // printed once until clearLogSet.
                    return;
                }
                logJson.put(key, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Calls Log directly, so it prints even while the LOG switch is off.
            Log.e("apiTestPrint", "step:" + step + "---" + "类名：" + className + "---" + "方法名：" + methodName +"---" + "参数：" + (TextUtils.isEmpty(params)?"":params));
        }
    }

    public static void clearLogSet ()
    {
        if(logJson != null)
        {
            logJson = null;
        }
    }

    /**
     * Returns the live map, or null before the first recording and after clearLogSet.
     */
    public static JSONObject getLogMap()
    {
        return logJson;
    }

}
