package com.obterex.sdk.bi.events;

/**
 * KPI event of a game session starting.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {
    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
