/*
 * A singleton module that collects runtime monitoring events and hands them to a RumEventQueue.
 * initialize reads the app credentials, endpoints and cache threshold from the config, sets up
 * sampling and network watching, and picks the endpoint. It then builds the queue and, on a
 * background thread, replays stored crash files as crash events. The helper methods build a
 * RumTraceNormalEvent and call its trace(), and traceEvent decides which events enter the queue.
 * Lifecycle hooks save the queue on pause, restore it on resume and flush it on stop.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexRum extends BaseModule {
    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    /**
     * The instance is created eagerly when the class loads, but it has no queue until initialize
     * succeeds.
     */
    public static ObterexRum getInstance() {
        return instance;
    }

    // singleton
    private static final ObterexRum instance = new ObterexRum();

    // event queue
    private RumEventQueue eventQueue;

    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        // Repeated calls after a successful initialize do nothing, and synchronized keeps two
        // threads from building two queues at once.
        if (!isModuleInitialized()) {
            try {
                // Each of these five getString calls throws JSONException when its key is missing;
                // the catch below then logs, and the module stays uninitialized.
                String appId = config.getString("rum_app_id");
                String appTag = config.getString("rum_app_tag");
                String appKey = config.getString("rum_app_key");
                String rumVersion = config.getString("rum_version");
                String endpoint = config.getString("log_server_url");
                // The backup defaults to the primary, so choosing the backup without
                // log_server_url_backup keeps the same URL.
                String endPointBackUp = endpoint;
                if(config.has("log_server_url_backup")) {
                    endPointBackUp = config.getString("log_server_url_backup");
                }
                // With the default of 1, every added event triggers a send at once; with
                // cache_threshold 20, events wait until 20 are queued.
                int threshold = 1;
                if (config.has("cache_threshold")) {
                    threshold = config.getInt("cache_threshold");
                }
                // optJSONObject gives null when "sampling" is absent, and that null is passed to
                // the sampler as is.
                JSONObject samplingConfig = config.optJSONObject("sampling");
                RumSampler.getInstance().initialize(samplingConfig);
                NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());
                String host;
                // The endpoint is switched only when a backup config endpoint is set. In that case
                // isUseBackup selects the backup directly; otherwise the primary host is pinged
                // and the backup is used if the host is unreachable.
                if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                    if(RuntimeConstantsUtils.isUseBackup()) {
                        endpoint = endPointBackUp;
                    } else {
                        String[] split = endpoint.split("/");
                        Log.e("suiyi111", "rum host:" + split[2]);
                        if (split.length > 0) {
                            host = split[2];
                            // The ping runs on the calling thread while this method holds its
                            // lock, so initialize waits for it.
                            boolean isAvailable = SystemUtil.ping(host);
                            Log.e("suiyi111", "rum isAvalid:" + isAvailable);
                            if (!isAvailable) {
                                endpoint = endPointBackUp;
                            }
                        }
                    }
                }
                Log.e("suiyi111", "rum endpoint:" + endpoint);
                // The queue is built before moduleInitialized is set; the lifecycle hooks and
                // traceEvent test the queue, not the flag.
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);
                this.moduleConfig = config;
                moduleInitialized = true;
                // Each crash file is parsed as one JSON object whose top-level keys become the
                // properties of one app_crash_event. Files with empty content are skipped, and a
                // file that is not valid JSON is skipped without stopping the loop.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<String> crashList = SystemUtil.getCrashFileList(ContextUtils.getCurrentActivity());
                        if (crashList == null || crashList.isEmpty()) {
                            return;
                        }
                        for(String fileName : crashList) {
                            try {
                                String content = SystemUtil.getFileContent(fileName);
                                if(!TextUtils.isEmpty(content)) {
                                    HashMap<String, Object> properties = new HashMap<>();
                                    JSONObject jsonObject = new JSONObject(content);
                                    Iterator<String> keys = jsonObject.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        try {
                                            properties.put(key, jsonObject.get(key));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    new RumTraceNormalEvent("app_crash_event", properties).trace();
                                }
                            } catch (JSONException e){
                                e.printStackTrace();
                            }
                         }
                    }
                }).start();
            } catch (Exception e) {
                // Every failure, including a missing key, ends here: it is printed and logged but
                // not rethrown, even though the method declares throws Exception.
                e.printStackTrace();
                Log.e(LOG_TAG, "RUM module initialize failed");
            }
        }
    }

    /**
     * Precondition: initialize must have succeeded, since eventQueue is used without a null check
     * here.
     */
    public void flush() {
        eventQueue.forceFlush();
    }

    /**
     * An event is queued only when the queue exists and either the sampler accepts it or its name
     * is app_crash_event, so crash events are never sampled out.
     */
    public void traceEvent(RumBaseEvent event) {
        if (eventQueue != null && (RumSampler.getInstance().isEventShouldBeSent(event)
                || (!TextUtils.isEmpty(event.eventName) && event.eventName.equals(RumType.CRASH_EVENT)))) {
            eventQueue.add(event);
        }
    }

    /**
     * Adds the current network type to the caller's values; the event name is the same string as
     * RumType.SERVER_MONITORIN_EVENT.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                       int httpLatency, int requestSize, int responseSize) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", httpUrl);
        properties.put("http_status", httpStatus);
        properties.put("http_latency", httpLatency);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        new RumTraceNormalEvent("service_monitorin", properties).trace();
    }

    /**
     * Same as the shorter overload, plus the target user, request id, game server id and the two
     * timestamps as longs.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus,
                                       int httpLatency, int requestSize, int responseSize,
                                       String targetUserId, String requestId, String gameserverId,
                                       long requestTs,long receivedTs) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", httpUrl);
        properties.put("http_status", httpStatus);
        properties.put("http_latency", httpLatency);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        properties.put("target_user_id", targetUserId);
        properties.put("req_id", requestId);
        properties.put("gameserver_id", gameserverId);
        properties.put("request_ts", requestTs);
        properties.put("received_ts",receivedTs);
        new RumTraceNormalEvent("service_monitorin", properties).trace();
    }

    public void onNetworkChange(String sourceState, String currentState) {
        Log.i(LOG_TAG, "Network changed: " + sourceState + "-->" + currentState);
        // Sending a report of net change switch event
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("source_state", sourceState);
        properties.put("current_state", currentState);
        new RumTraceNormalEvent("network_switch", properties).trace();
    }

    public void appForeGround() {
        new RumTraceNormalEvent("app_foreground").trace();
    }

    public void appBackGround() {
        new RumTraceNormalEvent("app_background").trace();
    }

    public void appCrashEvent(HashMap<String, Object> properties) {
        new RumTraceNormalEvent("app_crash_event",properties).trace();
    }

    /**
     * The background event is traced before save(), so if it reaches the queue it is stored with
     * the other pending events instead of left in memory.
     */
    @Override
    public void onPause() {
        if (eventQueue != null) {
            new RumTraceNormalEvent("app_background").trace();
            eventQueue.save();
        }
    }

    /**
     * restore() runs first, so stored events are re-queued ahead of the new foreground event.
     */
    @Override
    public void onResume() {
        if (eventQueue != null) {
            eventQueue.restore();
            new RumTraceNormalEvent("app_foreground").trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            flush();
        }
    }

    /**
     * The values match the literal event names used above, so traceEvent's crash check by
     * RumType.CRASH_EVENT also matches the events built here.
     */
    public class RumType {
        public static final String BACKGRAOUND_EVENT = "app_background";
        public static final String FOREGRAOUND_EVENT = "app_foreground";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String SERVER_MONITORIN_EVENT = "service_monitorin";
        public static final String CRASH_EVENT = "app_crash_event";
    }

}
