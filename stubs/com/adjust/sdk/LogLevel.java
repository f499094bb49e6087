package com.adjust.sdk;

/**
 * Stand-in for Adjust's LogLevel (an attribution service, not rebuilt here): the one level used.
 */
public enum LogLevel {
    VERBOSE
}
