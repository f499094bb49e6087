import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.galvozo.overrideplugin.OverrideActivity;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexHelpshiftWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The start: does the Unity game's part and no more. It starts the stubs/ server, launches
 * OverrideActivity under Robolectric, calls the unity3d wrappers as the game's scripts would and
 * prints what UnitySendMessage received and what reached the log endpoint.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer("1001", "game-key").start();
        ActivityController<OverrideActivity> game = Robolectric.buildActivity(OverrideActivity.class);
        // The device's own id, as a phone has one.
        Settings.Secure.putString(game.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        game.setup();

        ObterexSdkWrapper.setGameObject("ObterexSdk");
        ObterexSdkWrapper.setConfigEndPointBackUp(server.base());
        ObterexSdkWrapper.install(game.get(), "1001", "game-key", "sandbox");
        runUntil(() -> !UnityPlayer.messages.isEmpty());
        ObterexSdkWrapper.setGameLanguage(ObterexSdk.ObterexLanguage.English.ordinal());
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.logUserInfoUpdate("s1", "hero-7", "Hero", "12", "3", false);
        ObterexSdkWrapper.startGameServer();
        ObterexHelpshiftWrapper.setGameObject("ObterexHelpshift");
        ObterexHelpshiftWrapper.setDelegate();
        ObterexHelpshiftWrapper.RequestUnreadMessageCount(true);
        // This device has no Google Play store, so the billing helper answers that it can't start.
        ObterexGoogleiabWrapper.setGameObject("ObterexGoogleiab");
        ObterexGoogleiabWrapper.startHelper();
        runUntil(() -> false);
        ObterexSdkWrapper.endGameServer();
        game.pause().stop().destroy();
        runUntil(() -> false);

        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + m[0] + ", " + m[1] + ", " + m[2] + ")");
        }
        for (String tag : new String[]{"vf_bi.core", "vf_bi.custom", "vf_rum"}) {
            try (InputStream in = new URL(server.base() + "/log?tag=" + tag).openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isEmpty()) System.out.println("log " + tag + ": " + line);
                }
            }
        }
        server.stop();
    }

    /** Lets the main looper deliver replies until the condition holds, or 3 s pass. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
