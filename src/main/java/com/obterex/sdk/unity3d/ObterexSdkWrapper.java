/*
 * Bridges Unity scripts to ObterexSdk. Static methods called from the game forward to ObterexSdk,
 * and SDK callbacks come back to Unity as UnitySendMessage calls aimed at the game object named by
 * setGameObject. install registers the push and marketing listeners first, then starts
 * ObterexSdk.install, whose outcome is reported by the same route. Every callback payload is a
 * JSON string built from a HashMap, except install success, which sends an empty string, and
 * install error, which sends error.toJsonString(). Most remaining methods are thin forwards;
 * setGameLanguage, logUserInfoUpdate and setConfigEndPointBackUp check or reshape their arguments
 * first.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ObterexSdkWrapper {
    
	private static final String TAG = ObterexSdkWrapper.class.getSimpleName();
	/**
	 * Name of the Unity GameObject that receives every callback message. All listeners share it
	 * and read it at the moment each callback fires, so it has to be set before install starts
	 * delivering events.
	 */
	private static String gameObject;
	
	public static void setGameObject(String gameObjectName) {
		gameObject = gameObjectName;
	}

	/**
	 * Initiate the Obterex SDK library.
	 * 
	 * @param activity Android activity of the game.
	 * @param gameId Assigned game id for the environment.
	 * @param gameKey Assigned game key for the environment.
	 * @param env Environment to install.
	 */
	public static void install(Activity activity, String gameId, String gameKey, String env) {
		Map<String, String> settings = new HashMap<String, String>();
		// Only the environment is passed to ObterexSdk.install as a setting.
		settings.put("environment", env);
		
		// Registered before ObterexSdk.install is called. Each of the three callbacks packs its
		// arguments into a JSON object and sends it to a differently named Unity method.
		ObterexSdk.registerPushNotificationListener(new ObterexSdk.OnReceivePushNotificationListener(){

			@Override
			public void onReceivePushNotification(String channel, boolean isAppInForeground,
					String message) {
				
				HashMap<String, Object> notificationMap = new HashMap<String, Object>();
				notificationMap.put("channel", channel);
				notificationMap.put("isAppInForeground", isAppInForeground);	
				notificationMap.put("message",message);				
				// For channel "c" and a foreground message "m", the payload is a JSON object with
				// keys channel, isAppInForeground and message; isAppInForeground is a JSON
				// boolean, not a string. Key order is not fixed, because the source map is a
				// HashMap.
				JSONObject notificationJsonObj = new JSONObject(notificationMap);
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkReceiveNotificationMessage",
						notificationJsonObj.toString());				
				
			}

			@Override
			public void onPushRegisterReady(boolean isRegister,
					String pushToken) {
				
				// isRegister is sent as a JSON boolean next to the pushToken string.
				HashMap<String, Object> notificationMap = new HashMap<String, Object>();
				notificationMap.put("isRegister", isRegister);
				notificationMap.put("pushToken", pushToken);				
				JSONObject notificationJsonObj = new JSONObject(notificationMap);
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkPushRegisterReadyMessage",
						notificationJsonObj.toString());						
			}
			
			@Override
			public void onPushNotificationClickBack(String message) {
				HashMap<String, Object> notificationMap = new HashMap<String, Object>();
				// The click-back message goes out under the key pushMessage, not message, so the
				// Unity handler reads that name.
				notificationMap.put("pushMessage", message);				
				JSONObject notificationJsonObj = new JSONObject(notificationMap);
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkPushNotificationClickBack",
						notificationJsonObj.toString());	
			}
		});
		
		ObterexSdk.registerMarketingListener(new ObterexSdk.OnReceiveMarketingMessageListener() {

			@Override
			public void onReceiveMarketingMessage(String channel, String label, String fpid) {
				
				// All three values are strings, so Unity receives channel, label and fpid as JSON
				// strings.
				HashMap<String, String> marketingMap = new HashMap<String, String>();
				marketingMap.put("channel", channel);
				marketingMap.put("label", label);
				marketingMap.put("fpid", fpid);
				JSONObject marketingJsonObj = new JSONObject(marketingMap);
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkReceiveMarketingMessage",
						marketingJsonObj.toString());
			}
			
		});
		
		ObterexSdk.install(activity, gameId, gameKey, settings, new ObterexSdk.OnInstallSdkListener(){
			
			@Override
			public void onSuccess() {
				// Success sends an empty payload, while errors send ObterexError.toJsonString().
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkInstallSuccess",
						"");
			}
			@Override
			public void onError(ObterexError error) {
				UnityPlayer.UnitySendMessage(
						gameObject, 
						"OnObterexSdkInstallError", 
						error.toJsonString());	
			}
		});
	}
	
	
	public static void setGameLanguage(int code){
		
		Log.i("ObterexSdkWrapper", "setGameLanguage language code = " + code);
		
		// code is used as an ordinal of ObterexLanguage, so it must follow the enum's declaration
		// order. A value outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
		ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.values()[code]);
	}
	
	public static void startGameServer(){
		
		ObterexSdk.startGameServer();
	}
	
	public static void endGameServer(){
		
		ObterexSdk.endGameServer();
	}
	
	public static boolean isSdkInstalled() {
	    return ObterexSdk.isSdkInstalled();
	}

        public static void logUserLogin(String fpid) {
            ObterexSdk.logUserLogin(fpid);
        }

        public static void logNewUser (String fpid) {
            ObterexSdk.logNewUser(fpid);
        }

        public static void logUserLogout () {
	    ObterexSdk.logUserLogout();
	}

        /**
         * Builds the map handed to ObterexSdk.logUserInfoUpdate and renames parameters to its
         * keys: gameUserName becomes userName, level becomes userLevel, and vipLevel becomes
         * userVipLevel. Null or empty strings are left out rather than stored as empty values.
         */
        public static void logUserInfoUpdate (
	        String serverId, String gameUserId,
                String gameUserName, String level,
                String vipLevel, boolean isPaidUser) {

            Map<String, String> userInfo = new HashMap<String, String>();
            if (serverId != null && !serverId.isEmpty()) {
                userInfo.put("serverId", serverId);
            }
            if (gameUserId != null && !gameUserId.isEmpty()) {
                userInfo.put("gameUserId", gameUserId);
            }
            if (gameUserName != null && !gameUserName.isEmpty()) {
                userInfo.put("userName", gameUserName);
            }
            if (level != null && !level.isEmpty()) {
                userInfo.put("userLevel", level);
            }
            if (vipLevel != null && !vipLevel.isEmpty()) {
                userInfo.put("userVipLevel", vipLevel);
            }
            // A false flag adds no key at all, so the only value ever sent is the string "true".
            // ContextUtils.onUserInfoUpdate reads a missing key as false.
            if (isPaidUser) {
                userInfo.put("isPaidUser", "true");
            }
            ObterexSdk.logUserInfoUpdate(userInfo);
        }

        public static void logPayment(String nativeOrderId, String currencyCode, String gameOrderId, String originalPayload) {
	    return;
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so either one throws
	 * IllegalArgumentException before anything reaches ObterexSdk.
	 */
	public static void setConfigEndPointBackUp(String endPoint){

		if(TextUtils.isEmpty(endPoint)){
			throw new IllegalArgumentException("error:config endpoint must not be empty,if you use this api");
		}
		
		ObterexSdk.setConfigEndpointBackup(endPoint);
		
	}
	
	public static void setPushSmallIcon(){
		return;
	}

        /**
         * Each lifecycle method hands the activity straight to the ObterexSdk method of the same
         * name and does nothing else.
         */
        public static void onStart(Activity activity){
            ObterexSdk.onStart(activity);
        }

	public static void onResume(Activity activity){
	    ObterexSdk.onResume(activity);
	}

	public static void onPause(Activity activity) {
	    ObterexSdk.onPause(activity);
	}

        public static void onStop(Activity activity){
            ObterexSdk.onStop(activity);
        }

	public static void onDestroy(Activity activity) {
	    ObterexSdk.onDestroy(activity);
	}

        /**
         * requestCode, resultCode and data are passed through unchanged.
         */
        public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            ObterexSdk.onActivityResult(activity, requestCode, resultCode, data);
        }

}
