package com.obterex.sdk.bi.events;

/**
 * The two BI queues: Core for KPI events, Custom for the game's own. Each is logged under the
 * app tag with its suffix.
 */
public enum EventTag {
    Core(".core"),
    Custom(".custom");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
