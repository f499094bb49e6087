package com.obterex.sdk.payment.thirdparty.util;

import android.util.Log;

/**
 * The third-party payment's log, under one tag.
 */
public class PLog {
    private static final String LOG_TAG = "ObterexThirdparty";

    public static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void e(String message) {
        Log.e(LOG_TAG, message);
    }
}
