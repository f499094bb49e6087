/*
 * Decides on the client whether RUM events are forwarded. It combines a per-install sampling draw
 * with allow and block lists for users, events and service names, all read from a JSON config.
 * initialize stores the rate and the lists, then settles the draw through isUserSampledOut. That
 * draw is kept in local storage next to the rate it was made for, so a device stays in or out
 * across launches until the rate changes. isEventShouldBeSent checks the lists first and falls
 * back to the stored outcome; until initialize runs, every event passes because the flag starts
 * false.
 */
package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Make decision for whether RUM events should be sent out to RUM processors.
 * This singleton class will make the decision base on client side sample rate configurations.
 */
public class RumSampler {
    private static final String LOG_TAG = RumSampler.class.getSimpleName();

    /**
     * Singleton instance
     */
    private static final RumSampler instance = new RumSampler();

    /**
     * Fraction of installs to keep; it stays 1.0 unless a config carries sample_rate.
     */
    private double sampleRate = 1.0;

    /**
     * A null list means the filter is not configured and is skipped; an empty list simply matches
     * nothing.
     */
    private ArrayList<String> eventWhiteList = null;

    private ArrayList<String> serviceNameWhiteList = null;

    private ArrayList<String> userWhiteList = null;

    private ArrayList<String> userBlackList = null;

    /**
     * Cached result of the last draw, read by isEventShouldBeSent for every event that no list
     * decides.
     */
    private boolean isSampledOut = false;

    static private final String KEY_RUM_IS_SAMPLED_OUT = "rum_is_sampled_out";
    static private final String KEY_RUM_SAMPLE_RATE = "rum_sample_rate";


    /**
     * @return the singleton instance
     */
    public static RumSampler getInstance() {
        return instance;
    }

    /**
     * Reads each element with optString; a null array yields null rather than an empty list, which
     * the filters treat as unconfigured.
     */
    private ArrayList<String> convertJSONArrayToArrayList(JSONArray jsonArr)  {

        ArrayList<String> list = null;

        if(jsonArr != null) {
            list = new ArrayList<String>();
            for (int i=0;i<jsonArr.length();i++){
                String item = jsonArr.optString(i);
                if(item != null){
                    list.add(item);
                }
            }
        }

        return list;
    }

    /**
     * With a null config the rate and lists keep their earlier values, yet the draw is still
     * re-evaluated; a missing sample_rate key also keeps the old rate.
     */
    public void initialize(JSONObject config) throws Exception {

        if(config != null) {

            if(config.has("sample_rate")) {
                this.sampleRate = config.optDouble("sample_rate", 1.0);
            }

            this.eventWhiteList = convertJSONArrayToArrayList(config.optJSONArray("event_white_list"));
            this.serviceNameWhiteList = convertJSONArrayToArrayList(config.optJSONArray("service_name_white_list"));
            this.userWhiteList = convertJSONArrayToArrayList(config.optJSONArray("user_white_list"));
            this.userBlackList = convertJSONArrayToArrayList(config.optJSONArray("user_black_list"));

        }

        this.isSampledOut = this.isUserSampledOut();

    }

    private boolean isUserSampledOut() {

        boolean isSampledOut = false;
        // The stored defaults of false and 1.0f mean a first run with rate 1.0 takes the cached
        // path and reports not sampled out without drawing.
        boolean isSampledOutBefore = LocalStorageUtils.retrieveBoolean(KEY_RUM_IS_SAMPLED_OUT, false);
        float sampleRateBefore = LocalStorageUtils.retrieveFloat(KEY_RUM_SAMPLE_RATE, 1.0f);

        // If sample rate didn't change, just returns the sampled out result was saved before.
        if(sampleRateBefore != (float)this.sampleRate) {

            // The draw's resolution follows the rate's decimal places: 0.25 gives baseNumber 100
            // and randomNumber in 1..100, and values 26..100 sample the device out, so 25 in 100
            // stay in; 1.0 gives base 10, and no draw exceeds 10.
            int baseNumber = (int) Math.pow(10, calculateDigitsAfterFloatingPoint(this.sampleRate));
            Random rand = new Random();
            int randomNumber = rand.nextInt(baseNumber) + 1;

            if (randomNumber > (this.sampleRate * baseNumber)) {
                isSampledOut = true;
            }

            // Both values are saved so the next launch compares against the rate this outcome
            // belongs to; the rate is stored as a float, matching the cast used in the comparison
            // above.
            LocalStorageUtils.save(KEY_RUM_IS_SAMPLED_OUT, isSampledOut);
            LocalStorageUtils.save(KEY_RUM_SAMPLE_RATE, (float)this.sampleRate);

            return isSampledOut;
        }

        return isSampledOutBefore;
    }

    /**
     * Counts the characters after the dot in Double.toString: "0.25" has its dot at index 1 and
     * length 4, giving 4 - 1 - 1 = 2.
     */
    private int calculateDigitsAfterFloatingPoint(double num) {

        String strNum = Double.toString(num);

        int integerPlaces = strNum.indexOf('.');

        if(integerPlaces < 0) {
            return 0;
        }

        return strNum.length() - integerPlaces - 1;
    }

    /**
     * A user_id on the blacklist is dropped before any whitelist is checked. Next, a matching
     * event name, service name or user id on a whitelist is sent regardless of sampling, and only
     * otherwise does the sampling flag decide. optString yields an empty string for absent keys,
     * and the isEmpty checks stop those from matching. If either JSON object is null, all lists
     * are skipped.
     */
    public boolean isEventShouldBeSent(RumBaseEvent event) {

            if(event.getAttributes() != null
                    && event.getProperties() != null) {

                String userId = event.getAttributes().optString("user_id");
                if(this.userBlackList != null
                        && !userId.isEmpty()
                        && this.userBlackList.contains(userId)) {
                    return false;
                }

                String eventName = event.getAttributes().optString("event");
                if(this.eventWhiteList != null
                        && !eventName.isEmpty()
                        && this.eventWhiteList.contains(eventName)) {
                    return true;
                }

                String serviceName = event.getProperties().optString("service_name");
                if((this.serviceNameWhiteList != null
                        && !serviceName.isEmpty()
                        && this.serviceNameWhiteList.contains(serviceName))
                        || (this.userWhiteList != null
                        && !userId.isEmpty()
                        && this.userWhiteList.contains(userId))){
                    return true;
                }
            }

            if(this.isSampledOut) {
                return false;
            }

        return true;
    }
}
