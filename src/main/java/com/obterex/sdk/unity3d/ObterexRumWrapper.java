/*
 * Gives Unity two overloads of traceServiceMonitoring on the ObterexRum singleton, forwarding
 * every argument in the same order. The longer one adds target user, request and game-server ids
 * plus two long timestamps.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.rum.ObterexRum;

/**
 * Pass-through from Unity to ObterexRum. No validation or conversion is done, and units are
 * whatever the caller uses.
 */
public class ObterexRumWrapper {

    /**
     * Basic trace: service, URL, status as text, and three int measures.
     */
    public static void traceServiceMonitoring(String serviceName, 
                                              String httpUrl,
                                              String httpStatus,
                                              int httpLatency,
                                              int requestSize,
                                              int responseSize) {
        ObterexRum.getInstance().traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize); 
    }

    /**
     * Full trace; the timestamps are long, so values too large for an int fit without overflow.
     */
    public static void traceServiceMonitoring(String serviceName, 
                                              String httpUrl,
                                              String httpStatus,
                                              int httpLatency,
                                              int requestSize,
                                              int responseSize,
                                              String targetUserId,
                                              String requestId,
                                              String gameserverId,
                                              long requestTs,
                                              long receivedTs) {
        ObterexRum.getInstance().traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency, requestSize, responseSize, targetUserId, requestId, gameserverId, requestTs, receivedTs); 
    }
}
