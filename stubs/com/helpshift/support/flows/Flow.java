package com.helpshift.support.flows;

/**
 * Stand-in for Helpshift's Flow (a support service, not served): one entry of a custom contact-us
 * menu.
 */
public interface Flow {
}
