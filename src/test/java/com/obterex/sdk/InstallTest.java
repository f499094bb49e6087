package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void plainConfigVersionIsReadAsObject() {
        Map<String, String> settings = new HashMap<>();
        settings.put("config_endpoint", server.base() + "/api/config");
        settings.put("config_version", "1.0");
        final String[] result = new String[1];
        ObterexSdk.install(activity, GAME_ID, GAME_KEY, settings, new ObterexSdk.OnInstallSdkListener() {
            public void onSuccess() { result[0] = "success"; }
            public void onError(ObterexError error) { result[0] = error.name(); }
        });
        waitFor(() -> result[0] != null);
        assertEquals("success", result[0]);
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
    }

    @Test
    public void wrongGameKeyGivesTheConfigError() throws Exception {
        server.stop();
        server = new stubserver.StubServer(GAME_ID, "another-key").start();
        assertEquals(102, new JSONObject(install()).getInt("errorCode"));
        assertFalse(ObterexSdk.isSdkInstalled());
    }

    @Test
    public void unreachableServerUsesTheCacheOfAnEarlierLaunch() throws Exception {
        assertEquals("success", install());
        relaunch();
        server.stop();
        assertEquals("success", install());
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
    }

    @Test
    public void unreachableServerWithoutCacheFails() throws Exception {
        server.stop();
        assertEquals(101, new JSONObject(install()).getInt("errorCode"));
    }
}
