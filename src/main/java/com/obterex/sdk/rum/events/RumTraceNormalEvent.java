/*
 * Adds a caller-supplied map of extra fields to a RUM event's properties after the base
 * constructor has filled them.
 */
package com.obterex.sdk.rum.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Represents a normal RUM event to be traced.
 */
public class RumTraceNormalEvent extends RumBaseEvent {

    public RumTraceNormalEvent(String eventName) {
        super(eventName);
    }

    public RumTraceNormalEvent(String eventName, HashMap<String, Object> extraProperties) {
        super(eventName);
        if(extraProperties != null && !extraProperties.isEmpty()) {
            try {
                for(Map.Entry<String, Object> entry : extraProperties.entrySet()) {
                    // Extra entries are put last, so a key such as device replaces the base value;
                    // a JSONException ends the loop, keeping entries already added.
                    properties.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
