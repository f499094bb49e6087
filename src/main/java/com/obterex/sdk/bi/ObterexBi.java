/*
 * Analytics module that turns SDK lifecycle, user and payment callbacks into session, new-user and
 * payment events and hands them to a BiEventQueue built in initialize(). traceEvent(BiBaseEvent)
 * and traceRawEvent drop events while that queue does not exist. Pending events are saved to local
 * storage on pause and restored on resume. onStop traces a session end and forces a flush. When a
 * given test app is installed, the queue records Custom batch results in BiTestArray, and onStop
 * broadcasts them. The advertising ID is fetched by reflection on a background thread and kept
 * both in memory and in local storage.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {
    private static final String LOG_TAG = ObterexBi.class.getSimpleName();
    private static final ObterexBi instance = new ObterexBi();

    private BiEventQueue eventQueue;
    private String installSource;

    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    private String googlePlayAdId;
    private String valideEndPoint = "";
    /**
     * Read by BiEventQueue's request callbacks to decide whether to record Custom results into
     * BiTestArray.
     */
    public boolean isBiTestOpen = false;

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(final String source) {
        this.installSource = source;
    }

    @Override
    public void initialize(final JSONObject config) throws Exception {
        // Runs only until it succeeds. An exception before the queue is built is logged and leaves
        // the module uninitialized, so a later call tries again.
        if (!isModuleInitialized()) {

            try {
                final String appTag = config.getString("bi_app_tag");
                final String appKey = config.getString("bi_app_key");
                final String dataVersion = config.getString("data_version");
                // The endpoint is held in a one-element array so it can be swapped for the backup
                // below. When no backup key is given, the backup is the primary url itself.
                String[] endpoint = {config.getString("log_server_url")};  //Add backup server config
                String endPointBackup = endpoint[0];
                if (config.has("log_server_url_backup")) {
                    endPointBackup = config.getString("log_server_url_backup");
                }
                // A missing cache_threshold means 1, so every event is sent as soon as it is
                // queued.
                final int threshold = config.has("cache_threshold") ? config.getInt("cache_threshold") : 1;
                initializeGooglePlayAdId();
                if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                    if (!RuntimeConstantsUtils.isUseBackup()) {
                        String[] host = endpoint[0].split("/");
                        Log.e("suiyi111", "bi host:" + host[2]);
                        if (host.length > 0) {
                            boolean isAvailable = SystemUtil.ping(host[2]);
                            Log.e("suiyi111", "bi isAvalid:" + isAvailable);
                            if (!isAvailable) {
                                endpoint[0] = endPointBackup;
                            }
                        }
                    } else {
                        endpoint[0] = endPointBackup;
                    }
                }
                Log.e("suiyi111", "bi endpoint:" + endpoint[0]);

                // Built only after the endpoint is settled, because the queue uses it for every
                // request.
                eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endpoint[0], threshold);
                moduleConfig = config;
                moduleInitialized = true;

                //check whether the bi test app is installed
                isBiTestOpen = SystemUtil.isAppInstall("com.wellaza.bitestswitch");
                if(isBiTestOpen){
                    BiTestArray = new JSONArray();
                }
                Log.e(LOG_TAG,"isBiTestOpen:" + isBiTestOpen);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "BI Module initialize failed");
            }
        }
    }

    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    //Add For bi Test tools
    public JSONArray BiTestArray = null;
    /**
     * Static flag that gates the session start traced in onStart and the session end traced in
     * onUserLogout and onStop.
     */
    private static boolean isSessionStarted = false;

    @Override
    public boolean isUserLoginRequired() {return false;}

    public String getInstallSource() {
        return installSource;
    }

    public void traceEvent(final BiBaseEvent event) {
        if (eventQueue != null) {
            eventQueue.add(event);
        }
    }

    public void traceRawEvent(final JSONObject properties) {
        if (eventQueue != null) {
            // Sends the JSON text as is to the Custom deque, without building an event object.
            eventQueue.add(EventTag.Custom, properties.toString());
        }
    }

    public void traceEvent(String eventName, final JSONObject properties) {
        // Three names map to built-in KPI events and ignore properties. payment keeps the
        // properties but goes to the Core deque, and any other name becomes a Custom event.
        // eventName must not be null, since a switch on a null String throws.
        switch (eventName) {
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;
            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;
            case "payment":
                new BiCustomEvent(eventName, EventTag.Core, properties).trace();
                break;
            default:
                new BiCustomEvent(eventName, EventTag.Custom, properties).trace();
        }
    }

    public static void setIsSessionStarted(boolean isSessionStarted) {
        Log.e(LOG_TAG,"setIsSessionStarted:"+isSessionStarted);
        ObterexBi.isSessionStarted = isSessionStarted;
    }

    public static boolean isIsSessionStarted() {
        Log.e(LOG_TAG,"isIsSessionStarted:"+isSessionStarted);
        return isSessionStarted;
    }

    // --- Methods that override the BaseModule ---

    @Override
    public void onNewUser(String uid) {
        new BiKpiNewUserEvent().trace();
    }

    @Override
    public void onUserInfoUpdate(Map<String, String> userInfo) {}

    @Override
    public void onUserLogin(String uid) {}

    @Override
    public void onUserLogout() {
            if(isIsSessionStarted()){
                new BiKpiSessionEndEvent().trace();
            }
    }

    @Override
    public void onPayment(String productId, String orderId, String throughCargo, JSONObject purchaseData, JSONObject extra) {
        // A null extra means success. Every field read except orderId must be present, or the
        // JSONException skips the trace and logs. productId fills both the product and IAP-type
        // slots.
        if (extra == null) {
            try {
                // Extract all the required information
                final String realAmount = purchaseData.getString("real_amount");
                final String realCurrency = purchaseData.getString("real_currency");
                final String virtualCurrency = purchaseData.getString("virtual_currency");
                final String paymentType = purchaseData.getString("payment_type");
                final String iapProductType = productId;
                final String paymentOrderId = purchaseData.has("orderId") ? purchaseData.getString("orderId") : "";
                final String type = purchaseData.getString("type");

                new BiKpiPaymentEvent(realAmount, realCurrency, productId, paymentType, iapProductType, orderId, type, virtualCurrency, "", "", paymentOrderId).trace();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to trace payment event");
                e.printStackTrace();
            }
        } else {
            String type = null;
            String errorOriginal = null;
            if (extra != null) {
                try {
                    // A missing type throws before error_original is read, leaving both null in
                    // the failure event; a missing error_original alone leaves only that one null.
                    type = extra.getString("type");
                    errorOriginal = extra.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            new BiPaymentFailCustomEvent("", "", productId, "", "", orderId, type, "", "", "", errorOriginal).trace();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Obterex Bi onStart");
        // A session start is traced only when a session id exists and the session flag is set.
        if(ContextUtils.getSessionId()!=null && isIsSessionStarted()){
            new BiKpiSessionStartEvent().trace();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Pairs with onPause: events saved there are re-queued here, which can flush them at
            // once if the threshold is reached.
            eventQueue.restoreAll();
        }
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "Obterex Bi onStop");
        // Sends the whole collected array as a string extra in a broadcast. If the app label
        // lookup fails, game_name is left out but the broadcast still goes.
        if (isBiTestOpen && BiTestArray != null && BiTestArray.length() > 0) {
            //  Send the recorded BI events to the BI test app
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send bi test broadcast");
            Intent intent = new Intent("com.wellaza.bitestswitch");
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path", BiTestArray.toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 0);
                intent.putExtra("game_name", context.getPackageManager().getApplicationLabel( context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);
            Log.e("BiTestPrint",BiTestArray.toString());
        }
            //report end event
            if(ContextUtils.getSessionId()!=null&& isIsSessionStarted()) {
                new BiKpiSessionEndEvent().trace();
                flush();
            }

    }

    @Override
    public void onDestroy() {
        // Traces a session end whenever a session id exists, without checking the session flag and
        // without flushing.
        if (ContextUtils.getSessionId() != null) {
            new BiKpiSessionEndEvent().trace();
        }
    }

    private void initializeGooglePlayAdId() {
        Log.i(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        // Starts a lookup only while no ID is held in memory, and every such call starts another
        // thread.
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called by reflection, so the Play services class is looked up only at
                        // runtime; any exception is caught and logged, and the ID stays null.
                        final Object adInfoObject = ReflectionUtils.invokeStaticMethod(
                                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[]{Context.class},
                                ContextUtils.getCurrentActivity());
                        ObterexBi.this.googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(
                                adInfoObject,
                                "getId",
                                null);
                        if (ObterexBi.this.googlePlayAdId != null) {
                            // Persisted so getGooglePlayAdId can return it on a later run before a
                            // new lookup finishes.
                            LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, ObterexBi.this.googlePlayAdId);
                        }
                        Log.i(LOG_TAG, "Google Play advertising ID: " + ObterexBi.this.googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).
                    start();
        }
    }

    public String getGooglePlayAdId() {
        Log.i(LOG_TAG, "ObterexBi getGooglePlayAdId");
        // The lookup started here runs on another thread and this call does not wait for it. It
        // falls back to the stored value, or null if none was ever saved.
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }
        String savedGooglePlayAdId;
        if (googlePlayAdId != null) {
            savedGooglePlayAdId = googlePlayAdId;
        } else {
            savedGooglePlayAdId = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
            Log.i(LOG_TAG, "get google play ad id from local = " + savedGooglePlayAdId);
        }
        return savedGooglePlayAdId;
    }
}
