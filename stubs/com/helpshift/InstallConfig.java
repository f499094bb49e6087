package com.helpshift;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Helpshift's InstallConfig (a support service, not served): install options, none
 * set here.
 */
public class InstallConfig {
    public Map<String, Object> toMap() {
        return new HashMap<>();
    }

    public static class Builder {
        public InstallConfig build() {
            return new InstallConfig();
        }
    }
}
