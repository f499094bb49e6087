/*
 * Tests push handling under Robolectric: GCM messages delivered to the listener service, the
 * notifications and their tap back to Unity, routing of Helpshift pushes, and token registration
 * after login. Registration starts only when a user logs in, and runStartedRegisterService then
 * runs the queued intent service the way the platform would. pushRegisterReady reads Unity's ready
 * message together with the matching RUM event, and registry reads the server's map from user id
 * to token, so a test can compare all three.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.galvozo.overrideplugin.OverrideActivity;

import com.helpshift.Core;
import com.obterex.sdk.caffeine.gcm.ObterexGcmListenerService;
import com.obterex.sdk.caffeine.gcm.ObterexRegisterIntentService;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;
import com.wellaza.valiantforce.R;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends SdkTestBase {

    /** Runs the registration service the app started, as the platform would; false if none was started. */
    private boolean runStartedRegisterService() {
        Intent intent;
        // Takes started services off the queue until it finds the registration one; running out of
        // services means none was started.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(ObterexRegisterIntentService.class.getName()));
        if (intent == null) return false;
        // Runs the service's intent handling on the test thread, so the token work is done before
        // this returns.
        Robolectric.buildIntentService(ObterexRegisterIntentService.class, intent).create().handleIntent();
        return true;
    }

    /** The push token the SDK reported to Unity, after checking whether it was registered. */
    private String pushRegisterReady(boolean registered) throws Exception {
        waitFor(() -> message("OnObterexSdkPushRegisterReadyMessage") != null);
        JSONObject ready = new JSONObject(message("OnObterexSdkPushRegisterReadyMessage"));
        // The status in the Unity message and in the registerPushToken event must both equal
        // registered.
        assertEquals(registered, ready.getBoolean("isRegister"));
        List<JSONObject> traced = awaitLogged("vf_rum", "registerPushToken", 1);
        assertEquals(registered, traced.get(0).getJSONObject("properties").getBoolean("status"));
        return ready.getString("pushToken");
    }

    private JSONObject registry() throws Exception {
        // Reads the registration endpoint as JSON; an empty object means no token was stored.
        try (InputStream in = new URL(server.base() + "/device/register").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** GCM delivers a push to the app's listener service, as it starts it with the message's extras. */
    private void push(Bundle data) {
        // Builds a GCM receive intent from sender 1234, checks that the manifest routes it to the
        // listener service, then starts that service directly.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("from", "1234").putExtras(data);
        ResolveInfo service = activity.getPackageManager().resolveService(intent, 0);
        assertEquals(ObterexGcmListenerService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(ObterexGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushesAreShownAndReachTheGameAndHelpshiftsGoToHelpshift() throws Exception {
        install();
        // Each game push reaches Unity at once, with the sender as its channel and the app in the
        // foreground.
        for (String text : new String[]{"Castle attacked", "Gift arrived"}) {
            Bundle data = new Bundle();
            data.putString("message", text);
            push(data);
            JSONObject received = new JSONObject(message("OnObterexSdkReceiveNotificationMessage"));
            assertEquals("1234 true " + text, received.getString("channel") + " "
                    + received.getBoolean("isAppInForeground") + " " + received.getString("message"));
        }
        // Clearing the messages lets the null check below show that the Helpshift push sent
        // nothing to Unity.
        UnityPlayer.messages.clear();
        Bundle helpshift = new Bundle();
        helpshift.putString("origin", "helpshift");
        helpshift.putString("alert", "A reply from support");
        push(helpshift);
        assertEquals("A reply from support", Core.push.getString("alert"));
        assertNull(message("OnObterexSdkReceiveNotificationMessage"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the two game pushes made notifications; the Helpshift push went to Helpshift alone.
        assertEquals(2, shown.size());
        Notification tapped = null;
        for (Notification n : shown) {
            if ("Gift arrived".equals(shadowOf(n).getContentText().toString())) tapped = n;
        }
        assertEquals(activity.getString(R.string.app_name), shadowOf(tapped).getContentTitle().toString());
        // Starting the activity with the notification's saved intent acts as a tap, which sends
        // the push text back to Unity.
        Robolectric.buildActivity(OverrideActivity.class, shadowOf(tapped.contentIntent).getSavedIntent()).setup();
        assertEquals("Gift arrived", new JSONObject(message("OnObterexSdkPushNotificationClickBack")).getString("pushMessage"));
    }

    @Test
    public void loginRegistersTheSignedPushTokenAndHandsItToHelpshift() throws Exception {
        assertEquals("success", install());
        // Install alone starts no registration; login does.
        assertFalse(runStartedRegisterService());
        ObterexSdkWrapper.logUserLogin("fp42");
        assertTrue(runStartedRegisterService());
        String token = pushRegisterReady(true);
        // The token sent to Unity is the one stored under the user id and the one given to
        // Helpshift.
        assertEquals(token, registry().getString("fp42"));
        assertEquals(token, Core.deviceToken);
    }

    @Test
    public void registryDownGivesFalseWithTheToken() throws Exception {
        int closedPort;
        // Binding port 0 yields a free port, and closing it leaves a port with no listener, so
        // registering fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        server.config().getJSONObject("caffeine").put("register_url", "http://127.0.0.1:" + closedPort + "/device/register");
        install();
        ObterexSdkWrapper.logUserLogin("fp42");
        assertTrue(runStartedRegisterService());
        // A failed registration still reports a token, with status false, and nothing is stored.
        assertNotNull(pushRegisterReady(false));
        assertEquals(0, registry().length());
    }

    @Test
    public void withoutHelpshiftTheTokenIsOnlyRegistered() throws Exception {
        // With helpshift left out of the module list, the token is registered but never given to
        // Helpshift.
        server.config().put("modules", new JSONArray("[\"bi\", \"rum\", \"caffeine\"]"));
        install();
        ObterexSdkWrapper.logUserLogin("fp42");
        assertTrue(runStartedRegisterService());
        String token = pushRegisterReady(true);
        assertEquals(token, registry().getString("fp42"));
        assertNull(Core.deviceToken);
    }

    @Test
    public void noSenderIdSendsNothing() throws Exception {
        // Without sender_id the service still runs, but no ready message, registry entry or
        // Helpshift token results.
        server.config().getJSONObject("caffeine").remove("sender_id");
        install();
        ObterexSdkWrapper.logUserLogin("fp42");
        assertTrue(runStartedRegisterService());
        waitFor(() -> true);
        assertNull(message("OnObterexSdkPushRegisterReadyMessage"));
        assertEquals(0, registry().length());
        assertNull(Core.deviceToken);
    }
}
