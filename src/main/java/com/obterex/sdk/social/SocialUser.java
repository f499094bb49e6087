package com.obterex.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of a social platform as a login or a user data request answers it.
 */
public class SocialUser {

    private final String uid;
    private final String accessToken;
    private final String name;
    private final String email;

    public SocialUser(String uid, String accessToken, String name, String email) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.name = name;
        this.email = email;
    }

    /**
     * The keys ObterexAccount reads: uid and access_token, and name and email only when known.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("access_token", accessToken);
            json.putOpt("name", name);
            json.putOpt("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
