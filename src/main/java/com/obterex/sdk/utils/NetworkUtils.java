package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue, made on first use from the current activity's application.
 */
public class NetworkUtils {
    private static RequestQueue requestQueue;

    public static synchronized <T> Request<T> add(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        return requestQueue.add(request);
    }
}
