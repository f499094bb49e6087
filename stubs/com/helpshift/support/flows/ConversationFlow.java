package com.helpshift.support.flows;

import java.util.Map;

/**
 * Stand-in for Helpshift's ConversationFlow (a support service, not served): a contact-us entry
 * with its label that opens a conversation with its own config.
 */
public class ConversationFlow implements Flow {
    public final String label;
    public final Map<String, Object> config;

    public ConversationFlow(String label, Map<String, Object> config) {
        this.label = label;
        this.config = config;
    }
}
