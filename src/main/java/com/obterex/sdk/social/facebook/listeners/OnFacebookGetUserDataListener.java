/*
 * Callback that receives the user's data as a SocialUser on success, or an ObterexError when
 * fetching it fails.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

public interface OnFacebookGetUserDataListener {
    void onSuccess(SocialUser user);

    void onError(ObterexError error);
}
