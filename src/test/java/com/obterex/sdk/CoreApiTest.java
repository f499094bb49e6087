/*
 * Covers the SDK's general entry points: reflective callApi dispatch to module methods, device
 * queries answered through the Unity utils wrapper, the advertising id, activity lifecycle
 * forwarding and the crash-report helper. Every error that reaches the shared callback is added to
 * errors in order, so one assertion can compare the whole sequence. The lifecycle test drives the
 * Robolectric activity controller through pause, stop, restart and resume, and checks the
 * resulting session and RUM events.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.galvozo.overrideplugin.OverrideActivity;
import com.obterex.sdk.unity3d.ObterexSdkUtilsWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.utils.ContextUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.wellaza.ddbugly.DDBugly;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CoreApiTest extends SdkTestBase {

    /**
     * Holds each error passed to callback, in arrival order.
     */
    private final List<ObterexError> errors = new ArrayList<>();

    private final ObterexCallback callback = new ObterexCallback() {
        // Success results are ignored; only errors are asserted.
        public void onSuccess(JSONObject result) {
        }

        public void onError(ObterexError error) {
            errors.add(error);
        }
    };

    @Test
    public void callApiReachesEnabledModulesAndReportsBadCalls() throws Exception {
        // The config names the RUM module with a capital.
        JSONObject config = server.config();
        // Renames the module in the module list and moves its config section under the capitalised
        // key, so the "Rum." prefix in callApi must match the configured name.
        config.put("modules", new JSONArray(config.getJSONArray("modules").toString().replace("\"rum\"", "\"Rum\"")));
        config.put("Rum", config.remove("rum"));
        install();
        // The parameter types pick the method by reflection: three Strings and three ints,
        // matching the six arguments passed.
        Class[] types = {String.class, String.class, String.class, int.class, int.class, int.class};
        ObterexSdk.callApi("Rum.traceServiceMonitoring", types, "api", "u", "success", 1, 2, 3);
        assertEquals(1, awaitLogged("vf_rum", "service_monitorin", 1).size());
        // Calling a method on an unknown module returns null instead of throwing.
        assertNull(ObterexSdk.callApi("nosuch.flush", null));

        // Unknown module, a name without a method part, and a method name not found on bi each
        // report ReflectionError, three in all.
        ObterexSdk.callApi("nosuch.login", new Bundle(), callback);
        ObterexSdk.callApi("bi", new Bundle(), callback);
        ObterexSdk.callApi("bi.login", new Bundle(), callback);
        assertEquals(List.of(ObterexError.ReflectionError, ObterexError.ReflectionError,
                ObterexError.ReflectionError), errors);
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        install();
        // The expected values are those of the simulated test device; memory is only checked to
        // parse as a non-negative number.
        ObterexSdkUtilsWrapper.setGameObject("Utils");
        assertEquals("a1b2c3d4e5f60718", ObterexSdkUtilsWrapper.getAndroidID());
        assertEquals("android", ObterexSdkUtilsWrapper.getOsName());
        assertEquals("15", ObterexSdkUtilsWrapper.getOsVersion());
        assertEquals("en", ObterexSdkUtilsWrapper.getLanguage());
        assertEquals("US", ObterexSdkUtilsWrapper.getCountry());
        assertEquals("phone", ObterexSdkUtilsWrapper.getDeviceType());
        assertEquals("normal", ObterexSdkUtilsWrapper.getScreenSize());
        assertEquals("portrait", ObterexSdkUtilsWrapper.getScreenOrientation());
        assertEquals("160", ObterexSdkUtilsWrapper.getScreenDensity());
        assertEquals("320", ObterexSdkUtilsWrapper.getDisplayWidth());
        assertTrue(Long.parseLong(ObterexSdkUtilsWrapper.getAvailableMemory()) >= 0);
        // Granting one permission on the shadow application shows the check reads the real
        // permission state: granted gives true, not granted gives false.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(ObterexSdkUtilsWrapper.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertFalse(ObterexSdkUtilsWrapper.checkSelfPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void advertisingIdIsAnsweredAtOnceWhenKnownAndKeptAcrossLaunches() throws Exception {
        // No install is needed here; the first request answers asynchronously through a Unity
        // message.
        ObterexSdkUtilsWrapper.setGameObject("Utils");
        ObterexSdkUtilsWrapper.getGAID();
        waitFor(() -> message("OnObterexSdkUtilsGetGaidSuccess") != null);
        String id = message("OnObterexSdkUtilsGetGaidSuccess");
        // After the messages are cleared, the second request must answer synchronously with the
        // same id, because no wait comes before its assertion.
        UnityPlayer.messages.clear();
        ObterexSdkUtilsWrapper.getGAID();
        assertEquals(id, message("OnObterexSdkUtilsGetGaidSuccess"));
        // Getting the same id after a relaunch shows the id outlives a single launch.
        relaunch();
        ObterexSdkUtilsWrapper.setGameObject("Utils");
        ObterexSdkUtilsWrapper.getGAID();
        waitFor(() -> message("OnObterexSdkUtilsGetGaidSuccess") != null);
        assertEquals(id, message("OnObterexSdkUtilsGetGaidSuccess"));
    }

    @Test
    public void activityLifecycleReachesTheSdk() throws Exception {
        // The callbacks are registered after the activity has started, so its first start is not
        // recorded.
        List<String> calls = new ArrayList<>();
        OverrideActivity.registerOnStartCallback(() -> calls.add("start"));
        OverrideActivity.registerOnStopCallback(() -> calls.add("stop"));
        OverrideActivity.registerOnDestroyCallback(() -> calls.add("destroy"));
        OverrideActivity.registerOnActivityResultCallback((request, result, data) -> calls.add("result " + request));
        assertTrue(UnityPlayer.currentActivity == activity);
        install();
        ObterexSdkWrapper.logUserLogin("4001");
        ObterexSdkWrapper.startGameServer();

        // Backgrounding ends the game-server session, clearing the session id and logging
        // session_end, and logs app_background.
        controller.pause().stop();
        assertNull(ContextUtils.getSessionId());
        assertEquals(1, awaitLogged("vf_bi.core", "session_end", 1).size());
        assertEquals(1, awaitLogged("vf_rum", "app_background", 1).size());
        // Returning logs a second session_start without another startGameServer call and a second
        // app_foreground.
        controller.restart().resume();
        assertEquals(2, awaitLogged("vf_bi.core", "session_start", 2).size());
        assertEquals(2, awaitLogged("vf_rum", "app_foreground", 2).size());
        activity.onActivityResult(7, 0, new Intent());
        controller.pause().stop().destroy();
        // One entry per forwarded event, in order: the stop and start from the round trip, then
        // the result with its request code 7, then the final stop and destroy.
        assertEquals(List.of("stop", "start", "result 7", "stop", "destroy"), calls);
    }

    @Test
    public void buglyReportsWithTheGivenSettings() {
        // The app id and channel passed to init are read back from the crash-report library, and
        // reportUserId sets its user id.
        DDBugly.init(RuntimeEnvironment.getApplication(), "bugly-app", "google", true);
        assertEquals("bugly-app", CrashReport.getAppID());
        assertEquals("google", CrashReport.getAppChannel());
        DDBugly.reportUserId("4002");
        assertEquals("4002", CrashReport.getUserId());
    }
}
