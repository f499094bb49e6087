package com.obterex.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.unity3d.ObterexFacebookWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

public class SocialTest extends SdkTestBase {

    private final List<Object> results = new ArrayList<>();
    private final ObterexCallback callback = new ObterexCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            results.add(result.toString());
        }

        @Override
        public void onError(ObterexError error) {
            results.add(error);
        }
    };

    @Before
    public void installWithFacebook() {
        // Android grants a manifest's normal permissions at install; Robolectric leaves that to the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals("success", install());
        ObterexFacebookWrapper.setGameObject("Game");
        // The Facebook SDK's statics outlive a test: its session and logging start over here.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setIsDebugEnabled(false);
    }

    private static Bundle facebook() {
        Bundle params = new Bundle();
        params.putString("social_type", "facebook");
        return params;
    }

    /** Stands in for Facebook's login screen: the SDK gets the token the Facebook app would give. */
    static void logIntoFacebook(String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("EAAtoken", "483012975566241", "10210", Arrays.asList(permissions),
                null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null));
    }

    /** The activity the Facebook SDK started for a result, checked to be Facebook's own. */
    private IntentForResult started(RequestCodeOffset offset) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        assertEquals(offset.toRequestCode(), started.requestCode);
        return started;
    }

    private void answer(IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static String code(String errorJson) throws Exception {
        return new JSONObject(errorJson).getString("errorCode");
    }

    private void socialLogin() {
        ObterexSdk.callApi("Social.login", facebook(), callback);
    }

    private Object result() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private boolean socialLoggedIn() {
        return (Boolean) ObterexSdk.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, facebook());
    }

    @Test
    public void socialModuleEnablesFacebookAndPublishesItsType() {
        assertTrue(ObterexSdk.isModuleHelperEnabled("social", "facebook"));
        assertEquals(Arrays.asList("facebook"), ObterexSdk.getSocialTypeList());
        assertEquals("483012975566241", FacebookSdk.getApplicationId());
    }

    @Test
    public void loginWithCurrentTokenAnswersUidAndToken() {
        logIntoFacebook("public_profile", "email");
        // name and email would come from the Graph API, which can't be reached here
        socialLogin();
        assertEquals("{\"uid\":\"10210\",\"access_token\":\"EAAtoken\"}", result());
    }

    @Test
    public void loginWithoutTokenStartsFacebookLoginWhoseCancelOrFailureIsAnError() {
        socialLogin();
        answer(started(RequestCodeOffset.Login), Activity.RESULT_CANCELED, null);
        assertEquals(ObterexError.FacebookUserCanceledAction, result());

        socialLogin();
        answer(started(RequestCodeOffset.Login), Activity.RESULT_OK, new Intent());
        assertEquals(ObterexError.FacebookLoginFailed, result());
    }

    @Test
    public void aRelaunchKeepsTheFacebookSessionAndLogoutEndsIt() throws Exception {
        logIntoFacebook("public_profile");
        relaunch();
        install();
        assertTrue(socialLoggedIn());
        ObterexSdk.callApi("Social.logout", new Class[]{Bundle.class}, facebook());
        assertFalse(socialLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void permissionsAreReadFromTheTokenAndAskedForByFacebookLogin() {
        logIntoFacebook("public_profile", "user_friends");
        assertTrue(ObterexFacebookWrapper.hasFriendsPermission());
        assertFalse(ObterexFacebookWrapper.hasPublishPermission());

        ObterexFacebookWrapper.askFriendsPermission();
        assertEquals("true", message("OnFacebookAskFriendsPermission"));
        ObterexFacebookWrapper.askPublishPermission();
        answer(started(RequestCodeOffset.Login), Activity.RESULT_CANCELED, null);
        assertEquals("false", message("OnFacebookAskPublishPermission"));
    }

    @Test
    public void userDataAndFriendsNeedALoginAndEndInErrorsWithoutFacebook() throws Exception {
        ObterexFacebookWrapper.getUserData();
        assertEquals("2100", code(message("OnFacebookGetUserDataError")));
        ObterexFacebookWrapper.getGameFriends();
        assertEquals("2100", code(message("OnFacebookGetGameFriendsError")));

        logIntoFacebook("public_profile");
        ObterexFacebookWrapper.getGameInvitableFriends();
        assertEquals("2108", code(message("OnFacebookGetGameInvitableFriendsError")));
        ObterexFacebookWrapper.getUserData();
        waitFor(() -> message("OnFacebookGetUserDataError").contains("2102"));

        logIntoFacebook("public_profile", "user_friends");
        ObterexFacebookWrapper.getGameFriends();
        waitFor(() -> message("OnFacebookGetGameFriendsError").contains("2107"));
        ObterexFacebookWrapper.getGameInvitableFriends();
        waitFor(() -> message("OnFacebookGetGameInvitableFriendsError").contains("2107"));
    }

    @Test
    public void gameRequestDialogAnswersThroughTheActivityResult() throws Exception {
        ObterexFacebookWrapper.sendGameRequest("Join me");
        Bundle sent = new Bundle();
        sent.putString("request", "42");
        sent.putString("to[0]", "7");
        sent.putString("to[1]", "8");
        IntentForResult dialog = started(RequestCodeOffset.GameRequest);
        answer(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, sent, null));
        assertEquals("{\"request_id\": \"42\",\"platform_ids\":[\"7\",\"8\"]}", message("OnFacebookSendGameRequestSuccess"));

        ObterexFacebookWrapper.sendGameRequestWithPlatformId("7", "Join me");
        dialog = started(RequestCodeOffset.GameRequest);
        answer(dialog, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog.intent, null,
                new FacebookException("net::ERR_NAME_NOT_RESOLVED")));
        assertEquals("2103", code(message("OnFacebookSendGameRequestError")));
    }

    @Test
    public void sharesGoThroughTheGraphApiAndEndInTheirErrorsWithoutFacebook() throws Exception {
        logIntoFacebook("public_profile", "publish_actions");
        ObterexFacebookWrapper.shareLink("Valiant Force", "Join", "https://example.com/vf", "https://example.com/vf.png");
        waitFor(() -> message("OnFacebookShareError") != null);
        assertEquals("2105", code(message("OnFacebookShareError")));
        UnityPlayer.messages.clear();
        File image = File.createTempFile("shot", ".png");
        ObterexFacebookWrapper.shareImage("Victory", "", "", image.getPath());
        waitFor(() -> message("OnFacebookShareError") != null);
        assertEquals("2105", code(message("OnFacebookShareError")));
        ObterexFacebookWrapper.shareOpenGraphStory("valiantforce", "defeat", "boss", "Dragon", "Defeated", "https://example.com/vf", "https://example.com/d.png");
        waitFor(() -> message("OnFacebookOpenGraphStoryShareError") != null);
        assertEquals("2105", code(message("OnFacebookOpenGraphStoryShareError")));
    }

    @Test
    public void appEventsAndPurchasesReachFacebooksLogger() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ObterexFacebookWrapper.logEvent("level_up");
        ObterexFacebookWrapper.logPurchase("4.99", "USD", "{\"level\":3}");
        ObterexFacebookWrapper.logPurchase("0.99", "EUR", "");
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            if (item.msg.startsWith("Created app event")) events.append(item.msg).append('\n');
        }
        String created = events.toString();
        assertTrue(created.contains("{\"_eventName\":\"level_up\""));
        assertTrue(created.matches("(?s).*fb_mobile_purchase.*\"_valueToSum\":4.99,.*\"fb_currency\":\"USD\",\"level\":\"3\"}.*"));
        assertTrue(created.matches("(?s).*fb_mobile_purchase.*\"_valueToSum\":0.99,.*\"fb_currency\":\"EUR\"}.*"));
    }
}
