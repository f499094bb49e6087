/*
 * Lets Unity open Helpshift screens and receive unread-message counts. setDelegate must be called
 * before requests, since counts reach Unity only through the delegate, and both cache and server
 * counts go to the same Unity method.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.util.Log;

import com.obterex.sdk.helpshift.ObterexHelpshift;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

public class ObterexHelpshiftWrapper {
    private static String gameObject;
    private static Activity activity;

    /**
     * Also stores the current activity.
     */
    public static void setGameObject(String gameObject) {
        activity = ContextUtils.getCurrentActivity();
        ObterexHelpshiftWrapper.gameObject = gameObject;
    }

    public static void setDelegate() {
        ObterexHelpshift.getInstance().setDelegate(new ObterexHelpshift.Delegate() {
            @Override
            public void unreadCacheCount(int count) {
                // The count is quoted, so Unity receives a string, e.g. 3 gives
                // {"hsMessagesCount":"3"}.
                String jsonMsg = String.format("{\"hsMessagesCount\":\"%d\"}", count);
                UnityPlayer.UnitySendMessage(gameObject, "DidReceiveUnreadMessagesCount", jsonMsg);
            }

            @Override
            public void unreadServerCount(int count) {
                String jsonMsg = String.format("{\"hsMessagesCount\":\"%d\"}", count);
                UnityPlayer.UnitySendMessage(gameObject, "DidReceiveUnreadMessagesCount", jsonMsg);
            }
        });
    }

    /**
     * Logs the flag at error level, then forwards it.
     */
    public static void RequestUnreadMessageCount(boolean isRemote) {
        Log.e("suiyi","RequestUnreadMessageCount:"+isRemote);
        ObterexHelpshift.getInstance().RequestUnreadMessageCount(isRemote);
    }

    public static void showConversation() {
        ObterexHelpshift.getInstance().showConversation();
    }

    public static void showFAQs() {
        ObterexHelpshift.getInstance().showFAQs();
    }
}
