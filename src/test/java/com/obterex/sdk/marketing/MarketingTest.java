/*
 * Exercises the marketing module end to end through the SDK test harness. Each test installs the
 * SDK against the test server's config, then drives logins, referrer intents and activity
 * lifecycle changes. It then checks the events recorded on Adjust.events and the messages sent to
 * the game. A relaunch followed by a second install stands for a later app start, after which the
 * first-launch event is tracked again only when resend is enabled.
 */
package com.obterex.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MarketingTest extends SdkTestBase {

    /**
     * Hands the referrer straight to the SDK's receiver entry point with the Play install-referrer
     * action, skipping the real broadcast path that
     * installReferrerBroadcastWithALabelReachesTheGame uses.
     */
    private void referrer(String referrer) {
        ObterexSdk.onInstallReferrerReceiver(activity,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    /**
     * Flattens every recorded event into its token followed by its callback parameters, space
     * separated; one event vf1st with fpid 10001 gives "vf1st{fpid=10001}", and no events give the
     * empty string after the trim.
     */
    private static String tracked() {
        StringBuilder s = new StringBuilder();
        for (AdjustEvent e : Adjust.events) s.append(e.eventToken).append(e.callbackParameters).append(' ');
        return s.toString().trim();
    }

    @Test
    public void firstLoginTracksTheFirstLaunchEventWithTheFpid() {
        assertEquals("success", install());
        assertTrue(ObterexSdk.isModuleEnabled("marketing"));
        ObterexSdkWrapper.logUserLogin("10001");
        assertEquals("vf1st{fpid=10001}", tracked());
    }

    @Test
    public void laterLaunchTracksNoFirstLaunchEvent() throws Exception {
        install();
        // The login after this second start must not repeat the first-launch event.
        relaunch();
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        assertEquals("", tracked());
    }

    @Test
    public void resendTracksItOnEveryLoginOfLaterLaunches() throws Exception {
        // With enable_resend_event, every login on a later launch tracks vf1st again, each with
        // its own fpid.
        server.config().getJSONObject("marketing").getJSONObject("adjust").put("enable_resend_event", true);
        install();
        relaunch();
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.logUserLogin("10002");
        assertEquals("vf1st{fpid=10001} vf1st{fpid=10002}", tracked());
    }

    @Test
    public void gameTracksEventsWithAndWithoutParameters() {
        install();
        HashMap<String, String> params = new HashMap<>();
        params.put("item", "sword");
        ObterexAdjustHelper.getInstance().adjustTrackEvent("buy1");
        ObterexAdjustHelper.getInstance().adjustTrackEvent("buy2", params);
        // A null parameter map is accepted and tracked like no parameters, giving buy3{}.
        ObterexAdjustHelper.getInstance().adjustTrackEvent("buy3", null);
        assertEquals("buy1{} buy2{item=sword} buy3{}", tracked());
    }

    @Test
    public void activityPauseAndResumeReachAdjust() {
        install();
        // Adjust.resumed follows the activity's lifecycle as passed through the SDK, starting true
        // right after install.
        assertTrue(Adjust.resumed);
        controller.pause();
        assertFalse(Adjust.resumed);
        controller.resume();
        assertTrue(Adjust.resumed);
    }

    @Test
    public void referrerLabelReachesTheGameAtOnceWhenLoggedIn() {
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        referrer("tracker=abc123&utm_source=news&label=spring_sale");
        JSONObject sent = json(message("OnObterexSdkReceiveMarketingMessage"));
        // The game message carries the adjust channel, the label parsed from the referrer query
        // and the logged-in fpid; the other referrer keys are not checked.
        assertEquals("adjust spring_sale 10001", sent.optString("channel") + " " + sent.optString("label") + " " + sent.optString("fpid"));
    }

    @Test
    public void installReferrerBroadcastWithALabelReachesTheGame() {
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        // On the second pass the null check proves that the first, unlabelled referrer sent
        // nothing, so only a labelled referrer produces the message.
        for (String referrer : new String[]{"tracker=t1&utm_source=s1", "tracker=t1&utm_source=s1&label=spring_invite"}) {
            assertNull(message("OnObterexSdkReceiveMarketingMessage"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                    .setPackage(activity.getPackageName()).putExtra("referrer", referrer));
            // Idling the main looper delivers the broadcast to the registered receiver before the
            // next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("spring_invite", json(message("OnObterexSdkReceiveMarketingMessage")).optString("label"));
    }

    @Test
    public void referrerBeforeInstallAndLoginReachesTheGameAtTheNextLogin() {
        // The referrer arrives before install and is held until a user logs in, then sent with
        // that login's fpid.
        referrer("tracker=abc123&label=spring_sale");
        install();
        assertNull(message("OnObterexSdkReceiveMarketingMessage"));
        ObterexSdkWrapper.logUserLogin("10002");
        assertEquals("10002", json(message("OnObterexSdkReceiveMarketingMessage")).optString("fpid"));
    }

    @Test
    public void biEventsCarryTheLiveAdidElseTheStoredOne() throws Exception {
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.startGameServer();
        referrer("tracker=abc123");
        String adid = Adjust.getAdid();
        assertNotNull(adid);
        ObterexSdkWrapper.endGameServer();
        relaunch();
        install();
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.startGameServer();
        // The first start of launch one ran before the referrer gave Adjust an adid, so it lacks
        // the field. Its session_end uses the live adid. After relaunch Adjust has none, so the
        // next start falls back to the value stored on the first launch.
        List<JSONObject> starts = awaitLogged("vf_bi.core", "session_start", 2);
        List<JSONObject> ends = awaitLogged("vf_bi.core", "session_end", 1);
        assertFalse(starts.get(0).getJSONObject("properties").has("adid"));
        assertEquals(adid, ends.get(0).getJSONObject("properties").getString("adid"));
        assertNull(Adjust.getAdid());
        assertEquals(adid, starts.get(1).getJSONObject("properties").getString("adid"));
    }

    @Test
    public void adjustConfigWithoutItsTokensFailsTheInstall() throws Exception {
        // Without first_launch_event_token the adjust config is incomplete, and the whole install
        // fails with SdkNotInstall rather than only marketing being left off.
        server.config().getJSONObject("marketing").getJSONObject("adjust").remove("first_launch_event_token");
        assertEquals(ObterexError.SdkNotInstall.getIntValue(), json(install()).getInt("errorCode"));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    /**
     * Parses a message or install result, turning a parse failure into an assertion error that
     * shows the raw text.
     */
    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            throw new AssertionError(s, e);
        }
    }
}
