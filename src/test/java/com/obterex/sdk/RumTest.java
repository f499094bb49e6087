/*
 * Checks the RUM events that the SDK sends to the stubs/ log endpoint under the vf_rum tag after
 * install(): service monitoring through the Unity wrapper, foreground and background from the
 * activity lifecycle, sampling, network switches and crash replay. Each test acts through the SDK
 * or the Robolectric shadows. It then polls the log with awaitLogged until the expected count
 * arrives and reads each event's properties object. The crash test swaps the crash handler's
 * chained handler and blocks process exit, so the handler can run inside the test JVM, then
 * relaunches to see the saved crash sent.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumSampler;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.unity3d.ObterexRumWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class RumTest extends SdkTestBase {

    /**
     * Names of the services in the service_monitorin events logged so far, in log order. A count
     * of 0 lets awaitLogged return after its first read, so callers wait for their own count
     * before calling this.
     */
    private List<String> services() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject e : awaitLogged("vf_rum", "service_monitorin", 0)) {
            names.add(e.getJSONObject("properties").getString("service_name"));
        }
        return names;
    }

    @Test
    public void serviceMonitoringThroughBothWrapperForms() throws Exception {
        install();
        // The six-argument form carries a name, a URL, a result and three numbers. The
        // eleven-argument form adds three ids and a sent and a received timestamp, checked on the
        // shop event below.
        ObterexRumWrapper.traceServiceMonitoring("login", "http://game/login", "success", 120, 10, 20);
        ObterexRumWrapper.traceServiceMonitoring("shop", "http://game/shop", "failure", 80, 1, 2,
                "u7", "req-1", "s2", 1000L, 1080L);
        // Waits until both events have arrived, so the loop below reads a log that already holds
        // them.
        awaitLogged("vf_rum", "service_monitorin", 2);
        JSONObject shop = null;
        for (JSONObject e : awaitLogged("vf_rum", "service_monitorin", 2)) {
            if (e.getJSONObject("properties").getString("service_name").equals("shop")) shop = e.getJSONObject("properties");
        }
        assertEquals("req-1", shop.getString("req_id"));
        assertEquals(1080L, shop.getLong("received_ts"));
        assertTrue(services().contains("login"));
    }

    @Test
    public void foregroundAndBackgroundFollowResumeAndPause() throws Exception {
        install();
        // setup() in launch() already resumed the activity, so install() reports one foreground
        // before any lifecycle call here.
        assertEquals(1, awaitLogged("vf_rum", "app_foreground", 1).size());
        controller.pause();
        assertEquals(1, awaitLogged("vf_rum", "app_background", 1).size());
        controller.resume();
        assertEquals(2, awaitLogged("vf_rum", "app_foreground", 2).size());

        // Direct calls add to what the lifecycle produced: one more background and one more
        // foreground, hence the counts 2 and 3 below.
        ObterexRum.getInstance().appBackGround();
        ObterexRum.getInstance().appForeGround();
        // The crash call gets a mutable HashMap rather than the immutable result of Map.of.
        ObterexRum.getInstance().appCrashEvent(new HashMap<>(Map.of("stack_info", "at Game.update")));
        assertEquals(2, awaitLogged("vf_rum", "app_background", 2).size());
        assertEquals(3, awaitLogged("vf_rum", "app_foreground", 3).size());
        assertEquals("at Game.update", awaitLogged("vf_rum", "app_crash_event", 1).get(0)
                .getJSONObject("properties").getString("stack_info"));
    }

    @Test
    public void flushedEventsAreSentOnce() throws Exception {
        // Set on the served config before install(), so the SDK reads it. With the threshold at
        // 50, the explicit flush() calls are what send these single events.
        server.config().getJSONObject("rum").put("cache_threshold", 50);
        install();
        ObterexRumWrapper.traceServiceMonitoring("first", "u", "success", 1, 1, 1);
        ObterexRum.getInstance().flush();
        awaitLogged("vf_rum", "service_monitorin", 1);
        ObterexRumWrapper.traceServiceMonitoring("second", "u", "success", 1, 1, 1);
        ObterexRum.getInstance().flush();
        awaitLogged("vf_rum", "service_monitorin", 2);
        // An exact list: had the second flush resent the first event, "first" would appear twice.
        assertEquals(List.of("first", "second"), services());
    }

    @Test
    public void samplingKeepsOnlyWhiteListedEventsServicesAndUsers() throws Exception {
        // A rate of 0 drops whatever no list covers. Events are kept by event name, by service
        // name or by the logged-in user, and user 666 is on the black list.
        server.config().getJSONObject("rum").put("sampling", new JSONObject()
                .put("sample_rate", 0)
                .put("event_white_list", new JSONArray().put("app_foreground"))
                .put("service_name_white_list", new JSONArray().put("pay"))
                .put("user_white_list", new JSONArray().put("777"))
                .put("user_black_list", new JSONArray().put("666")));
        install();
        ObterexRumWrapper.traceServiceMonitoring("login", "u", "success", 1, 1, 1);
        ObterexRumWrapper.traceServiceMonitoring("pay", "u", "success", 1, 1, 1);
        ObterexSdkWrapper.logUserLogin("777");
        ObterexRumWrapper.traceServiceMonitoring("chat", "u", "success", 1, 1, 1);
        ObterexSdkWrapper.logUserLogin("666");
        ObterexRumWrapper.traceServiceMonitoring("pay", "u", "success", 1, 1, 1);
        // app_foreground survives the zero rate through the event white list.
        assertEquals(1, awaitLogged("vf_rum", "app_foreground", 1).size());
        awaitLogged("vf_rum", "service_monitorin", 2);
        // The test expects chat, sent while 777 was logged in, and a single pay. The two pay calls
        // differ only in the logged-in user, and the one sent as black-listed 666 is not kept.
        assertEquals(List.of("chat", "pay"), services().stream().sorted().toList());
    }

    @Test
    public void samplingRateWithTwoDecimalsKeepsItsShareOfInstalls() throws Exception {
        install();
        RumSampler sampler = RumSampler.getInstance();
        JSONObject sampling = new JSONObject().put("sample_rate", 0.01);
        RumTraceNormalEvent event = new RumTraceNormalEvent("app_foreground");
        int kept = 0;
        for (int install = 0; install < 2000; install++) {
            // Clearing the stored rum_sample_rate entry before each initialize() lets every pass
            // act as a separate install.
            LocalStorageUtils.wipe("rum_sample_rate");
            sampler.initialize(sampling);
            if (sampler.isEventShouldBeSent(event)) kept++;
        }
        // At 0.01 over 2000 passes, about 20 are expected. The bounds 1 and 99 allow for chance,
        // but fail if the rate is read as zero (none kept) or as roughly 5% or more (about 100 or
        // more kept).
        assertTrue("kept " + kept, kept >= 1 && kept < 100);
    }

    @Test
    public void networkChangeIsReported() throws Exception {
        install();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow's active network a connected Wi-Fi one; the SDK only learns of it
        // through the broadcast sent next.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject props = awaitLogged("vf_rum", "network_switch", 1).get(0).getJSONObject("properties");
        // mobile is the state before the switch, taken from Robolectric's default active network.
        assertEquals("mobile", props.getString("source_state"));
        assertEquals("wifi", props.getString("current_state"));
    }

    @Test
    public void crashWrittenByTheHandlerIsReplayedOnTheNextLaunch() throws Exception {
        install();
        // Reports external storage as mounted before the handler runs, so a crash it stores can be
        // found after relaunch().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashCollectionHandler);
        // The handler the system installed before the SDK's, as in a new process.
        List<String> passedOn = new ArrayList<>();
        // Reflection replaces the handler's originalHandler with a lambda that records messages.
        // The prior value is kept in before and restored in finally.
        Field original = CrashCollectionHandler.class.getDeclaredField("originalHandler");
        original.setAccessible(true);
        Object before = original.get(handler);
        original.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.add(e.getMessage()));
        // checkPermission allows everything, so installing and later removing this manager still
        // works. checkExit throws, so a System.exit from the handler becomes a SecurityException
        // instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the handler ends the process");
            }
        });
        try {
            // The call under test; a caught SecurityException is what an exit attempt produces
            // here.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
            original.set(handler, before);
        }
        // The exception reached the chained handler exactly once, with its message.
        assertEquals(List.of("boom"), passedOn);
        // relaunch() resets statics as a new process would but keeps stored data, so the crash
        // below must come from storage.
        relaunch();
        install();
        JSONObject crash = awaitLogged("vf_rum", "app_crash_event", 1).get(0).getJSONObject("properties");
        assertTrue(crash.getString("stack_info").contains("boom"));
        // The replayed crash carries the Android id that launch() put into Settings.Secure.
        assertEquals("a1b2c3d4e5f60718", crash.getString("android_id"));
    }
}
