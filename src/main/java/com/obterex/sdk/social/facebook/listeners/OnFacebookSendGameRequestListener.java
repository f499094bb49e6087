/*
 * Callback for a game request: success gives the request id and the recipients' app scope ids as a
 * list, and failure gives an ObterexError.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import java.util.List;

public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId, List<String> recipientAppScopeIds);

    void onError(ObterexError error);
}
