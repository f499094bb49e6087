/*
 * Builds the common payload for a RUM event at construction. Identifiers, timestamp, session and
 * user go into attributes; app version, device, OS, IP and carrier go into properties. Subclasses
 * add to these protected objects, RumSampler reads them to filter, and trace hands the event to
 * ObterexRum. toString merges the two objects into one JSON string.
 */
package com.obterex.sdk.rum.events;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic meta data of event for tracing.
 */
public class RumBaseEvent {

    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();

    public String eventName;

    protected JSONObject attributes;

    protected JSONObject properties;

    /**
     * @param eventName custom event Name
     */
    public RumBaseEvent(String eventName) {

        this.eventName = eventName;

        // The current activity feeds the app version, device id and carrier lookups, so this
        // context is captured when the event is built rather than when it is traced.
        Activity activity = ContextUtils.getCurrentActivity
                ();
        UserInfo user = ContextUtils.getCurrentUser();
        String uid = user == null ? null : user.getUid();

        String gameVersionName = DeviceUtils.getGameVersionName(activity);
        int gameVersionCode = DeviceUtils.getGameVersionCode(activity);
        // Version name and code joined with a dot: name 1.2 and code 34 give 1.2.34.
        String gameVersion = gameVersionName + "." + gameVersionCode;

        this.attributes = new JSONObject();
        this.properties = new JSONObject();

        // A JSONException stops filling at the failing field; fields already put remain, and the
        // event is still constructed.
        try {
            attributes.put("app_id", RumEventQueue.getAppId());
            attributes.put("data_version", RumEventQueue.getRumVersion());
            attributes.put("event", eventName);
            attributes.put("rum_id", DeviceUtils.getAndroidId(activity));
            long appLiveTime = SystemUtil.getAppLiveTime();
            Log.e( LOG_TAG, "rum ts :" + appLiveTime );
            // ts is a number when the app live time is positive, otherwise the current epoch
            // milliseconds as a string, so consumers may see either type.
            attributes.put("ts", appLiveTime > 0 ? appLiveTime : "" + System.currentTimeMillis());
            attributes.put("session_id", ContextUtils.getSessionId());
            attributes.put("user_id", uid);

            properties.put("app_version", gameVersion);
            properties.put("device", DeviceUtils.getDeviceName());
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip", ContextUtils.getExternalIp());
            String carrier = NetworkChangeReceiver.getCarrierName(activity);
            // 5 is the mobile network state
            if (SystemUtil.getNetworkState(activity) == 5 && !TextUtils.isEmpty(carrier)) {
                properties.put("carrier", carrier);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trace() {
        Log.i(LOG_TAG, "RUM Trace event: " + this.eventName + " attributes = " + this.attributes.toString() + " properties = " + this.properties.toString());
        ObterexRum.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes(){
        return this.attributes;
    }

    public JSONObject getProperties() {
        return this.properties;
    }


    @Override
    public String toString() {

        String eventString = "";
        try {
            // Nests properties inside attributes under the key properties and leaves it there, so
            // getAttributes afterwards also contains that entry.
            attributes.put("properties", properties);
            eventString = attributes.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventString;
    }
}
