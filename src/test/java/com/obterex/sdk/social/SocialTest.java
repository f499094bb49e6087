/*
 * Robolectric tests that drive the Facebook side of the Unity wrapper through install(), a faked
 * Facebook login and the results of the activities the Facebook SDK starts, then read the answers
 * the wrapper sends back to Unity. Each test calls start() first. Login state comes from
 * logIntoFacebook, which sets the SDK's current token and profile directly, and endFacebookSession
 * clears it after each test. With no Facebook reachable, Graph requests end in the error codes the
 * tests read through code(), and app events are checked in the SDK's debug log through
 * createdAppEvents.
 */
package com.obterex.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginManager;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.unity3d.ObterexFacebookWrapper;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import stubbilling.BillingService;

public class SocialTest extends SdkTestBase {

    /** install() with the stubs/ config, which has the social module with the facebook adapter. */
    private void start() {
        // Android grants a manifest's normal permissions at install; Robolectric leaves that to the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals("success", install());
        // Gives the Facebook wrapper's callbacks a receiver named Game before any test calls the
        // wrapper.
        ObterexFacebookWrapper.setGameObject("Game");
    }

    /** The Facebook SDK's statics outlive a test: its session and logging end with it. */
    @After
    public void endFacebookSession() {
        // Clears the token and profile that logIntoFacebook set, so the next test starts logged
        // out; the first checks in userDataAndFriendsNeedALogin rely on that.
        LoginManager.getInstance().logOut();
        // Debug logging is turned on by the app-event tests and would otherwise stay on for later
        // tests.
        FacebookSdk.setIsDebugEnabled(false);
    }

