/*
 * Callback that receives the game friends as a JSONArray on success, or an ObterexError when the
 * request fails.
 */
package com.obterex.sdk.social.facebook.listeners;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

public interface OnFacebookGetGameFriendsListener {
    void onSuccess(JSONArray friends);

    void onError(ObterexError error);
}
