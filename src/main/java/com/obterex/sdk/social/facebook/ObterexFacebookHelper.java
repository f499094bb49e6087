/*
 * Wraps the Facebook SDK behind one shared CallbackManager. initialize creates it. login,
 * askPermission and sendGameRequest register their callbacks on it, and the game's activity must
 * pass its results in through onActivityResult for those callbacks to fire. Graph requests (user
 * data, friends) first check the current access token and answer their listener with an
 * ObterexError instead of sending a request the user cannot make. Shares go straight through
 * ShareApi, and app events only need the current activity. All answers arrive asynchronously
 * through listener or ObterexCallback methods.
 */
package com.obterex.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Social helper of the "facebook" adapter, on the Facebook SDK: login and permissions (the Facebook
 * login activity answers through onActivityResult), user data and friends from the Graph API, game
 * requests (the game request dialog), shares through the Graph API (they need publish_actions) and
 * app events.
 */
public class ObterexFacebookHelper extends BaseSocialHelper {
    private static final String LOG_TAG = ObterexFacebookHelper.class.getSimpleName();
    /**
     * These names are matched against the permissions granted to the current token. They are also
     * the permissions that askFriendsPermission and askPublishPermission request.
     */
    private static final String FRIENDS_PERMISSION = "user_friends";
    private static final String PUBLISH_PERMISSION = "publish_actions";

    private static final ObterexFacebookHelper instance = new ObterexFacebookHelper();

    /**
     * Null until initialize runs. Login, permission requests, game requests and onActivityResult
     * all use it, so they need initialize first.
     */
    private CallbackManager callbackManager;

    public static ObterexFacebookHelper getInstance() {
        return instance;
    }

    /**
     * Public: the Google IAB helper makes one by reflection to log a purchase, so app events must
     * not need an initialized instance.
     */
    public ObterexFacebookHelper() {
    }

