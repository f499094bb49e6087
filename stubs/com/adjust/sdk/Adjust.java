package com.adjust.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Adjust's SDK entry point (an attribution service, not rebuilt here). It keeps the
 * config it was created with, records each tracked event in Adjust.events and the resumed state, and
 * reports an attribution to the config's listener when an install referrer arrives.
 */
public class Adjust {
    /** The tracked events, in the order tracked, so a run can read them. */
    public static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<AdjustEvent>());
    /** True between onResume and onPause. */
    public static boolean resumed;

    private static AdjustConfig config;
    private static String adid;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    /** The device's id at Adjust: null until an attribution has been made in this process. */
    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    /**
     * The referrer is a query string ("tracker=...&utm_source=...&label=..."): its tracker, source
     * and label make the attribution, which goes to the listener with this device's adid.
     */
    static void onReferrer(String referrer) {
        if (config == null || config.listener == null || referrer == null) {
            return;
        }
        Uri uri = Uri.parse("referrer:///?" + referrer);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = uri.getQueryParameter("tracker");
        attribution.trackerName = uri.getQueryParameter("utm_source");
        attribution.clickLabel = uri.getQueryParameter("label");
        attribution.adid = adid;
        config.listener.onAttributionChanged(attribution);
    }
}
