package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Helpshift's Metadata (a support service, not served): custom fields and tags sent
 * with a conversation.
 */
public class Metadata {
    private final Map<String, Object> map;

    public Metadata(Map<String, Object> metadata, String[] tags) {
        map = new HashMap<>(metadata);
        map.put("hs-tags", tags);
    }

    Map<String, Object> toMap() {
        return new HashMap<>(map);
    }
}
