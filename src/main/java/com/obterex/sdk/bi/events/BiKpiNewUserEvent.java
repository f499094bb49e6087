package com.obterex.sdk.bi.events;

/**
 * KPI event of a newly registered user; it may be built before the session starts.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {
    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
