/*
 * Gives every SDK test a fresh process-like start. Each @Before records the default
 * uncaught-exception handler, returns SDK statics to their first recorded values, starts a new
 * StubServer and launches OverrideActivity; @After stops the server and puts the handler back.
 * install() drives ObterexSdkWrapper against the stub server and reads the outcome from the Unity
 * messages that the SDK sends. waitFor and awaitLogged pump the main looper while polling, and
 * logged() reads what the server's log endpoint received. resetStatics() records the listed
 * classes on its first run and writes them back on every run, so relaunch() behaves like a new
 * process while stored preferences remain.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.galvozo.overrideplugin.OverrideActivity;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the stubs/ server and OverrideActivity as the launcher does, and installs the SDK the way
 * the game's scripts do. Static state of the SDK's classes starts over before each test and on
 * relaunch(), as in a new process; stored preferences stay within a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Passed both to the StubServer and to install(), so the server is set up for the game that
     * installs.
     */
    protected static final String GAME_ID = "1001";
    protected static final String GAME_KEY = "game-key";

    /** Classes whose statics (and the fields of their singletons) a new process starts over. */
    private static final String[] STATEFUL = {
            "com.obterex.sdk.ObterexSdk", "com.obterex.sdk.bi.ObterexBi", "com.obterex.sdk.rum.ObterexRum",
            "com.obterex.sdk.rum.RumSampler", "com.obterex.sdk.rum.NetworkChangeReceiver",
            "com.obterex.sdk.utils.RuntimeConstantsUtils", "com.obterex.sdk.utils.ConfigUtils",
            "com.obterex.sdk.utils.ContextUtils", "com.obterex.sdk.utils.SystemUtil",
            "com.obterex.sdk.utils.NetworkUtils", "com.obterex.sdk.utils.LogUtil",
            "com.obterex.sdk.utils.PermissionUtil", "com.obterex.sdk.unity3d.ObterexSdkUtilsWrapper",
            "com.obterex.sdk.marketing.ObterexMarketing", "com.obterex.sdk.marketing.adjust.ObterexAdjustHelper", "com.adjust.sdk.Adjust",
            "com.obterex.sdk.helpshift.ObterexHelpshift", "com.obterex.sdk.unity3d.ObterexHelpshiftWrapper", "com.obterex.sdk.caffeine.ObterexCaffeine", "com.obterex.sdk.caffeine.gcm.ObterexRegisterIntentService", "com.helpshift.Core", "com.helpshift.support.Support",
            "com.obterex.sdk.social.ObterexSocial", "com.obterex.sdk.social.facebook.ObterexFacebookHelper", "com.obterex.sdk.unity3d.ObterexFacebookWrapper",
            "com.obterex.sdk.payment.ObterexPayment", "com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper",
            "com.obterex.sdk.unity3d.ObterexGoogleiabWrapper", "com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper",
            "com.obterex.sdk.payment.thirdparty.util.OrderContext",
            "com.obterex.sdk.account.ObterexAccount", "com.obterex.sdk.account.ObterexSession", "com.obterex.sdk.account.views.WindowManager",
    };
    /**
     * Entries of {field, owner, first value}, filled by the first resetStatics() and reused
     * afterwards; being static, it outlives each test instance.
     */
    private static List<Object[]> snapshot;

    protected StubServer server;
    protected ActivityController<OverrideActivity> controller;
    protected OverrideActivity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void startServerAndActivity() throws Exception {
        // install() sets its own default handler (RumTest finds a CrashCollectionHandler there),
        // so the one seen here is put back in stopServer().
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        resetStatics();
        server = new StubServer(GAME_ID, GAME_KEY).start();
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** Launches OverrideActivity on a device that has an Android id. */
    protected OverrideActivity launch() {
        // Set before the activity is built, so any read of the Android id during launch already
        // sees it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup() takes the activity through create, start, resume and visible, so the game is
        // running when a test begins.
        controller = Robolectric.buildActivity(OverrideActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The app is closed and started again in a new process. */
    protected void relaunch() throws Exception {
        // The old activity is paused, stopped and destroyed first, so the SDK sees those lifecycle
        // calls before statics are reset.
        controller.pause().stop().destroy();
        resetStatics();
        launch();
    }

    /** install() through the Unity wrapper against the stubs/ server, waiting for its answer. */
    protected String install() {
        // Names the game object for the SDK's Unity messages and makes the stub server's base URL
        // the backup config endpoint.
        ObterexSdkWrapper.setGameObject("Game");
        ObterexSdkWrapper.setConfigEndPointBackUp(server.base());
        ObterexSdkWrapper.install(activity, GAME_ID, GAME_KEY, "sandbox");
        // Both outcomes arrive as UnitySendMessage calls, so this pumps the looper until either
        // method has a message; after 10 s it fails with "timed out".
        waitFor(() -> message("OnObterexSdkInstallSuccess") != null || message("OnObterexSdkInstallError") != null);
        // Returns "success", or the error message's payload.
        return message("OnObterexSdkInstallSuccess") != null ? "success" : message("OnObterexSdkInstallError");
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so one that already holds returns without
        // idling. Each failing round runs pending main-looper tasks and sleeps 10 ms, so other
        // threads can post theirs.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of an early return.
                throw new AssertionError(e);
            }
        }
    }

    /** The payload of the last UnitySendMessage to this method, or null. */
    protected static String message(String method) {
        String found = null;
        // Holds the list's lock while walking it, so code that locks the same list cannot add a
        // message mid-walk.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // m[1] is the method and m[2] the payload. The walk does not stop at a match, so
                // the last one wins: two OnObterexSdkInstallError messages yield the second's
                // payload.
                if (m[1].equals(method)) found = m[2];
            }
        }
        return found;
    }

    /** The events the log endpoint received under this tag. */
    protected List<JSONObject> logged(String tag) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // The endpoint answers with one JSON object per line; empty lines, such as the one after a
        // final newline, are skipped.
        try (InputStream in = new URL(server.base() + "/log?tag=" + tag).openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty()) events.add(new JSONObject(line));
            }
        }
        return events;
    }

    /** Logged events of this tag with this name, waiting until at least count arrived. */
    protected List<JSONObject> awaitLogged(String tag, String event, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round rereads the whole log, so found holds every matching event, not only new
            // ones.
            found.clear();
            for (JSONObject e : logged(tag)) {
                if (event.equals(e.optString("event"))) found.add(e);
            }
            // No failure on timeout: after 10 s it returns what it has and leaves the shortfall to
            // the caller's assertion. A count of 0 returns after the first read.
            if (found.size() >= count || System.currentTimeMillis() > end) return found;
            // Pumping the main looper lets queued SDK work, such as sending events, move on
            // between reads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void resetStatics() throws Exception {
        // Messages left from the previous process would otherwise satisfy install()'s wait at
        // once.
        UnityPlayer.messages.clear();
        // Only the first run records; later runs only restore.
        if (snapshot == null) {
            snapshot = new ArrayList<>();
            for (String name : STATEFUL) {
                // Class.forName loads and initializes each class, so the recorded values are those
                // left by its static initializer, or by any earlier use in this JVM.
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    Object value = take(f, null);
                    // A final static holding an SDK object is treated as a singleton. Because the
                    // final field itself is not set back, its instance fields are recorded with it
                    // as owner, up through every com.obterex superclass.
                    if (value != null && Modifier.isFinal(f.getModifiers())
                            && value.getClass().getName().startsWith("com.obterex")) {
                        for (Class<?> c = value.getClass(); c.getName().startsWith("com.obterex"); c = c.getSuperclass()) {
                            for (Field g : c.getDeclaredFields()) {
                                if (!Modifier.isStatic(g.getModifiers())) take(g, value);
                            }
                        }
                    }
                }
            }
        }
        for (Object[] saved : snapshot) {
            Field f = (Field) saved[0];
            // The value in use now, which for a non-final field may be another object than the
            // recorded one.
            Object current = f.get(saved[1]);
            // Stops a Volley queue still in use, so it stops handling the previous run's requests.
            if (current instanceof com.android.volley.RequestQueue) ((com.android.volley.RequestQueue) current).stop();
            // Recorded collections and maps are emptied in place. For a final field this is the
            // only reset; for a non-final one it empties the object about to be put back. Example:
            // a static map filled during a test is cleared, then assigned to its field again.
            if (saved[2] instanceof Collection) ((Collection<?>) saved[2]).clear();
            if (saved[2] instanceof Map) ((Map<?, ?>) saved[2]).clear();
            // Final fields keep their object; only non-final ones get their first value back.
            if (!Modifier.isFinal(f.getModifiers())) f.set(saved[1], saved[2]);
        }
    }

    /** Records a field's first value: {field, owner (null if static), value}. */
    private static Object take(Field f, Object owner) throws Exception {
        // Makes private fields readable now and writable later from resetStatics.
        f.setAccessible(true);
        Object value = f.get(owner);
        snapshot.add(new Object[]{f, owner, value});
        return value;
    }
}