    /** Stands in for Facebook's login screen: the SDK gets the token and profile the Facebook app would give. */
    public static void logIntoFacebook(String... permissions) {
        // The application id matches the one the social config gives FacebookSdk, as
        // socialModuleEnablesFacebookAndPublishesItsType asserts.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAtoken", "483012975566241", "10210", Arrays.asList(permissions),
                null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null, null, null));
        Profile.setCurrentProfile(new Profile("10210", "Ann", null, "Lee", "Ann Lee", null));
    }

    /** The activity the Facebook SDK started for a result, checked to be Facebook's own. */
    private IntentForResult started(RequestCodeOffset offset) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // The request code ties the result to the SDK's callback for that kind of request, so a
        // wrong offset means the answer would never reach the wrapper.
        assertEquals(offset.toRequestCode(), started.requestCode);
        return started;
    }

    private void answer(IntentForResult started, int resultCode, Intent data) {
        // The result goes back through the shadow, matched to the started intent, as the system
        // would deliver it to the activity.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static String code(String errorJson) throws Exception {
        // Throws a JSONException, failing the test, when the message is not JSON or has no
        // errorCode.
        return new JSONObject(errorJson).getString("errorCode");
    }

    @Test
    public void socialModuleEnablesFacebookAndPublishesItsType() {
        start();
        assertTrue(ObterexSdk.isModuleHelperEnabled("social", "facebook"));
        assertEquals(Arrays.asList("facebook"), ObterexSdk.getSocialTypeList());
        assertEquals("483012975566241", FacebookSdk.getApplicationId());
    }

    @Test
    public void permissionsAreReadFromTheTokenAndAskedForByFacebookLogin() {
        start();
        logIntoFacebook("public_profile", "user_friends");
        assertTrue(ObterexFacebookWrapper.hasFriendsPermission());
        assertFalse(ObterexFacebookWrapper.hasPublishPermission());

        ObterexFacebookWrapper.askFriendsPermission();
        // The token already holds user_friends, so the answer comes back at once and no login
        // screen is started.
        assertEquals("true", message("OnFacebookAskFriendsPermission"));
        ObterexFacebookWrapper.askPublishPermission();
        // publish_actions is missing, so the SDK starts its login activity; cancelling it makes
        // the wrapper answer false.
        answer(started(RequestCodeOffset.Login), Activity.RESULT_CANCELED, null);
        assertEquals("false", message("OnFacebookAskPublishPermission"));
    }

    @Test
    public void userDataAndFriendsNeedALoginAndEndInErrorsWithoutFacebook() throws Exception {
        start();
        ObterexFacebookWrapper.getUserData();
        assertEquals("2100", code(message("OnFacebookGetUserDataError")));
        ObterexFacebookWrapper.getGameFriends();
        assertEquals("2100", code(message("OnFacebookGetGameFriendsError")));

        logIntoFacebook("public_profile");
        ObterexFacebookWrapper.getGameInvitableFriends();
        // The token lacks user_friends, so this fails before any request and can be read without
        // waiting.
        assertEquals("2108", code(message("OnFacebookGetGameInvitableFriendsError")));
        ObterexFacebookWrapper.getUserData();
        // From here the Graph requests run in the background, so the test polls until the error
        // arrives.
        waitFor(() -> message("OnFacebookGetUserDataError").contains("2102"));

        logIntoFacebook("public_profile", "user_friends");
        ObterexFacebookWrapper.getGameFriends();
        waitFor(() -> message("OnFacebookGetGameFriendsError").contains("2107"));
        ObterexFacebookWrapper.getGameInvitableFriends();
        waitFor(() -> message("OnFacebookGetGameInvitableFriendsError").contains("2107"));
    }

    @Test
    public void gameRequestDialogAnswersThroughTheActivityResult() throws Exception {
        start();
        ObterexFacebookWrapper.sendGameRequest("Join me");
        Bundle sent = new Bundle();
        sent.putString("request", "42");
        sent.putString("to[0]", "7");
        sent.putString("to[1]", "8");
        IntentForResult dialog = started(RequestCodeOffset.GameRequest);
        answer(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, sent, null));
        // The result bundle's "request" becomes request_id and its "to[0]", "to[1]" entries become
        // platform_ids in index order, so 42, 7 and 8 give this JSON.
        assertEquals("{\"request_id\": \"42\",\"platform_ids\":[\"7\",\"8\"]}", message("OnFacebookSendGameRequestSuccess"));

        ObterexFacebookWrapper.sendGameRequestWithPlatformId("7", "Join me");
        dialog = started(RequestCodeOffset.GameRequest);
        // A protocol result carrying an exception makes the dialog fail, which the wrapper reports
        // as 2103.
        answer(dialog, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog.intent, null,
                new FacebookException("net::ERR_NAME_NOT_RESOLVED")));
        assertEquals("2103", code(message("OnFacebookSendGameRequestError")));
    }

    @Test
    public void sharesGoThroughTheGraphApiAndEndInTheirErrorsWithoutFacebook() throws Exception {
        start();
        logIntoFacebook("public_profile", "publish_actions");
        ObterexFacebookWrapper.shareLink("Valiant Force", "Join", "https://example.com/vf", "https://example.com/vf.png");
        waitFor(() -> message("OnFacebookShareError") != null);
        assertEquals("2105", code(message("OnFacebookShareError")));
        // Without clearing, the link share's error would still be found and the next waitFor would
        // pass at once.
        UnityPlayer.messages.clear();
        // An empty temporary file gives shareImage a path that exists on this host.
        File image = File.createTempFile("shot", ".png");
        ObterexFacebookWrapper.shareImage("Victory", "", "", image.getPath());
        waitFor(() -> message("OnFacebookShareError") != null);
        assertEquals("2105", code(message("OnFacebookShareError")));
        ObterexFacebookWrapper.shareOpenGraphStory("valiantforce", "defeat", "boss", "Dragon", "Defeated", "https://example.com/vf", "https://example.com/d.png");
        waitFor(() -> message("OnFacebookOpenGraphStoryShareError") != null);
        assertEquals("2105", code(message("OnFacebookOpenGraphStoryShareError")));
    }

    /** The app events the Facebook SDK made, as its debug log shows them. */
    private static String createdAppEvents() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // Only the lines for created events are kept, one per line, so the tests can match
            // across them with (?s).
            if (item.msg.startsWith("Created app event")) events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    @Test
    public void appEventsAndPurchasesReachFacebooksLogger() {
        start();
        // Debug mode and the APP_EVENTS behaviour together make the SDK log each event it creates
        // under the tag createdAppEvents reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ObterexFacebookWrapper.logEvent("level_up");
        ObterexFacebookWrapper.logPurchase("4.99", "USD", "{\"level\":3}");
        ObterexFacebookWrapper.logPurchase("0.99", "EUR", "");
        String created = createdAppEvents();
        assertTrue(created.contains("{\"_eventName\":\"level_up\""));
        // The purchase's parameter JSON {"level":3} shows up as the string "3" after fb_currency.
        assertTrue(created.matches("(?s).*fb_mobile_purchase.*\"_valueToSum\":4.99,.*\"fb_currency\":\"USD\",\"level\":\"3\"}.*"));
        // An empty parameter string adds nothing after fb_currency.
        assertTrue(created.matches("(?s).*fb_mobile_purchase.*\"_valueToSum\":0.99,.*\"fb_currency\":\"EUR\"}.*"));
    }

    @Test
    public void paidGooglePurchaseIsLoggedToFacebookByTheBillingHelper() throws Exception {
        // The config is changed before start(), which runs install(), so the billing helper is set
        // to log purchases to Facebook.
        server.config().getJSONObject("payment").getJSONObject("googleiab").put("send_facebook_purchase", true);
        BillingService store = new BillingService(activity);
        store.setPaying(true);
        // Binding to BillingService.BIND now connects to this in-process store, which is set to
        // pay.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingService.BIND, new ComponentName("com.android.vending", "Billing"), store);
        server.payment().setPaying(true);
        start();
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.startGameServer();
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ObterexGoogleiabWrapper.setGameObject("Shop");
        ObterexGoogleiabWrapper.startHelper();
        waitFor(() -> message("OnPaymentInitializeSuccess") != null);
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        // The billing screen is answered by hand: the intent it was started with comes back as the
        // result data.
        activity.onActivityResult(10001, Activity.RESULT_OK, shadowOf(activity).getNextStartedActivity());
        waitFor(() -> message("OnPaymentPurchaseSuccess") != null);
        // The paid product should reach Facebook as a 0.99 USD purchase.
        assertTrue(createdAppEvents().matches("(?s).*fb_mobile_purchase.*\"_valueToSum\":0.99,.*\"fb_currency\":\"USD\"}.*"));
    }
}
