/*
 * Callback pair for a Facebook permission request: a bare success call, or an ObterexError on
 * failure.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

public interface OnFacebookAskPermissionListener {
    void onSuccess();

    void onError(ObterexError error);
}
