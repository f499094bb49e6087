package com.adjust.sdk;

/**
 * Stand-in for Adjust's OnAttributionChangedListener (an attribution service, not rebuilt here).
 */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
