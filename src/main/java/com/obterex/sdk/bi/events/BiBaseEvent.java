/*
 * Builds the shared payload of every BI event in its constructor: an attributes object with event
 * name, app id, data version, timestamp, session and user id, and a properties object with device,
 * user, locale, install and attribution fields. These values come from the current user and
 * activity, local storage, device helpers and ObterexBi. Subclasses call super first and then add
 * their own fields to properties. trace passes the finished event to ObterexBi, and toString nests
 * properties inside attributes. Events not tagged Custom, other than new_user, can only be built
 * once the BI session has started.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BiBaseEvent {
    private static final String LOG_TAG = BiBaseEvent.class.getSimpleName();
    protected EventTag eventTag;
    /**
     * Top-level event fields. After toString runs, this object also holds properties under the
     * "properties" key.
     */
    protected JSONObject attributes;
    protected JSONObject properties;
    protected String eventName;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        // Custom-tagged events and new_user may be built before the session starts. Any other
        // event throws here, and the no-argument exception also logs the error.
        if (eventTag != EventTag.Custom && !"new_user".equals(eventName) && !ObterexBi.isIsSessionStarted()) {
            throw  new UnRunSessionStartExcption();
        }


        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo userInfo = ContextUtils.getCurrentUser();
        // With no current user, every per-user value stays null. Server id, level and vip level
        // then fall back to the most recently stored values.
        String fpid = userInfo == null ? null : userInfo.getUid();
        String serverId = userInfo == null ? null : userInfo.getGameServerId();
        String level = userInfo == null ? null : userInfo.getLevel();
        String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
        String gameUserId = userInfo == null?null:userInfo.getGameUserId();
        String userIdCreateTs =userInfo == null?null:userInfo.getUidCreateTs();
        // Version name and code joined by a dot; for example, name 1.2 and code 34 give 1.2.34.
        String appVer  = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);

        attributes = new JSONObject();
        properties = new JSONObject();
        try {
            attributes.put("event", eventName);
            attributes.put("app_id", BiEventQueue.getAppTag());
            attributes.put("data_version", BiEventQueue.getDataVersion());

            long liveTs = SystemUtil.getAppLiveTime();
            Log.e(LOG_TAG,"bi ts :"+liveTs);
            // A positive app live time is stored as a number. Otherwise the wall-clock
            // milliseconds are stored as a string.
            attributes.put("ts", liveTs>0?liveTs:System.currentTimeMillis()+"");
            attributes.put("session_id", ContextUtils.getSessionId());
            attributes.put("user_id", fpid);

            properties.put("android_id", DeviceUtils.getAndroidId(activity));
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("data_from", "android_phone");
            // The advertising id is added only when ObterexBi has one, so the key may be absent.
            if (ObterexBi.getInstance().getGooglePlayAdId() != null) {
                properties.put("gaid", ObterexBi.getInstance().getGooglePlayAdId());
            }

            // The current user's server id is used first, then the stored recent one. If neither
            // exists the key is left out; level and vip level below follow the same order.
            if (serverId != null) {
                properties.put("gameserver_id", serverId);
            } else {
                String servId = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_SERVERID, null);
                if (servId != null)
                    properties.put("gameserver_id", servId);
            }

            if (level != null) {
                properties.put("level", level);
            } else {
                String recentlyLevel = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_LEVEL, null);
                if (recentlyLevel != null)
                    properties.put("level", recentlyLevel);
            }
            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                String recentlyVipLevel = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_VIPLEVEL, null);
                if (recentlyVipLevel != null)
                    properties.put("vip_level", recentlyVipLevel);
            }
            properties.put("app_version", appVer);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            // A language code set on ObterexSdk takes precedence over the runtime default.
            if(ObterexSdk.gameLanguageCode!=null){
                properties.put("lang", ObterexSdk.gameLanguageCode);
            }else{
                properties.put("lang",RuntimeConstantsUtils.getLanguageCode());
            }
            properties.put("device_lang", DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source", ObterexBi.getInstance().getInstallSource());
            properties.put("game_user_id", gameUserId);
            properties.put("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));


            long installTs = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());

            // A stored account creation time for the current user takes the place of the app install time
            String lastCreatedTs = LocalStorageUtils.retrieve(LocalStorageUtils.KEY_UID_CREATE_TS,"");
            // The stored value is JSON with fpid and created_ts and applies only when its fpid
            // matches the current user. Malformed JSON or a missing key throws JSONException to
            // the catch below, which skips every remaining property.
            if(!TextUtils.isEmpty(lastCreatedTs)){
                JSONObject lastTs = new JSONObject(lastCreatedTs);
                if(fpid!=null&&fpid.equals(lastTs.getString("fpid"))){
                    userIdCreateTs = lastTs.getString("created_ts");
                    Log.e(LOG_TAG,"userIdCreateTs:"+userIdCreateTs);
                    properties.put("fpid_create_ts", userIdCreateTs);
                    properties.put("install_ts", userIdCreateTs);
                } else {
                    // A non-positive install time is replaced by the current time in milliseconds.
                    properties.put("install_ts",installTs <= 0? String.valueOf(System.currentTimeMillis()):String.valueOf(installTs));
                }
            } else {
                properties.put("install_ts",installTs <= 0? String.valueOf(System.currentTimeMillis()):String.valueOf(installTs));
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            if(timeZone!=null){
                properties.put("time_zone",timeZone);
            }


            // The Adjust module is optional, so it is looked up by reflection
            String adid = null;
            try {
                final Class<?> sdkAdjustClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object adjustHelper = sdkAdjustClass.newInstance();
                Method method = sdkAdjustClass.getMethod("getAdjustId");
                // Each caught reflection failure only logs, leaving adid null so the key is
                // omitted.
                adid = (String) method.invoke(adjustHelper);
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "ADJUST module not support(ClassNotFoundException)");
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "ADJUST module not support(NoSuchMethodException)");
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "ADJUST module not support(IllegalAccessException)");
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InvocationTargetException)");
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "ADJUST module not support(InstantiationException)");
            }
            if(adid!=null){
                properties.put("adid", adid);
            }

            String imei = DeviceUtils.getDeviceId(activity);
            if(imei!=null){
                properties.put("imei",imei);
            }

            String availableMemorySize = DeviceUtils.getSystemAvaialbeMemorySize();
            if (availableMemorySize != null) {
                properties.put("available_memory", availableMemorySize);
            }
            // CPU rate is read only below Android N (API 24), and a zero reading is not recorded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                float cpuRate = DeviceUtils.getProcessCpuRate();
                if (cpuRate != 0) {
                    properties.put("cpu_rate", cpuRate);
                }
            }
            properties.put("os_sdk_number", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // new_user also emits a RUM trace with fpid and created_ts. The timestamp comes from the
        // user info unless the stored record for the same fpid replaced it above.
        if(eventName.equals("new_user")){
            HashMap<String,Object> m = new HashMap<>();
            m.put("created_ts",userIdCreateTs);
            m.put("fpid",fpid);
            new RumTraceNormalEvent(eventName,m).trace();
        }
    }

    /**
     * Logs the full payload, then hands this event to ObterexBi.traceEvent.
     */
    public void trace() {
        Log.i(LOG_TAG, "BI Trace event: " + eventName + ", attributes = " + attributes + ", properties = " + properties);
        ObterexBi.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        // Mutates attributes by adding properties to it, so repeated calls overwrite the same key.
        // Returns an empty string if the put fails.
        try {
            attributes.put("properties", properties);
            return attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
