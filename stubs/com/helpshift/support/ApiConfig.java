/*
 * Collects support-screen options in a map by key through the Builder, which build copies; toMap
 * hands out a further copy, while the contact-us flows list is kept as given.
 */
package com.helpshift.support;

import com.helpshift.support.flows.Flow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Helpshift's ApiConfig (a support service, not served): the options of a support
 * screen, as a map, and its custom contact-us flows.
 */
public class ApiConfig {
    private final Map<String, Object> map;
    public final List<Flow> customContactUsFlows;

    private ApiConfig(Map<String, Object> map, List<Flow> flows) {
        this.map = map;
        this.customContactUsFlows = flows;
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(map);
    }

    public static class Builder {
        private final Map<String, Object> map = new HashMap<>();
        private List<Flow> flows;

        public Builder setRequireEmail(boolean requireEmail) {
            map.put("requireEmail", requireEmail);
            return this;
        }

        public Builder setShowSearchOnNewConversation(boolean show) {
            map.put("showSearchOnNewConversation", show);
            return this;
        }

        public Builder setShowConversationResolutionQuestion(boolean show) {
            map.put("showConversationResolutionQuestion", show);
            return this;
        }

        public Builder setEnableContactUs(Support.EnableContactUs enableContactUs) {
            map.put("enableContactUs", enableContactUs);
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            map.put("hs-custom-metadata", metadata.toMap());
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            map.putAll(extras);
            return this;
        }

        public Builder setCustomContactUsFlows(List<Flow> flows) {
            this.flows = flows;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(new HashMap<>(map), flows);
        }
    }
}
