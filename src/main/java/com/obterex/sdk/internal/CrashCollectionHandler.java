/*
 * Collects a crash report when a throwable reaches the process-wide default handler. The singleton
 * installs itself while it is built, after its field initializer has captured whichever handler
 * was default before it. init supplies the context that report building reads through a soft
 * reference, so init must run before a crash. On a crash, the stack traces, app and device details
 * and the crash time go into one JSON object and are written to a single file. The throwable then
 * passes to the earlier handler and the process is killed.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installed as the process-wide default uncaught exception handler. On a non-null throwable it
 * writes one JSON crash record to a file, hands the throwable to the handler installed before it,
 * then kills the process.
 */
public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {
    private static String TAG=CrashCollectionHandler.class.getSimpleName();
    public static String CRASH_PREFIX="crash_reoprt_";
    private SoftReference<Context> mSoftContext;
    /**
     * Field initializers run before the constructor body, so this holds the handler that was
     * default before the singleton replaced it; later calls to init do not refresh it.
     */
    Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Holder class: the instance is created, and the handler installed, once, on the first
     * getInstance call, under the JVM's class-initialization locking.
     */
    static class SINGLTON {
        private static CrashCollectionHandler INSTANCE = new CrashCollectionHandler();
    }

    private CrashCollectionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashCollectionHandler getInstance() {
        return SINGLTON.INSTANCE;
    }

    /**
     * Replaces any earlier context reference and installs this handler as default again, for
     * example after other code replaced it; originalHandler still keeps the one captured at
     * construction.
     */
    public void init(Context context) {
        if (mSoftContext != null) {
            mSoftContext.clear();
            mSoftContext = null;
        }
        // The collector may reclaim a softly held context under memory pressure, so get can return
        // null by the time a crash happens.
        mSoftContext = new SoftReference<Context>(context);
        Thread.setDefaultUncaughtExceptionHandler(this);

    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (ex != null) {
            long crashTime=System.currentTimeMillis();
            ex.printStackTrace();

            // The trace text is built once, so the same string is both logged and stored under
            // stack_info.
            StringBuffer sb=new StringBuffer();
            JSONObject crashData=new JSONObject();
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // printStackTrace already prints the Caused by sections, and the loop below then
            // prints each cause again as its own full trace, down to the root cause.
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            sb.append(writer.toString());
            Log.e("suiyi123", sb.toString());
            // The finally block runs even after the return in the catch, so a non-null throwable
            // always reaches the handler installed before this one and ends the process, saved or
            // not.
            try {
                crashData.put("stack_info",sb.toString());
                getBaseInfo(crashData);
                crashData.put("crash_ts",crashTime);
                saveCrashInfoToFile(crashData.toString());
            } catch (JSONException e) {
                return;
            } finally {
                ex.printStackTrace();
                if (originalHandler != null) {
                    originalHandler.uncaughtException(thread, ex);
                }
                // 退出程序
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }

        }
    }

    /**
     * Adds app, device and runtime fields to the given object, and a null argument adds nothing.
     * Any exception inside the try silently skips the remaining fields, so a record may hold only
     * the fields put before the failure.
     */
    private void getBaseInfo(JSONObject baseInfoJson){
        if(baseInfoJson!= null){
            Context context = mSoftContext.get();

            String sdkInfo = ObterexSdk.getVersionInfo(mSoftContext.get());

            PackageInfo info  = null;

            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
                if(info != null){
                    baseInfoJson.put("app_version_name", info.versionName);
                    baseInfoJson.put("app_version_code",info.versionCode);
                }

                baseInfoJson.put("sdk_Info",  sdkInfo ==null ? null:sdkInfo);
                baseInfoJson.put("android_id",DeviceUtils.getAndroidId(context));
                baseInfoJson.put("is_root",SystemUtil.isRoot());
                float cpuRate = DeviceUtils.getProcessCpuRate();
                // A zero reading is treated as no reading, so cpu_rate is left out rather than
                // stored as 0.
                if(cpuRate!=0.0){
                    baseInfoJson.put("cpu_rate", cpuRate);
                }
                String availableMemorySize = DeviceUtils.getSystemAvaialbeMemorySize();
                if(availableMemorySize != null){
                    baseInfoJson.put("available_memory", availableMemorySize);
                }
                String totalMemory = DeviceUtils.getTotalMemory();
                baseInfoJson.put("total_memory", totalMemory == null ? null:totalMemory);
                baseInfoJson.put("app_run_status", ObterexSdk.isForeground());
                int type = SystemUtil.getNetworkState(mSoftContext.get());
                String netWorkConnType;
                // Network codes map as 1 to wifi, 0 to none, and 5 or any other value to mobile;
                // for example, a code of 2 is recorded as mobile.
                switch (type){
                    case 1:
                        netWorkConnType = "wifi";
                        break;
                    case 0:
                        netWorkConnType = "none";
                        break;
                    case 5:
                        netWorkConnType = "mobile";
                        break;
                    default:
                        netWorkConnType = "mobile";
                        break;
                    }
                baseInfoJson.put("net_connect_type", netWorkConnType);
                String macAddr=DeviceUtils.getMacAddress(mSoftContext.get());
                if(macAddr != null){
                    baseInfoJson.put("mac_addr",macAddr);
                }
            }catch (Exception e){
            }
        }

    }
    /**
     * Writes only when external storage reports mounted, though the target is a crash folder under
     * the current activity's files directory. Any exception is logged at debug level and is not
     * rethrown.
     */
    private void saveCrashInfoToFile(String crash){
        try {

            // Each file is named from the current time; for example, a time of 1234 gives
            // crash_reoprt_1234.log.
            String fileName=CRASH_PREFIX+System.currentTimeMillis()+".log";
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

                String path= ContextUtils.getCurrentActivity().getFilesDir().getPath()+"/crash/";
                Log.e(TAG,"crash dircter:"+path);

                File file=new File(path);
                // mkdirs also creates missing parent folders; its result is not checked, so a
                // failure only shows when the stream is opened.
                if(!file.exists()){
                    file.mkdirs();
                }
                FileOutputStream fos=new FileOutputStream(path+fileName);
                fos.write(crash.getBytes());
                fos.close();
            }

        }catch (Exception e){
            Log.d(TAG,e.toString());
        }
        Log.e(TAG,"crash info save success");

    }
}
