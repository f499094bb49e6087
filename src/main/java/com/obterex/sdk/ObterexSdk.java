/*
 * Static entry point that installs the SDK, fans game events out to feature modules and forwards
 * Activity lifecycle calls to them. install() loads a config whose "modules" array names the
 * modules to create by reflection; those that need no user login are initialized at once into
 * enabledModules, while the rest wait in pendingModules until logNewUser() or logUserLogin()
 * initializes them. Lifecycle callbacks made before installation finishes are wrapped as jobs in
 * jobQueue and run in one drain when the config succeeds. After that they run immediately.
 * callApi() dispatches "Module.method" strings to enabled modules by reflection. All state is
 * static and shared across the process.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.caffeine.gcm.ObterexGcmListenerService;
import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obterex SDK entrance, use the APIs provided by this class.
 */
public class ObterexSdk {
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    private static final String SDK_NAME = "Obterex SDK for Android";
    private static final String SDK_VERSION = "3.1.3";

    /**
     * Becomes true only inside the config success callback of install(); until then runOrDelay()
     * queues jobs and isModuleEnabled() reports false for every module.
     */
    private static boolean sdkInstalled = false;

    /** Whether this launch is the app's first, read before install() records the first launch. */
    private static boolean firstLaunch = false;

    /**
     * Holds lifecycle jobs submitted before installation; runJobsInQueue() empties it once
     * sdkInstalled turns true.
     */
    private static final JobQueue jobQueue = new JobQueue();

    /**
     * Initialized modules keyed by lowercased module name; also fans user, payment and lifecycle
     * events out to every module it holds.
     */
    private static final EnabledModules enabledModules = new EnabledModules();

    /**
     * Config of each login-required module, keyed by lowercased name, kept until a login or
     * new-user call initializes the module with it.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();

    public static String biAppTag = null;

    public static OnReceivePushNotificationListener notificationListener = null;
    public static OnReceiveMarketingMessageListener marketingListener = null;

    public static String gameLanguageCode = null;

    /**
     * Set true in onStart() and false in onStop(); the resume/pause foreground state is tracked
     * separately through ContextUtils.setIsAppInForeground().
     */
    public static boolean isForeground = false;

    /**
     * Permission keys to request in addition to the standard set; install() reads it at its start,
     * so setExtraPermission() must run before install() to take effect.
     */
    private static HashMap<String, String> extraPermission = null;

    /**
     * Told once on the first config success, or of a config, parse or module-loading failure.
     */
    public interface OnInstallSdkListener {
        void onSuccess();

        void onError(ObterexError error);
    }