    /**
     * Takes effect once. app_id is the Facebook app id the SDK is initialized with.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        // A later call, even with a different app_id, changes nothing.
        if (!isHelperInitialized()) {
            FacebookSdk.setApplicationId(config.getString("app_id"));
            // Needs a current activity, whose application context the SDK keeps.
            FacebookSdk.sdkInitialize(ContextUtils.getCurrentActivity().getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            helperConfig = config;
            helperInitialized = true;
        }
    }

    /**
     * With a current access token the user is logged in already; otherwise Facebook's login
     * activity is started and its result comes back through onActivityResult.
     */
    @Override
    public void login(final ObterexCallback callback) {
        // An active token answers at once with no login screen.
        if (isUserLoggedIn()) {
            onLoggedIn(AccessToken.getCurrentAccessToken(), callback);
            return;
        }
        // Asks only for read permissions, so the publish flag is false.
        logIn(Arrays.asList("public_profile", "email"), false, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoggedIn(loginResult.getAccessToken(), callback);
            }

            @Override
            public void onCancel() {
                // Backing out of Facebook's login screen is reported as a cancel, not as a
                // failure.
                callback.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "login: " + e);
                callback.onError(ObterexError.FacebookLoginFailed);
            }
        });
    }

    /**
     * Name and email come from the user's data when it can be read, else the name of the profile
     * the Facebook SDK holds, if any; uid and token always come.
     */
    private void onLoggedIn(final AccessToken token, final ObterexCallback callback) {
        // A failed Graph request never fails the login: the error branch still answers onSuccess
        // with the uid and token.
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                callback.onSuccess(user.toJson());
            }

            @Override
            public void onError(ObterexError error) {
                // The name comes from the SDK's cached profile, which may be null. Email is always
                // null in this branch.
                Profile profile = Profile.getCurrentProfile();
                callback.onSuccess(new SocialUser(token.getUserId(), token.getToken(),
                        profile == null ? null : profile.getName(), null).toJson());
            }
        });
    }

    private void logIn(Collection<String> permissions, boolean publish, FacebookCallback<LoginResult> callback) {
        // Registered before the login activity starts, so the result that onActivityResult feeds
        // to callbackManager reaches this call's callback.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        // publish_actions is a publish permission, so askPublishPermission passes true. Every
        // other caller passes false and asks through the read-permission login.
        if (publish) {
            LoginManager.getInstance().logInWithPublishPermissions(ContextUtils.getCurrentActivity(), permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(ContextUtils.getCurrentActivity(), permissions);
        }
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isUserLoggedIn() {
        return AccessToken.isCurrentAccessTokenActive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The activity must forward its results here, or the login, permission and game request
        // callbacks never fire.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    public boolean hasFriendsPermission() {
        return hasPermission(FRIENDS_PERMISSION);
    }

    public boolean hasPublishPermission() {
        return hasPermission(PUBLISH_PERMISSION);
    }

    private boolean hasPermission(String permission) {
        // Checks the login first, so a missing or inactive token answers false instead of reading
        // the permissions of a null token.
        return isUserLoggedIn() && AccessToken.getCurrentAccessToken().getPermissions().contains(permission);
    }

    public void askFriendsPermission(OnFacebookAskPermissionListener listener) {
        askPermission(FRIENDS_PERMISSION, false, listener);
    }

    public void askPublishPermission(OnFacebookAskPermissionListener listener) {
        askPermission(PUBLISH_PERMISSION, true, listener);
    }

    /**
     * A permission the token holds is granted at once; otherwise Facebook's login activity asks
     * for it, and a declined permission counts as canceled.
     */
    private void askPermission(final String permission, boolean publish, final OnFacebookAskPermissionListener listener) {
        // For example, with user_friends already granted, askFriendsPermission answers onSuccess
        // with no Facebook screen.
        if (hasPermission(permission)) {
            listener.onSuccess();
            return;
        }
        logIn(Collections.singletonList(permission), publish, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The login can succeed while the user unticks the permission. That shows up only
                // in the new token's permissions, and it is reported as a cancel.
                if (loginResult.getAccessToken().getPermissions().contains(permission)) {
                    listener.onSuccess();
                } else {
                    listener.onError(ObterexError.FacebookUserCanceledAction);
                }
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "askPermission: " + e);
                // A Facebook error while asking counts as a failed login, not as a cancel.
                listener.onError(ObterexError.FacebookLoginFailed);
            }
        });
    }

    public void getUserData(final OnFacebookGetUserDataListener listener) {
        // Without an active token no request is sent.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        // Captured once, so the uid and token in the answer are the ones the request was made
        // with.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                // Either a Graph error or an empty body fails the whole request. No partial user
                // is built.
                if (response.getError() != null || user == null) {
                    Log.e(LOG_TAG, "getUserData: " + response.getError());
                    listener.onError(ObterexError.FacebookGetUserDataFailed);
                } else {
                    // A missing name or email becomes null, and toJson then leaves that key out.
                    listener.onSuccess(new SocialUser(token.getUserId(), token.getToken(),
                            user.optString("name", null), user.optString("email", null)));
                }
            }
        });
        Bundle parameters = new Bundle();
        // The Graph API returns only the fields asked for. Email comes back only when the user
        // granted it.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends("me/friends", listener);
    }

    public void getGameInvitableFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends("me/invitable_friends", listener);
    }

    /**
     * Answers the Graph API's "data" list, each friend with id, name, picture and gender.
     */
    private void getFriends(String graphPath, final OnFacebookGetGameFriendsListener listener) {
        // The login is checked before the permission, so a logged-out user gets
        // FacebookNotLoggedIn rather than FacebookNeedUserFriendsPermission.
        if (!isUserLoggedIn()) {
            listener.onError(ObterexError.FacebookNotLoggedIn);
            return;
        }
        if (!hasFriendsPermission()) {
            listener.onError(ObterexError.FacebookNeedUserFriendsPermission);
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture,gender");
        // Both graph paths take the same fields and the same reply handling.
        new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, parameters, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A reply with no JSON body, or no "data" array in it, is treated the same as a
                // Graph error.
                JSONArray friends = response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data");
                if (response.getError() != null || friends == null) {
                    Log.e(LOG_TAG, "getFriends: " + response.getError());
                    listener.onError(ObterexError.FacebookGetFriendsDataFailed);
                } else {
                    listener.onSuccess(friends);
                }
            }
        }).executeAsync();
    }

    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        // A null platformId lets the user pick the recipients in the dialog.
        sendGameRequest(null, message, listener);
    }

    /**
     * Shows Facebook's game request dialog, to the one user platformId names or (null) to friends
     * the user picks; its result comes back through onActivityResult.
     */
    public void sendGameRequest(String platformId, String message, final OnFacebookSendGameRequestListener listener) {
        GameRequestDialog dialog = new GameRequestDialog(ContextUtils.getCurrentActivity());
        // Registered on the shared callbackManager, so the dialog's result arrives only through
        // onActivityResult.
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Answers the request id and the list of recipient ids the dialog returns.
                listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "sendGameRequest: " + e);
                listener.onError(ObterexError.FacebookSendRequestError);
            }
        });
        // setTo(null) leaves the recipients to the dialog.
        dialog.show(new GameRequestContent.Builder().setMessage(message).setTo(platformId).build());
    }

    public void shareLink(String contentTitle, String contentDescription, String contentUrl, String imageUrl, OnFacebookShareListener listener) {
        // All four values go to Facebook as given. The URLs are only parsed, not checked.
        share(new ShareLinkContent.Builder().setContentTitle(contentTitle).setContentDescription(contentDescription)
                .setContentUrl(Uri.parse(contentUrl)).setImageUrl(Uri.parse(imageUrl)).build(), listener);
    }

    /**
     * imagePath is a file on the device.
     */
    public void shareImage(String contentTitle, String imagePath, OnFacebookShareListener listener) {
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(imagePath))).setCaption(contentTitle).build();
        share(new SharePhotoContent.Builder().addPhoto(photo).build(), listener);
    }

    /**
     * Publishes the action "<appNameSpace>:<action>" on a new object of type
     * "<appNameSpace>:<storyType>", held under the property storyType.
     */
    public void shareOpenGraphStory(String appNameSpace, String action, String storyType, String title, String description, String url, String imageUrl, OnFacebookShareListener listener) {
        // For example, with appNameSpace "mygame", action "beat" and storyType "level", the object
        // type is "mygame:level" and the action type is "mygame:beat".
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", appNameSpace + ":" + storyType)
                .putString("og:title", title)
                .putString("og:description", description)
                .putString("og:url", url)
                .putString("og:image", imageUrl)
                .build();
        ShareOpenGraphAction graphAction = new ShareOpenGraphAction.Builder()
                .setActionType(appNameSpace + ":" + action)
                .putObject(storyType, object)
                .build();
        // The preview property must be the same name the object was put under in the action, here
        // storyType.
        share(new ShareOpenGraphContent.Builder().setAction(graphAction).setPreviewPropertyName(storyType).build(), listener);
    }

    private void share(ShareContent content, final OnFacebookShareListener listener) {
        // Posts without showing any dialog, so a cancel is rare and most failures arrive through
        // onError.
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                listener.onSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                listener.onError(ObterexError.FacebookUserCanceledAction);
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "share: " + e);
                // Every share failure maps to the one FacebookException error. The details go only
                // to the log.
                listener.onError(ObterexError.FacebookException);
            }
        });
    }

    public void logEvent(String eventName) {
        // Builds a new logger from the current activity on each call. It never reads
        // callbackManager or helperInitialized.
        AppEventsLogger.newLogger(ContextUtils.getCurrentActivity()).logEvent(eventName);
    }

    /**
     * amount is a decimal number, currency an ISO 4217 code; params may be null.
     */
    public void logPurchase(String amount, String currency, HashMap<String, String> params) {
        Bundle parameters = new Bundle();
        // Each entry is copied into the Bundle as a string parameter.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                parameters.putString(param.getKey(), param.getValue());
            }
        }
        // For example, amount "4.99" with currency "USD". A non-decimal amount makes BigDecimal
        // throw NumberFormatException, and an unknown code makes Currency.getInstance throw
        // IllegalArgumentException, before anything is logged.
        AppEventsLogger.newLogger(ContextUtils.getCurrentActivity())
                .logPurchase(new BigDecimal(amount), Currency.getInstance(currency), parameters);
    }
}
