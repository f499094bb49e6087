/*
 * Checks the BI event path end to end through the Unity wrapper and the BI singleton, reading back
 * what arrives under the vf_bi.core and vf_bi.custom topics. Each test installs the SDK and logs a
 * user in before it traces events. Core events such as payment also need a game-server session
 * started after that login, while custom and raw events do not. The tests also read the SDK's
 * shared preferences, where queued events are kept across pause and resume and where a failed send
 * leaves them.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.utils.ContextUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BiTest extends SdkTestBase {

    /**
     * Reads a string the SDK stored in its private shared preferences (mode 0), or null if the key
     * is absent; saved event queues hold one JSON event per line.
     */
    private String saved(String key) {
        return activity.getSharedPreferences("com.obterex.sdk", 0).getString(key, null);
    }

    /**
     * Traces count custom events with property n running from 0 to count-1, so a count of 3 sends
     * n=0, 1 and 2.
     */
    private void traceCustom(int count, String name) throws Exception {
        for (int i = 0; i < count; i++) {
            ObterexBi.getInstance().traceEvent(name, new JSONObject().put("n", i));
        }
    }

    @Test
    public void userEventsFollowTheSessionAndUserInfo() throws Exception {
        install();
        ObterexSdkWrapper.logNewUser("2001");
        // Logging a new user opens a session at once; only the id's leading part is checked, so
        // what follows it may vary.
        assertTrue(ContextUtils.getSessionId().startsWith("a001001000000002001"));
        assertEquals("2001", awaitLogged("vf_bi.core", "new_user", 1).get(0).getString("user_id"));

        // The first five arguments are checked below as server id, game user id, level, vip level
        // and paid flag; the "Hero" argument is not checked.
        ObterexSdkWrapper.logUserInfoUpdate("s9", "gu-1", "Hero", "12", "3", true);
        assertEquals("s9", saved(ContextUtils.KEY_RECENTLY_SERVERID));
        assertTrue(ContextUtils.getCurrentUser().isPaidUser());
        // session_start is logged only here, after the info update, so its properties carry the
        // values just set.
        ObterexSdkWrapper.startGameServer();
        JSONObject props = awaitLogged("vf_bi.core", "session_start", 1).get(0).getJSONObject("properties");
        assertEquals("s9", props.getString("gameserver_id"));
        assertEquals("12", props.getString("level"));
        assertEquals("3", props.getString("vip_level"));
        assertEquals("gu-1", props.getString("game_user_id"));

        ObterexSdkWrapper.endGameServer();
        assertEquals(1, awaitLogged("vf_bi.core", "session_end", 1).size());
        ObterexSdkWrapper.startGameServer();
        // Logout while a game-server session is open also ends it, which gives the second
        // session_end, and it clears the session id.
        ObterexSdkWrapper.logUserLogout();
        assertEquals(2, awaitLogged("vf_bi.core", "session_end", 2).size());
        assertNull(ContextUtils.getSessionId());
    }

    @Test
    public void coreEventsWaitForStartGameServer() throws Exception {
        install();
        ObterexSdkWrapper.startGameServer();
        ObterexSdkWrapper.logUserLogin("2002");
        // The startGameServer call above came before any user logged in, so payment still throws
        // until it is called again after login.
        try {
            ObterexBi.getInstance().traceEvent("payment", new JSONObject());
            fail();
        } catch (UnRunSessionStartExcption expected) {
        }
        // Custom and raw events need no session and go to the custom topic; a raw event is named
        // by its own event field.
        ObterexBi.getInstance().traceEvent("level_up", new JSONObject().put("level", 5));
        ObterexBi.getInstance().traceRawEvent(new JSONObject().put("event", "raw_one"));
        assertEquals(5, awaitLogged("vf_bi.custom", "level_up", 1).get(0).getJSONObject("properties").getInt("level"));
        assertEquals(1, awaitLogged("vf_bi.custom", "raw_one", 1).size());

        ObterexSdkWrapper.startGameServer();
        ObterexBi.getInstance().traceEvent("payment", new JSONObject().put("amount", "0.99"));
        assertEquals(1, awaitLogged("vf_bi.core", "payment", 1).size());
        // Only one session_start is expected, which shows that the call made before login logged
        // nothing.
        assertEquals(1, awaitLogged("vf_bi.core", "session_start", 1).size());
    }

    @Test
    public void eventsSavedOnPauseComeBackOnResume() throws Exception {
        // A threshold of 5 keeps the two early events queued instead of sent, so pause has
        // something to save.
        server.config().getJSONObject("bi").put("cache_threshold", 5);
        install();
        ObterexSdkWrapper.logUserLogin("2003");
        traceCustom(2, "kept");
        controller.pause();
        assertEquals(2, saved("Custom").split("\n").length);
        // Resume reloads the saved events and removes the key; the 3 later events bring the queue
        // to 2 + 3 = 5, which is the threshold, so all five arrive.
        controller.resume();
        assertNull(saved("Custom"));
        traceCustom(3, "kept");
        assertEquals(5, awaitLogged("vf_bi.custom", "kept", 5).size());
    }

    @Test
    public void manyEventsGoOutInBatchesAndOnlyOnce() throws Exception {
        server.config().getJSONObject("bi").put("cache_threshold", 150);
        install();
        ObterexSdkWrapper.logUserLogin("2004");
        // 150 events fill the threshold exactly; the assertion expects 150 logged events under
        // this name.
        traceCustom(150, "bulk");
        assertEquals(150, awaitLogged("vf_bi.custom", "bulk", 150).size());

        // Below the threshold, flush sends what is queued: 3 events and then 2, five in all, so
        // the second flush adds only the 2 new ones.
        traceCustom(3, "flushed");
        ObterexBi.getInstance().flush();
        traceCustom(2, "flushed");
        ObterexBi.getInstance().flush();
        assertEquals(5, awaitLogged("vf_bi.custom", "flushed", 5).size());
    }

    @Test
    public void withoutABackupLogUrlEventsGoToTheLogUrl() throws Exception {
        // With no backup log URL in the config, events must still reach the main log URL.
        server.config().getJSONObject("bi").remove("log_server_url_backup");
        install();
        ObterexSdkWrapper.logNewUser("2006");
        assertEquals(1, awaitLogged("vf_bi.core", "new_user", 1).size());
    }

    @Test
    public void failedSendPutsEventsBack() throws Exception {
        install();
        ObterexSdkWrapper.logUserLogin("2005");
        // With the server stopped the send fails, and the test waits 1.5 s of wall time for that
        // attempt to finish before pausing.
        server.stop();
        traceCustom(1, "lost");
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        // The failed event must be back in the queue, so pause saves exactly that one.
        controller.pause();
        List<String> kept = List.of(saved("Custom").split("\n"));
        assertEquals(1, kept.size());
        assertEquals("lost", new JSONObject(kept.get(0)).getString("event"));
    }
}
