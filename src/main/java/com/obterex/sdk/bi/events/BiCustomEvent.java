package com.obterex.sdk.bi.events;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event traced by name; the given properties are added to the common ones and win over them.
 */
public class BiCustomEvent extends BiBaseEvent {
    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject extraProperties) {
        super(eventName, eventTag);
        if (extraProperties != null) {
            try {
                Iterator<String> keys = extraProperties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, extraProperties.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
