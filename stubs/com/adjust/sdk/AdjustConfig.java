package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for Adjust's AdjustConfig (an attribution service, not rebuilt here): holds the
 * attribution listener. The app token, environment, log level and buffering are taken and unused,
 * since the stand-in sends nothing anywhere.
 */
public class AdjustConfig {
    OnAttributionChangedListener listener;

    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    public void setEventBufferingEnabled(boolean enabled) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.listener = listener;
    }
}
