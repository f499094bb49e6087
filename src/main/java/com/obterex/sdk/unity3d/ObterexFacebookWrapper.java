/*
 * Static entry points let Unity drive the Facebook helper singleton and get each result back as a
 * UnitySendMessage to the game object stored by setGameObject. The has*Permission methods answer
 * synchronously; every other call passes an anonymous listener whose success and error branches
 * each send one Unity method name with a string payload: "true"/"false", JSON built from the
 * result, or the error's JSON. The callbacks read the static gameObject only when they fire, so
 * the name set last is the one that receives them. The two friend-list calls reshape the returned
 * array on a worker thread and post the Unity message back to the current activity's main looper.
 */
package com.obterex.sdk.unity3d;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members, so all Unity callers share one target object name.
 */
public class ObterexFacebookWrapper {
    /**
     * Name of the Unity GameObject that receives every callback; UnitySendMessage calls the named
     * method on this object.
     */
    private static String gameObject;

    /**
     * Should run before any request whose callback must reach Unity; changing it later redirects
     * callbacks still pending.
     */
    public static void setGameObject(String gameObject) {
        ObterexFacebookWrapper.gameObject = gameObject;
    }

    public static boolean hasFriendsPermission() {
        return ObterexFacebookHelper.getInstance().hasFriendsPermission();
    }

