/*
 * Tests SDK installation: loading the remote config, falling back to a config cached by an earlier
 * launch when the server is down, numeric error codes, and lifecycle calls made before install.
 * install() returns either "success" or a JSON error carrying errorCode, which the tests parse.
 * installWithConfigVersion calls install directly so its settings can carry a config_version, then
 * waits until the listener answers.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Locale;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class InstallTest extends SdkTestBase {

    @Test
    public void installLoadsEncryptedConfigAndInitializesListedModules() {
        assertEquals("success", install());
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
    }

    /** ObterexSdk.install with this config version in its settings, waiting for its answer. */
    private String installWithConfigVersion(String version) {
        // Only the endpoint and the version go in the settings; game id and key are the test's
        // own.
        Map<String, String> settings = new HashMap<>();
        settings.put("config_endpoint", server.base() + "/api/config");
        settings.put("config_version", version);
        // A one-element array lets the anonymous listener store its answer; an error is stored as
        // its enum name.
        final String[] result = new String[1];
        ObterexSdk.install(activity, GAME_ID, GAME_KEY, settings, new ObterexSdk.OnInstallSdkListener() {
            public void onSuccess() { result[0] = "success"; }
            public void onError(ObterexError error) { result[0] = error.name(); }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void plainConfigVersionIsReadAsObject() {
        assertEquals("success", installWithConfigVersion("1.0"));
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
    }

    @Test
    public void encryptedConfigVersionMadeAtRunTimeIsDecrypted() {
        // new String makes the version at run time, so the SDK must compare version strings by
        // value, not by reference.
        assertEquals("success", installWithConfigVersion(new String("3.0")));
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
    }

    @Test
    public void wrongGameKeyGivesTheConfigError() throws Exception {
        server.stop();
        // A server using another key makes install fail with error 102 and leaves the SDK not
        // installed.
        server = new stubserver.StubServer(GAME_ID, "another-key").start();
        assertEquals(102, new JSONObject(install()).getInt("errorCode"));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void unreachableServerUsesTheCacheOfAnEarlierLaunch() throws Exception {
        assertEquals("success", install());
        // The first install leaves a cached config, so after a relaunch with the server stopped
        // install still succeeds and enables rum.
        relaunch();
        server.stop();
        assertEquals("success", install());
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
    }

    @Test
    public void unreachableServerWithoutCacheFails() throws Exception {
        server.stop();
        // With no earlier cache, an unreachable server gives error 101.
        assertEquals(101, new JSONObject(install()).getInt("errorCode"));
    }

    @Test
    public void lifecycleCallsBeforeInstallRunAfterItInOrder() throws Exception {
        // A threshold of 10 keeps both RUM events queued, so the saved list shows the order they
        // ran in.
        server.config().getJSONObject("rum").put("cache_threshold", 10);
        // Pausing before install is held back and replayed once install succeeds.
        controller.pause();
        assertEquals("success", install());
        // onResume's job runs before onPause's, which keeps the queued events for the next resume.
        String saved = activity.getSharedPreferences("com.obterex.sdk", 0).getString("Rum", "");
        String[] events = saved.split("\n");
        assertEquals(2, events.length);
        assertEquals("app_foreground", new JSONObject(events[0]).getString("event"));
        assertEquals("app_background", new JSONObject(events[1]).getString("event"));
    }

    @Test
    public void secondInstallOnlyWarns() {
        // A second install must send no second install answer to Unity.
        install();
        install();
        int answers = 0;
        for (String[] m : UnityPlayer.messages) {
            if (m[1].startsWith("OnObterexSdkInstall")) answers++;
        }
        assertEquals(1, answers);
    }

    @Test
    public void gameLanguageSetsTheLocaleAndTheEventLanguage() throws Exception {
        install();
        // The language is passed as the enum ordinal; Simplified Chinese sets the activity locale
        // and makes later events carry lang zh_CN.
        ObterexSdkWrapper.setGameLanguage(ObterexSdk.ObterexLanguage.SimplifiedChinese.ordinal());
        assertEquals(Locale.SIMPLIFIED_CHINESE, activity.getResources().getConfiguration().locale);
        ObterexSdkWrapper.logUserLogin("3001");
        ObterexSdkWrapper.startGameServer();
        List<JSONObject> start = awaitLogged("vf_bi.core", "session_start", 1);
        assertEquals("zh_CN", start.get(0).getJSONObject("properties").getString("lang"));
    }

    @Test
    public void emptyBackupEndpointIsRefused() {
        try {
            // An empty backup endpoint is refused at once with IllegalArgumentException.
            ObterexSdkWrapper.setConfigEndPointBackUp("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
