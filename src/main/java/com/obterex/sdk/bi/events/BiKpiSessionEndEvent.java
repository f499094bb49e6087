package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * KPI event of a game session ending, with the session's length in ms.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            properties.put("session_length", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
