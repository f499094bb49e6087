/*
 * Checks and asks for Android runtime permissions. requestPermission always asks for
 * READ_PHONE_STATE plus any extras. findRequestPermission narrows that list to permissions that
 * are declared in the manifest but not granted. requestPermission then calls
 * Activity.requestPermissions reflectively with REQUEST_CODE. A static counter allows at most
 * three prompts per process and is never reset here.
 */
package com.obterex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    private static String TAG = PermissionUtil.class.getSimpleName();
    /**
     * Prompt budget; requestCount starts at this value and drops by one for each prompt actually
     * shown.
     */
    private static int REQUEST_PERMISSION_COUNT =3;
    private static int requestCount = REQUEST_PERMISSION_COUNT;
    /**
     * Passed to requestPermissions so the Activity's permission-result callback can recognise
     * these results.
     */
    public static int REQUEST_CODE = 1024;

    public static boolean checkPermission(Activity activity, String permission) {
        boolean result = false;
        if (activity == null){
            LogUtil.e(TAG,"checkpermission error : activity is null");
        } else {
            // Checks against this process's own pid and uid; a null activity yields false instead
            // of throwing.
            result = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }


    public static void requestPermission(Context context, List<String> extraPermission){
        if (context == null){
            LogUtil.e(TAG,"[requestPermission] context was null");
            return;
        }
        if(!(context instanceof Activity)){
            LogUtil.e(TAG,"[requestPermission] context must instanceof Activity");
            return;
        }

        LogUtil.e(TAG,"[requestPermission]");
        //android sdk 版本大于等于6.0
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.M){
            try {
                List<String> requestPermission = new ArrayList<>();

                requestPermission.add(Manifest.permission.READ_PHONE_STATE);

                if(extraPermission!=null &&extraPermission.size()>0){
                    requestPermission.addAll(extraPermission);
                }

                List<String> returnPermission = findRequestPermission(context,requestPermission);
                if (returnPermission != null && !returnPermission.isEmpty()) {
                    LogUtil.e(TAG,"lackPermissions:"+returnPermission);
                    // Example: after three calls that each found missing permissions, requestCount
                    // is 0, so later calls still find the gaps but show no prompt.
                    if(requestCount>0) {
                        requestCount--;
                        final Method requestPermissions = Class.forName("android.app.Activity").getDeclaredMethod("requestPermissions", new Class[]{String[].class, int.class});
                        requestPermissions.invoke(context, returnPermission.toArray(new String[returnPermission.size()]), REQUEST_CODE);
                    }
                }
            } catch (Exception e) {
                // Also catches the RuntimeException that findRequestPermission throws for an
                // undeclared permission, so the caller sees only a log line.
                Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
            }

        }else{
            LogUtil.e(TAG,"Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
        }
    }

    /**
     * Returns, in request order, the permissions that are declared but not granted. It returns an
     * empty list when this package is not found or declares nothing. A requested permission
     * missing from the manifest throws. The context is cast to Activity, so callers must pass one.
     */
    public static List<String> findRequestPermission(Context context,List<String> requestList){
        List<String> returnList = new ArrayList<>();
        List<String> allPermission = new ArrayList<>();
        // Without the GET_PERMISSIONS flag, requestedPermissions is not filled in.
        List<PackageInfo> appInstall = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);

        PackageInfo info = null;
        for (PackageInfo appinfo:appInstall) {
            if(appinfo.packageName.equals(context.getApplicationInfo().packageName)){
                info = appinfo;
                break;
            }
        }
        if (info!=null){
            String[] reqPermission = info.requestedPermissions;//获取到的清单文件中设置的所有的请求的权限
            Log.e(TAG,info.packageName);
            if (reqPermission != null && reqPermission.length > 0) {
                Collections.addAll(allPermission, reqPermission);

                for (String per:requestList){
                    Log.e(TAG,"permission:"+per);
                    if(allPermission.contains(per)){
                        if(!checkPermission((Activity)context,per)){
                            returnList.add(per);
                        }
                    }else{
                        throw new RuntimeException(per+" permission not register in AndroidManifest");
                    }
                }
            }
        }else{
            Log.e(TAG,"packageinfo ==null");
        }


        return returnList;
    }
}
