/*
 * Checks that the Helpshift module stays off after install and starts only once a user logs in,
 * and that the support screens then get the right identity, language, metadata and tags.
 * loginInFrench is the shared setup: it installs, sets French as the game language, confirms
 * Helpshift is still off, then logs in. The assertions compare static fields of the Helpshift Core
 * and Support classes with what the SDK should have set.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.helpshift.support.flows.ConversationFlow;
import com.obterex.sdk.unity3d.ObterexHelpshiftWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.wellaza.valiantforce.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class HelpshiftTest extends SdkTestBase {

    private void loginInFrench() {
        assertEquals("success", install());
        // The language is set before login, so Helpshift's first setup already sees French.
        ObterexSdkWrapper.setGameLanguage(ObterexSdk.ObterexLanguage.French.ordinal());
        assertFalse(ObterexSdk.isModuleEnabled("helpshift"));
        ObterexSdkWrapper.logUserLogin("fp42");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> metadata(Map<String, Object> config) {
        return (Map<String, Object>) config.get("hs-custom-metadata");
    }

    @Test
    public void initializesAfterLoginWithTheFpidAndTheGameLanguage() {
        loginInFrench();
        assertTrue(ObterexSdk.isModuleEnabled("helpshift"));
        assertEquals("valiantforce_platform_20240101", Core.appId);
        // Login gives Helpshift the user's id as its user identifier and the game language as
        // "fr".
        assertEquals("fp42", Support.userIdentifier);
        assertEquals("fr", Support.sdkLanguage);
    }

    @Test
    public void showConversationSendsThePrefixedUserMetadataAndTags() {
        loginInFrench();
        // Sets the server, game user, vip level and paid flag that the conversation metadata
        // should carry.
        ObterexSdkWrapper.logUserInfoUpdate("s1", "u7", "Hero", "12", "3", true);
        ObterexHelpshiftWrapper.showConversation();
        assertEquals("conversation", Support.screen);
        Map<String, Object> meta = metadata(Support.screenConfig.toMap());
        // Each value gets its own prefix: fp42 becomes vffp42, s1 becomes vfservers1 and u7
        // becomes vfuseru7.
        assertEquals("vffp42", meta.get("Obterex ID"));
        assertEquals("vfid" + GAME_ID, meta.get("Game ID"));
        assertEquals("vfservers1", meta.get("Game Server ID"));
        assertEquals("vfuseru7", meta.get("Game User ID"));
        // Tags are English first, then the paid flag, then vip level 3 written as vip3.
        assertEquals(Arrays.asList("English", "Paid User", "vip3"), Arrays.asList((String[]) meta.get("hs-tags")));
    }

    @Test
    public void showFAQsGivesOneContactUsFlowPerCategoryInTheGameLanguage() {
        loginInFrench();
        ObterexHelpshiftWrapper.showFAQs();
        assertEquals("faqs", Support.screen);
        assertEquals("fr", Support.sdkLanguage);
        // Contact-us is offered only after viewing FAQs, through one custom flow per entry of the
        // categories resource.
        assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, Support.screenConfig.toMap().get("enableContactUs"));
        String[] categories = activity.getResources().getStringArray(R.array.helpshift_categories);
        String[] tags = activity.getResources().getStringArray(R.array.helpshift_tags);
        List<?> flows = Support.screenConfig.customContactUsFlows;
        assertEquals(categories.length, flows.size());
        // Flows follow resource order, so flow i takes label categories[i] and tag tags[i].
        for (int i = 0; i < categories.length; i++) {
            ConversationFlow flow = (ConversationFlow) flows.get(i);
            assertEquals(categories[i], flow.label);
            // each flow has the base tags and its own category's tag, none of the others'
            assertArrayEquals(new String[]{"English", tags[i]}, (String[]) metadata(flow.config).get("hs-tags"));
        }
    }

    @Test
    public void showFAQsInTheGameLanguageLeavesTheActivityInTheDeviceLocale() {
        loginInFrench();
        // the device turns: the activity comes back in the device's configuration (en_US)
        Configuration device = new Configuration(activity.getResources().getConfiguration());
        // Switches the device to en_US; the configuration change recreates the activity, so the
        // field is reassigned.
        device.setLocale(Locale.US);
        activity = controller.configurationChange(device).get();
        ObterexHelpshiftWrapper.showFAQs();
        assertEquals("faqs", Support.screen);
        // Showing FAQs in French must leave the activity's own locale as the device's.
        assertEquals(Locale.US, activity.getResources().getConfiguration().locale);
    }

    @Test
    public void unreadCountReachesUnity() {
        loginInFrench();
        ObterexHelpshiftWrapper.setGameObject("Support");
        ObterexHelpshiftWrapper.setDelegate();
        // The count set on the Helpshift side must reach the Support game object as JSON, with the
        // count written as a string.
        Support.unreadCount = 3;
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(true);
        waitFor(() -> message("DidReceiveUnreadMessagesCount") != null);
        assertEquals("{\"hsMessagesCount\":\"3\"}", message("DidReceiveUnreadMessagesCount"));
    }

    @Test
    public void unreadCountBeforeHelpshiftIsInstalledIsTheLocalOne() {
        // No login here, so Helpshift has not been set up, yet a count still reaches Unity.
        assertEquals("success", install());
        ObterexHelpshiftWrapper.setGameObject("Support");
        ObterexHelpshiftWrapper.setDelegate();
        Support.unreadCount = 2;
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(true);
        waitFor(() -> message("DidReceiveUnreadMessagesCount") != null);
        assertEquals("{\"hsMessagesCount\":\"2\"}", message("DidReceiveUnreadMessagesCount"));
    }
}