    /**
     * Set and returned as the same list object through setTypeList() and getSocialTypeList(); no
     * copy is taken.
     */
    private static List<String> socialTypeList = new ArrayList<>();

    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String title, String content, String extraData);
    }

    /**
     * Listener stored by registerPushNotificationListener(); only its storage is done in this
     * class.
     */
    public interface OnReceivePushNotificationListener {
        void onReceivePushNotification(String notificationId, boolean isForeground, String extraData);

        void onPushNotificationClickBack(String notificationId);

        void onPushRegisterReady(boolean tokenStatus, String tokenResult);
    }
    /**
     * Gets the crash collector singleton and initializes it with the installing Activity as its
     * context.
     */
    private static void crashHandler(Context context) {
        CrashCollectionHandler handler = CrashCollectionHandler.getInstance();
        handler.init(context);
    }
    /**
     * Same as the full install() with no runtime settings, so RuntimeConstantsUtils.update()
     * receives null.
     */
    public static void install(Activity activity, String gameId, String sdkKey, OnInstallSdkListener listener) {
        install(activity, gameId, sdkKey, null, listener);
    }

    public static void install(Activity activity, String gameId, String sdkKey, Map<String, String> config, final OnInstallSdkListener listener) {
        JSONObject jsonObject =new JSONObject();
        try {
            jsonObject.put("activity",activity.getLocalClassName());
            jsonObject.put("gameId",gameId);
            jsonObject.put("gameKey",sdkKey);
            // With no config, put() of a null value leaves the "settings" key out of the logged
            // JSON rather than storing null.
            jsonObject.put("settings",config != null ? new JSONObject(config).toString() : null);
        }catch (JSONException e){
            e.printStackTrace();
        }
        List<String> permissions = null;
        // Only the keys are requested; the values of the map are not read here. permissions stays
        // null when no extras were set.
        if (extraPermission != null && extraPermission.size() > 0){
            permissions = new ArrayList<>(extraPermission.keySet());
        }
        // Runs on every install() call, including repeated ones, because it comes before the
        // installed check.
        PermissionUtil.requestPermission(activity, permissions);//Android 6.0以上的权限获取
        // sdkInstalled is set only when the config succeeds, so this guard stops calls made after
        // a successful install.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }

        // Save context related info for later use.
        ContextUtils.initialize(activity, gameId, sdkKey);
        crashHandler(activity);
        LogUtil.LogToFile(jsonObject.toString(),"install",LOG_TAG);

        // Update Runtime constants.
        RuntimeConstantsUtils.update(config);

        // Save first launch flag.
        firstLaunch = LocalStorageUtils.isFirstLaunch();
        LocalStorageUtils.saveFirstLaunchIfNeed();

        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject config) {
                try {
                    // Load activated modules and helpers from config.
                    JSONArray activatedModules = config.getJSONArray("modules");

                    for (int i = 0; i < activatedModules.length(); ++i) {
                        String moduleName = activatedModules.getString(i);
                        JSONObject moduleConfig = config.getJSONObject(moduleName);
                        // Every listed module is instantiated here, including login-required ones,
                        // so a module name with no matching class fails the whole install even if
                        // that module would only be needed after login.
                        BaseModule module = getModuleByName(moduleName);

                        // If the module doesn't required user login, initialize it directly.
                        if (!module.isUserLoginRequired()) {
                            module.initialize(moduleConfig);
                            // Modules added in earlier loop passes stay in enabledModules even if
                            // a later module throws and install reports an error.
                            enabledModules.put(moduleName.toLowerCase(), module);
                        } else {
                            pendingModules.put(moduleName.toLowerCase(), moduleConfig);
                        }
                    }

                    Log.i(LOG_TAG, "Obterex SDK version: " + getSdkVersion());
                    Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
                    Log.i(LOG_TAG, "Pending modules: " + pendingModules.keySet());
                    // If the success callback arrives again, modules are still initialized and
                    // added again, but the queue drain and onSuccess() happen only the first time.
                    if (!isSdkInstalled()){
                        sdkInstalled = true;
                        // sdkInstalled is set before the drain, so a job that submits further work
                        // during the drain runs it directly instead of queueing it.
                        runJobsInQueue();// Run all jobs in the queue, so that no jobs needs to be cached after sdkInstalled is set to true.
                        listener.onSuccess();
                    }   // Install success.
                } catch (Exception e) {
                    Log.e(LOG_TAG, "The configuration document is not in a well format.");
                    e.printStackTrace();
                    listener.onError(ObterexError.SdkNotInstall);
                    Log.e(LOG_TAG, "The configuration error" + e.getMessage());
                }
            }

            @Override
            public void onError(ObterexError error) {
                Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                listener.onError(error);
            }
        });
    }

    /**
     * Set sdk users' game language.
     *
     * @param language Use the $ ObterexSdk.ObterexLanguage constant.
     */
    public static void setGameLanguage(ObterexLanguage language) {
        Log.i(LOG_TAG, "setGameLanguage language code = " + language);
        // The enum is mapped to a code string by SystemUtil.getLanguageCode(); a null code skips
        // the resource update below.
        gameLanguageCode = SystemUtil.getLanguageCode(language);

        JSONObject jsonObject =new JSONObject();
        try {
            jsonObject.put("language",gameLanguageCode);
            LogUtil.LogToFile(jsonObject.toString(),"setGameLanguage",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        if (gameLanguageCode != null){
            // Needs an Activity already recorded through ContextUtils, as done by onStart(),
            // onResume(), onPause() and onActivityResult().
            Resources res = ContextUtils.getCurrentActivity().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            // The two Chinese codes map to region-specific locales; any other code, for example
            // "fr", becomes a language-only Locale with no country.
            if (gameLanguageCode.equals("zh_CN")){
                conf.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (gameLanguageCode.equals("zh_TW")){
                conf.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                conf.locale = new Locale(gameLanguageCode);
            }

            // Changes the locale of that Activity's Resources, so strings loaded through them
            // afterwards use the chosen language.
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Set backup endpoint url for config endpoint.
     * @param endpointBackup backup endpoint url
     */
    public static void setConfigEndpointBackup(String endpointBackup) {
        JSONObject jsonObject =new JSONObject();
        try {
            jsonObject.put("endpointBackup",endpointBackup);
            LogUtil.LogToFile(jsonObject.toString(),"setConfigEndpointBackup",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // The JSON built above is only written to the log file; the URL itself is stored through
        // RuntimeConstantsUtils.
        RuntimeConstantsUtils.setConfigEndpointBackup(endpointBackup);
    }

    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // Replaces any earlier listener; passing null clears it.
        notificationListener = listener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        // Replaces any earlier listener; passing null clears it.
        marketingListener = listener;
    }

    /**
     * @return true if sdk is successfully installed, false otherwise.
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * @return true if it's the first time this app launches, false otherwise.
     */
    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * @return the name of current SDK.
     */
    public static String getSdkName() {
        return SDK_NAME;
    }

    /**
     * @return the version of current SDK.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Get module instance by name.
     * @param moduleName Name of the module.
     * @return Module instance by moduleName.
     */
    private static BaseModule getModuleByName(String moduleName)
      throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String name = moduleName.toLowerCase();
        // Builds the module class name from the config name. For example, "Payment" is lowercased
        // to "payment" and resolves to com.obterex.sdk.payment.ObterexPayment. The class must
        // expose a static getInstance(). An empty name throws StringIndexOutOfBoundsException at
        // charAt(0).
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Is the given module enabled for current user or not.
     * @return true if module is enabled for current user, false otherwise.
     */
    public static boolean isModuleEnabled(String moduleName) {
        // Keys are stored lowercased, so a mixed-case name such as "Payment" returns false;
        // callApi() lowercases before checking.
        return isSdkInstalled() && enabledModules.containsKey(moduleName);
    }

    /**
     * Is the given helper enabled for current user or not.
     * @return true if helper is enabled for current user, false otherwise.
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        // The short-circuit makes get() run only for a module already present, so
        // isHelperEnabled() is never called on a missing entry.
        return isSdkInstalled() && enabledModules.containsKey(moduleName) &&
                enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**
     * Call a API in the format of "ModuleName.methodName".
     * @param api API to call.
     * @param paramsType API params type.
     * @param params API params.
     * @return API return.
     */
    public static Object callApi(String api, Class[] paramsType, Object... params) {
        Object result = null;
        // For "Payment.pay" this gives ["Payment", "pay"] and the module key "payment". "a.b.c"
        // yields three parts and is rejected, and a trailing dot as in "Payment." leaves one part
        // because split() drops trailing empty strings.
        String[] words = api.split("\\.");

        if (words != null && words.length == 2) {
            String moduleName = words[0].toLowerCase();
            String methodName = words[1];

            if (!isModuleEnabled(moduleName)) {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
            } else {
                try {
                    // Returns null both on any failure and when the target method returns void or
                    // null, so callers cannot tell these cases apart from the result alone.
                    result = ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName), methodName, paramsType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + api);
        }

        return result;
    }

    /**
     * Call a API in the format of "ModuleName.methodName".
     * @param api API to call.
     * @param params API params.
     * @param callback API callback.
     */
    public static void callApi(String api, Bundle params, ObterexCallback callback) {
        String[] words = api.split("\\.");

        if (words != null && words.length == 2) {
            String moduleName = words[0].toLowerCase();
            String methodName = words[1];

            if (!isModuleEnabled(moduleName)) {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + moduleName);
                // The callback must be non-null, since every failure path reports through it.
                callback.onError(ObterexError.ReflectionError);
            } else {
                try {
                    // The target method must have the signature (Bundle, ObterexCallback). Every
                    // failure path reports ReflectionError through the callback.
                    ReflectionUtils.invokeInstanceMethod(enabledModules.get(moduleName),
                            methodName, new Class[]{ Bundle.class, ObterexCallback.class }, params, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ObterexError.ReflectionError);
                }
            }
        } else {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + api);
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * Call this method when a newly registered user logged in the game successfully.
     * @param uid Unique identifier of the user.
     */
    public static void logNewUser(String uid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid",uid);
            LogUtil.LogToFile(jsonObject.toString(),"logNewUser",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Logging comes first, then session start and module initialization in onNewUser().
        onNewUser(uid);
    }

    /**
     * Call this method when a non-new user logged in the game successfully.
     * @param uid Unique identifier of the user.
     */
    public static void logUserLogin(String uid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid",uid);
            LogUtil.LogToFile(jsonObject.toString(),"logUserLogin",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onUserLogin(uid);
    }

    /**
     * Call this method when a user logged out of the game successfully.
     */
    public static void logUserLogout() {
        // Logged with no payload before modules and the session are told of the logout.
        LogUtil.LogToFile(null,"logUserLogout",LOG_TAG);
        onUserLogout();
    }

    /**
     * 开始游戏的逻辑服,用来计算有效游戏时长
     */
    public static void startGameServer(){
        Log.d(LOG_TAG, "startGameServer");
        LogUtil.LogToFile(null,"startGameServer",LOG_TAG);
        // Without a session id, created in onStart(), nothing is traced and the started flag stays
        // unchanged.
        if (ContextUtils.getSessionId() != null){
            ObterexBi.setIsSessionStarted(true);
            // Each call sends another start event, since the flag is not checked here.
            new BiKpiSessionStartEvent().trace();
        }
    }

    /**
     * 结束游戏的逻辑服
     */
    public static void endGameServer(){
        Log.d(LOG_TAG, "endGameServer");
        LogUtil.LogToFile(null,"endGameServer",LOG_TAG);
        // The started flag makes a second endGameServer() after one end a no-op, so at most one
        // end event follows each start.
        if (ContextUtils.getSessionId() != null && ObterexBi.isIsSessionStarted()){
            Log.d(LOG_TAG, "endGameServer in");
            new BiKpiSessionEndEvent().trace();
            // Cleared only after tracing, so the end event is sent while the flag is still true.
            ObterexBi.setIsSessionStarted(false);
        }
    }

    /**
     * When user info updated, call this method.
     * @param userInfo User info to update.
     */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        try {
            JSONObject jsonObject = new JSONObject();
            // userInfo must be non-null, since the JSONObject is built from the map.
            jsonObject.put("userInfo",new JSONObject(userInfo).toString());
            LogUtil.LogToFile(jsonObject.toString(),"logUserInfoUpdate",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    public static void logPayment(String productId, String orderId, String throughCargo,
                                  JSONObject purchaseData, JSONObject extra) {
        // Unlike the other log methods, payments are forwarded without being written to the log
        // file.
        onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    private static void onNewUser(String uid) {
        // The session is started before pending modules are initialized and before modules are
        // told of the new user.
        ContextUtils.startSession(uid);

        try {
            // pendingModules is not emptied, so each call initializes every pending module again
            // with its stored config and re-puts it under the same lowercase key.
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            // Skipped if any pending module fails to load, because the exception jumps past it to
            // the catch.
            enabledModules.onNewUser(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onUserLogin(String uid) {
        ContextUtils.startSession(uid);

        try {
            for (String moduleName : pendingModules.keySet()) {
                BaseModule module = getModuleByName(moduleName);
                module.initialize(pendingModules.get(moduleName));
                enabledModules.put(moduleName, module);
            }

            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so enabled modules hear of the login even when loading a pending module
            // throws, unlike onNewUser().
            enabledModules.onUserLogin(uid);
        }
    }

    private static void onUserLogout() {
        // Modules are told of the logout before ContextUtils ends the session.
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        // ContextUtils takes the update before the modules are notified.
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onPayment(String productId, String orderId, String throughCargo,
                                  JSONObject purchaseData, JSONObject extra) {
        // Fans the purchase out to every enabled module; login-required modules not yet
        // initialized do not receive it.
        enabledModules.onPayment(productId, orderId, throughCargo, purchaseData, extra);
    }

    // Lifecycle methods
    public static void onStart(Activity activity) {
        Log.i(LOG_TAG, "onStart()");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity",activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(),"onStart",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Recorded before anything else so later calls such as setGameLanguage() and onDestroy()
        // have an Activity to use.
        ContextUtils.setCurrentActivity(activity);
        isForeground = true;
        // A new session id is created on each start; startGameServer() needs it and onStop()
        // clears it.
        ContextUtils.createSessionId();
        Log.i(LOG_TAG, "ObterexSdk onStart intent action =  " + ContextUtils.getCurrentActivity().getIntent().getAction());
        // Before install this job waits in the queue; the intent is read from the captured
        // activity when the job finally runs, not at this call.
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onStart();
                ObterexGcmListenerService.onGameOpened(activity.getIntent());
            }
        });
    }

    public static void onResume(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity",activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(),"onResume",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onResume()");
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setIsAppInForeground(true);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onResume();
            }
        });
    }

    public static void onPause(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity",activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(),"onPause",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onPause()");
        ContextUtils.setCurrentActivity(activity);
        // Foreground state here follows resume/pause, independent of the isForeground field that
        // onStart() and onStop() maintain.
        ContextUtils.setIsAppInForeground(false);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onPause();
            }
        });
    }

    public static void onStop(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity",activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(),"onStop",LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onStop()");
        ObterexSdk.isForeground = false;
        // Captured now so the deferred job below can compare it with the id current when the job
        // runs.
        final String sessionId = ContextUtils.getSessionId();
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onStop();
                // Before install this runs only when the queue drains, so only this stop's
                // session id is cleared, not one a later onStart created meanwhile.
                if (TextUtils.equals(sessionId, ContextUtils.getSessionId())) {
                    ContextUtils.clearSessionId();
                }
            }
        });
    }

    /**
     * Notify SDK about permission result.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PermissionUtil.REQUEST_CODE == requestCode){
            for (int i = 0; i < grantResults.length - 1; i++){

            }
        }

    }

    /**
     * Module teardown is deferred like the other lifecycle calls, but the log-file broadcast below
     * always runs at once.
     */
    public static void onDestroy(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onDestroy", LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onDestroy()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onDestroy();

            }
        });

        // A non-null log map means log entries were collected; they are announced by broadcast and
        // then cleared.
        JSONObject map = LogUtil.getLogMap();

        if (map != null ) {
            Log.e("apiTestPrint","mapcount123:" + map.length());
            // Uses the Activity last recorded in ContextUtils, not the one being destroyed, as the
            // context for the broadcast.
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send api process test broadcast");
            Intent intent = new Intent("com.wellaza.bitestswitch");//定义Intent的动作
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path",new JSONObject().toString());
            intent.putExtra("game_id",ContextUtils.getGameId());
            try {
                // If the package lookup throws, "type" is already set but "game_name" is missing
                // from the broadcast.
                intent.putExtra("type",1);
                intent.putExtra("game_name",context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);//广播一个intent，以便启动接收程序
            Log.e("apiTestPrint",map.toString());
            // Cleared after the broadcast, so entries logged later in the process start a fresh
            // collection.
            LogUtil.clearLogSet();
        }
    }

    public static void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        Log.i(LOG_TAG, "onActivityResult()");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onActivityResult", LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                // The request code, result code and intent are captured as finals so a queued job
                // still delivers the original values.
                enabledModules.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Unlike the other lifecycle methods, nothing is logged to file and no current Activity is
     * recorded here.
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        Log.i(LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {
            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    // Runs the job now if the SDK is installed, otherwise queues it until installation completes
    private static void runOrDelay(JobQueue.Job job) {
        // A null job is ignored rather than queued.
        if (job != null) {
            if (isSdkInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    private static void runJobsInQueue() {
        // Does nothing before installation; install() calls it right after setting sdkInstalled.
        if (isSdkInstalled()) {
            while (true) {
                // Polls until the queue returns null, so every job queued before install runs
                // exactly once and the queue ends empty.
                JobQueue.Job job = jobQueue.poll();
                if (job != null) {
                    job.run();
                } else {
                    return;
                }
            }
        }
    }

    public static String getVersionInfo(Context context) {
        String versionInfo;
        try {

            // Looks up a string resource named "fp_versionInfo" in the app's own package; if it is
            // absent the id is 0 and getString() throws, which the catch turns into a null result.
            int versionID = context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName());
            versionInfo = context.getString(versionID);
            Log.e("suiyi","versionInfo:" + versionInfo);
        } catch (Exception e) {
            e.printStackTrace();
            versionInfo = null;
        }
        return versionInfo;
    }
    public static boolean isForeground() {
        return isForeground;
    }

    /***
     * this method is used to set socialTypeList ,also can be used to set other type
     */
    public static void setTypeList(List<String> typeList) {
        // Stores the caller's list object; later changes the caller makes to it are visible
        // through getSocialTypeList().
        socialTypeList = typeList;
    }

    /***
     *  socialTypeList
     * @return typeList
     */
    public static List<String> getSocialTypeList(){
        return socialTypeList;
    }

    /**
     * Android 动态权限获取之外的额外权限获取：
     *
     * @param extraPermissions     key为权限值，value为权限名称，当不需要获取某个权限时，直接把该key-value对从map中移除即可。
     */
    public static void setExtraPermission(Context context,
                                          HashMap<String, String> extraPermissions) {
        // Both the device API level and the app's target SDK must be at least 23; otherwise the
        // map is not stored and install() requests no extra permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {//系统版本和 TargetSdy版本 在23以上才允许此操作
            extraPermission = extraPermissions;
        } else {
            Log.e(LOG_TAG, "requestExtraPermission system version or targetsdkversion low 23");
        }
    }

    /**
     * Passed to setGameLanguage(), which turns each value into a language code through
     * SystemUtil.getLanguageCode().
     */
    public enum ObterexLanguage {
        Arabic,Dutch,English,French,German,
        Indonesian,Italian,Japanese,Korean,Norwegian,
        Polish,Portuguese,Russian,SimplifiedChinese,Spanish,Swedish,Thai,TraditionalChinese,Turkish
    }
}
