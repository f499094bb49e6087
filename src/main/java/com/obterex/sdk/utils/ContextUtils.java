/*
 * Holds process-wide session state in static fields: the current activity, game id and key, the
 * current user, and the session id with its timestamps. initialize must run first, because it
 * creates the UserInfo that startSession and onUserInfoUpdate write to and sets the activity that
 * LocalStorageUtils reads through. startSession sets the user's uid and builds the session id, and
 * endSession clears it again. onUserInfoUpdate copies a user-info map into the UserInfo and
 * persists a few fields under the KEY_RECENTLY_ keys.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;

import java.util.Map;

/**
 * This class takes care of storing and retrieving information of current user
 * and session.
 */
public class ContextUtils {

    private static final String LOG_TAG = ContextUtils.class.getSimpleName();

    private static Activity currentActivity;
    private static UserInfo currentUser;

    public static String gameId;
    private static String gameKey;

    private static String externalIp;
    private static String phantomFpid;

    private static long sessionStartTs;
    private static long sessionEndTs;
    private static String sessionId;
    private static Boolean isAppInForeground;

    // Used to preserve information over sessions.
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";
    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";

    public static void initialize(Activity activity, String gameId, String gameKey) {
        // Set before the save below, because LocalStorageUtils.save reads the activity from here.
        currentActivity = activity;

        // Replaces any previous user, so calling initialize again drops the uid and fields set
        // since.
        currentUser = new UserInfo();

        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;

        LocalStorageUtils.save(KEY_RECENTLY_GAMEID, gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }
    
    public static boolean getIsAppInForeground() {
    	return isAppInForeground;
    }
    public static void setIsAppInForeground(boolean status) {
    	isAppInForeground = status;
    }
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        ContextUtils.currentActivity = currentActivity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextUtils.currentUser = currentUser;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextUtils.externalIp = externalIp;
    }

    public static String getPhantomFpid() { return phantomFpid; }

    public static void setPhantomFpid(String phantomFpid) { ContextUtils.phantomFpid = phantomFpid; }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Also stamps sessionEndTs with the current time, so getSessionEndTs afterwards returns the
     * time of this call.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * Requires initialize to have created currentUser. A null uid makes createSessionId do
     * nothing.
     */
    public static void startSession(String uid) {
        Log.i(LOG_TAG, "Session started");
        currentUser.setUid(uid);
        createSessionId();
    }

    public static void createSessionId() {

        // Without a uid, no id is made, and sessionId and sessionStartTs keep their old values.
        if (currentUser != null && currentUser.getUid() != null) {
            LogUtil.d(LOG_TAG, "Session id created");

            // Zero-pad game id and uid to fixed widths.
            String paddingGameId = String.format("%6s", gameId).replace(' ', '0');
            String paddingOpenId = String.format("%12s", currentUser.getUid()).replace(' ', '0');

            sessionStartTs = System.currentTimeMillis();
            // For gameId "42" and uid "123", the padded parts are "000042" and "000000000123", so
            // the id reads "a000042000000000123" followed by the start time in milliseconds.
            // Values longer than the width are kept whole, not cut.
            sessionId = String.format("a%s%s%d", paddingGameId, paddingOpenId, sessionStartTs);
        }

    }

    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        String gameServerId = userInfo.get("serverId");
        String gameUserId = userInfo.get("gameUserId");
        String gameUserName = userInfo.get("userName");
        String level = userInfo.get("userLevel");
        String vipLevel = userInfo.get("userVipLevel");
        boolean isPaidUser = false;
        // Only the exact string "true" marks the user as paid; a missing key or any other value
        // means false.
        if (userInfo.containsKey("isPaidUser") && userInfo.get("isPaidUser").equals("true")) {
            isPaidUser = true;
        }

        //
        // Store information.
        //
        if (gameServerId != null) {
            // Only server id, level and VIP level are persisted. User id and name go to the
            // in-memory UserInfo alone.
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, gameServerId);
        }
        if (level != null) {
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, level);
        }
        if (vipLevel != null) {
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, vipLevel);
        }

        //
        // Update information in SDK runtime.
        //
        currentUser.update(gameServerId, gameUserId, gameUserName, level, vipLevel, isPaidUser);
        Log.i(LOG_TAG,"User information updated");
    }

    public static void clearSessionId() {
        LogUtil.d(LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    /**
     * Session timestamps are left as they were; only the external IP and the session id are
     * cleared.
     */
    public static void endSession() {
        LogUtil.d(LOG_TAG, "Session ended");
        externalIp = null;
        clearSessionId();
    }

    public static String makeSignature(String tag, String timestamp, String appKey) {
        // Returns the md5 of "tag:timestamp:appKey".
        return DeviceUtils.md5(String.format("%s:%s:%s", tag, timestamp, appKey));
    }

}
