package com.obterex.sdk;

import org.json.JSONObject;

/**
 * Result of an asynchronous SDK call, such as an API reached through ObterexSdk.callApi.
 */
public interface ObterexCallback {
    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