    /**
     * Sends "true" or "false" to OnFacebookAskFriendsPermission; the error detail is dropped, so
     * Unity sees only the boolean.
     */
    public static void askFriendsPermission() {
        ObterexFacebookHelper.getInstance().askFriendsPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "false");
            }
        });
    }

    public static boolean hasPublishPermission() {
        return ObterexFacebookHelper.getInstance().hasPublishPermission();
    }

    /**
     * Same boolean pattern as the friends request, reported to OnFacebookAskPublishPermission.
     */
    public static void askPublishPermission() {
        ObterexFacebookHelper.getInstance().askPublishPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "false");
            }
        });
    }

    /**
     * Success sends the user's JSON text to OnFacebookGetUserDataSuccess; failure sends the error
     * JSON to OnFacebookGetUserDataError.
     */
    public static void getUserData() {
        ObterexFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataSuccess", user.toJson().toString());
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataError", error.toJsonString());
            }
        });
    }

    /**
     * Success reshapes the raw friend array into a flat list; an empty array counts as an error,
     * not as an empty success.
     */
    public static void getGameFriends() {
        ObterexFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                // The Handler is bound to the activity's main looper so the replies below run on
                // the main thread rather than on the worker thread.
                final Handler handler = new Handler(ContextUtils.getCurrentActivity().getMainLooper());
                // Reshaping runs on a new thread each time, so it stays off the listener's calling
                // thread; every outcome still reports through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With zero friends the else branch sends FacebookGetFriendsDataFailed
                        // instead of "[]".
                        if (friends.length() > 0) {
                            try {
                                JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    // The picture URL sits two levels deep: getString turns each
                                    // nested object into its JSON text, which is parsed again. For
                                    // example,
                                    // {"id":"1","name":"A","picture":{"data":{"url":"u"}}} becomes
                                    // {"id":"1","name":"A","pic":"u"}.
                                    JSONObject oneFriend = friends.optJSONObject(i);
                                    String pictureData = oneFriend.getString("picture");
                                    String dataString = new JSONObject(pictureData).getString("data");
                                    String pictureUrl = new JSONObject(dataString).getString("url");
                                    HashMap<String, String> oneFriendMap = new HashMap<>();
                                    oneFriendMap.put("id", oneFriend.getString("id"));
                                    oneFriendMap.put("name", oneFriend.getString("name"));
                                    oneFriendMap.put("pic", pictureUrl);
                                    // "gender" is copied only when present, so Unity must treat
                                    // that key as optional.
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender", oneFriend.getString("gender"));
                                    }
                                    // The HashMap becomes a JSONObject, so key order in the output
                                    // is not fixed.
                                    friendsJsonArray.put(new JSONObject(oneFriendMap));
                                }
                                // The whole list is sent at once, only after every friend has
                                // parsed.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                // One bad entry (missing id, name or picture URL) fails the whole
                                // list with FacebookGetFriendsDataFailed; no partial list is sent.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(ObterexError error) {
                // Helper errors go straight to Unity without the worker thread or handler.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", error.toJsonString());
            }
        });
    }

    /**
     * Same reshaping as getGameFriends, applied to invitable friends and reported under the
     * OnFacebookGetGameInvitableFriends* names.
     */
    public static void getGameInvitableFriends() {
        ObterexFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                final Handler handler = new Handler(ContextUtils.getCurrentActivity().getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (friends.length() > 0) {
                            try {
                                JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject oneFriend = friends.optJSONObject(i);
                                    String pictureData = oneFriend.getString("picture");
                                    String dataString = new JSONObject(pictureData).getString("data");
                                    String pictureUrl = new JSONObject(dataString).getString("url");
                                    HashMap<String, String> oneFriendMap = new HashMap<>();
                                    oneFriendMap.put("id", oneFriend.getString("id"));
                                    oneFriendMap.put("name", oneFriend.getString("name"));
                                    oneFriendMap.put("pic", pictureUrl);
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender", oneFriend.getString("gender"));
                                    }
                                    friendsJsonArray.put(new JSONObject(oneFriendMap));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                // Unlike getGameFriends, this branch also prints the parse
                                // exception's stack trace before reporting.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }

                    }
                }).start();

            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", error.toJsonString());
            }
        });
    }

    /**
     * Lets the helper pick the recipients; the result is reported under the same Unity names as
     * sendGameRequestWithPlatformId.
     */
    public static void sendGameRequest(String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(message, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipientAppScopeIds) {
                JSONArray jsonArray = new JSONArray(recipientAppScopeIds);
                // Payload is built by concatenation, e.g. id "42" and recipients ["a","b"] give
                // {"request_id": "42","platform_ids":["a","b"]}.
                String message = "{\"request_id\": \"" + requestId + "\",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }
        });
    }

    /**
     * Targets the given platform id; Unity cannot tell which of the two send methods produced a
     * reply.
     */
    public static void sendGameRequestWithPlatformId(String platformId, String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(platformId, message, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipientAppScopeIds) {
                JSONArray jsonArray = new JSONArray(recipientAppScopeIds);
                String message = "{\"request_id\": \"" + requestId + "\",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }
        });
    }

    /**
     * Link and image shares both report to OnFacebookShareSuccess/Error with {"post_id": "..."} on
     * success.
     */
    public static void shareLink(String contentTitle, String contentDescription, String contentUrl, String imageUrl) {
        ObterexFacebookHelper.getInstance().shareLink(contentTitle, contentDescription, contentUrl, imageUrl, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    /**
     * Only contentTitle and imagePath reach the helper; the other two arguments are not used.
     */
    public static void shareImage(String contentTitle, String contentDescription, String contentUrl, String imagePath) {
        ObterexFacebookHelper.getInstance().shareImage(contentTitle, imagePath, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);

            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {
        @Override
        public void onSuccess(String postId) {
            String message = "{\"post_id\": \"" + postId + "\"}";
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);

        }

        @Override
        public void onError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
        }
    };

    /**
     * Open Graph stories report to their own OnFacebookOpenGraphStoryShare* methods, separate from
     * link and image shares.
     */
    public static void shareOpenGraphStory(String appNameSpace, String action, String storyType, String title, String description, String url, String imageUrl) {
        ObterexFacebookHelper.getInstance().shareOpenGraphStory(appNameSpace, action, storyType, title, description, url, imageUrl, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareError", error.toJsonString());
            }
        });
    }

    public static void logEvent(String eventName){
        // The empty-string concatenation makes a null name log as "null" instead of throwing
        // inside Log.i.
        Log.i("ObterexFacebookWrapper",""+eventName);
        ObterexFacebookHelper.getInstance().logEvent(eventName);

    }

    /**
     * A null or empty paramJson logs the purchase with null parameters; otherwise the JSON's
     * top-level keys become a string map.
     */
    public static void logPurchase(String amount,String currency,String paramJson){
        if (TextUtils.isEmpty(paramJson)){
            ObterexFacebookHelper.getInstance().logPurchase(amount,currency,null);
        }else {
            HashMap<String, String> param = new HashMap<String,String>();
            try {
                JSONObject jsonObject = new JSONObject(paramJson);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    // getString coerces values, so numbers and nested objects arrive as their
                    // text, e.g. {"qty":2} maps "qty" to "2".
                    param.put(key,jsonObject.getString(key));
                }
                ObterexFacebookHelper.getInstance().logPurchase(amount,currency,param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
