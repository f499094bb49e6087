package com.helpshift;

/**
 * Stand-in for Helpshift's All (a support service, not served): the provider of every Helpshift
 * API that Core.init takes.
 */
public class All {
    private static final All instance = new All();

    public static All getInstance() {
        return instance;
    }
}
