package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.helpshift.Core;

/**
 * Stand-in for Helpshift's Support (a support service, not served): it keeps the language, the
 * user and the screen last asked for with its config, instead of showing Helpshift's screens; the
 * unread count is the support team's replies not yet read.
 */
public class Support {
    public enum EnableContactUs {
        AFTER_VIEWING_FAQS
    }

    public static String sdkLanguage;
    public static String userIdentifier;
    /** "conversation" or "faqs", and the config it was shown with. */
    public static String screen;
    public static ApiConfig screenConfig;
    public static int unreadCount;

    public static void setSDKLanguage(String language) {
        sdkLanguage = language;
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        screen = "conversation";
        screenConfig = config;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        screen = "faqs";
        screenConfig = config;
    }

    public static Integer getNotificationCount() {
        return unreadCount;
    }

    /** Before Core.install the failure handler gets the message; after it, the success handler gets the count. */
    public static void getNotificationCount(Handler success, Handler failure) {
        Bundle data = new Bundle();
        if (Core.appId == null) {
            failure.sendMessage(failure.obtainMessage(0, data));
            return;
        }
        data.putInt("value", unreadCount);
        data.putBoolean("cache", false);
        success.sendMessage(success.obtainMessage(0, data));
    }
}
