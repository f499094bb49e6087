/*
 * Connects the app to the Adjust attribution library as a singleton marketing helper. initialize
 * reads tokens from a JSON config, starts Adjust with an attribution listener and marks the helper
 * initialized; the lifecycle callbacks then pass pause and resume on to Adjust. The listener saves
 * the Adjust device id and keeps the click label in a static field. onUserLogin sends a
 * first-launch event and passes a kept label to the marketing listener, so a label that arrived
 * before login still reaches the listener once a user id exists. getAdjustId falls back to the
 * saved id when Adjust has none.
 */
package com.obterex.sdk.marketing.adjust;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAdjustHelper extends BaseMarketingHelper {
    /**
     * Local storage key under which the latest non-null attribution adid is saved.
     */
    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();

    private static final ObterexAdjustHelper instance = new ObterexAdjustHelper();
    private String appToken;
    private String firstLaunchEventToken;
    private boolean isResendEventEnabled;

    /**
     * Static and never cleared, so the last label seen is passed on again at every later login.
     */
    private static String adjustClickLabel;

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    /**
     * The body runs only while the helper is not yet initialized. getString throws JSONException
     * when app_token or first_launch_event_token is missing; the initialized flag is then never
     * set, so a later call runs the body again.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        Log.i(LOG_TAG, "adjust helper init with config data");
        if (!isHelperInitialized()) {
            appToken = config.getString("app_token");
            firstLaunchEventToken = config.getString("first_launch_event_token");
            // The flag keeps its default of false when the key is absent.
            if (config.has("enable_resend_event")) {
                isResendEventEnabled = config.getBoolean("enable_resend_event");
            }
            String appEnvironment = RuntimeConstantsUtils.getEnvironment();
            AdjustConfig adjustConfig = new AdjustConfig(ContextUtils.getCurrentActivity(), appToken, appEnvironment);
            adjustConfig.setLogLevel(LogLevel.VERBOSE);
            adjustConfig.setEventBufferingEnabled(false);
            adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    Log.i(LOG_TAG, "adjustAttribution.trackerToken = " + adjustAttribution.trackerToken);
                    Log.i(LOG_TAG, "adjustAttribution.trackerName = " + adjustAttribution.trackerName);
                    Log.i(LOG_TAG, "adjustAttribution.clickLabel = " + adjustAttribution.clickLabel);
                    if (adjustAttribution.adid != null) {
                        LocalStorageUtils.save(KEY_ADJUST_ID, adjustAttribution.adid);
                    }

                    // If a user id is already known, the label goes to the marketing listener at
                    // once; otherwise onUserLogin delivers it later.
                    if (adjustAttribution.clickLabel != null) {
                        adjustClickLabel = adjustAttribution.clickLabel;
                        if (ContextUtils.getCurrentUser().getUid() != null && ObterexSdk.marketingListener != null) {
                            ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                        }
                    }
                }
            });
            Adjust.onCreate(adjustConfig);
            this.helperConfig = config;
            this.helperInitialized = true;
        }
    }

    /**
     * Prefers the live id from Adjust and falls back to the one last saved by the attribution
     * listener; it returns null when neither exists.
     */
    public String getAdjustId() {
        String adjustId = Adjust.getAdid();
        if (adjustId == null) {
            adjustId = LocalStorageUtils.retrieve(KEY_ADJUST_ID, null);
        }
        return adjustId;
    }

    /**
     * The token is first written to the log file as a JSON object with one eventToken field; a
     * JSON error there is only printed, and the event is still tracked.
     */
    public void adjustTrackEvent(String eventToken) {
        try {
            JSONObject logjson = new JSONObject();
            logjson.put("eventToken", eventToken);
            LogUtil.LogToFile(logjson.toString(), "adjustTrackEvent", LOG_TAG);
        }catch (JSONException e){
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        Log.i(LOG_TAG, "Adjust helper onUserLogin.");
        // The first-launch event, carrying the user id as the fpid callback parameter, is sent
        // only on the SDK's first launch, unless resending is enabled, in which case every login
        // sends it.
        if (ObterexSdk.isFirstLaunch() || isResendEventEnabled) {
            AdjustEvent event = new AdjustEvent(firstLaunchEventToken);
            event.addCallbackParameter("fpid", uid);
            Adjust.trackEvent(event);
        }

        if (uid != null && adjustClickLabel != null) {
            Log.i(LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            if (ObterexSdk.marketingListener != null) {
                ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
            }
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        Log.i(LOG_TAG,"Adjust send install referrer");
        AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
        adjustReferrerReceiver.onReceive(context, intent);
    }

    /**
     * A null or empty map tracks the event with no callback parameters; otherwise each key and
     * value is added as one callback parameter.
     */
    public void adjustTrackEvent(String eventToken, HashMap<String, String> param) {
        AdjustEvent event = new AdjustEvent(eventToken);
        if(param != null && param.size() > 0){
            Iterator<String> it = param.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                event.addCallbackParameter(key, param.get(key));
            }
        }
        Adjust.trackEvent(event);
    }
}
