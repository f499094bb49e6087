package com.adjust.sdk;

/**
 * Stand-in for Adjust's AdjustAttribution (an attribution service, not rebuilt here): where an
 * install came from, and the device's adid.
 */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String clickLabel;
    public String adid;
}
