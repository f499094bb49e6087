package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.helpshift.exceptions.InstallException;

/**
 * Stand-in for Helpshift's Core (a support service, not served): it keeps the install's
 * credentials, the device's push token and the last push handed to it, so a run can read them;
 * no Helpshift server is called.
 */
public class Core {
    public static String apiKey;
    public static String domain;
    public static String appId;
    public static String deviceToken;
    public static Bundle push;
    private static All provider;

    public static void init(All apiProvider) {
        provider = apiProvider;
    }

    /** Throws when init has not run or a credential is empty. */
    public static void install(Application application, String apiKey, String domain, String appId,
                               InstallConfig config) throws InstallException {
        if (provider == null || TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            throw new InstallException("init first, with an api key, a domain and an app id");
        }
        Core.apiKey = apiKey;
        Core.domain = domain;
        Core.appId = appId;
    }

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    /** The real SDK shows a Helpshift push as a notification; this stand-in keeps the last one. */
    public static void handlePush(Context context, Bundle data) {
        push = data;
    }
}
