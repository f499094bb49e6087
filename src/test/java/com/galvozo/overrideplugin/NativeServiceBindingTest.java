/*
 * Runs NativeServiceBinding under Robolectric against the base class's activity and test server.
 * Results are checked through the calls recorded in UnityPlayer.messages, the alert dialogs, the
 * activities started, the logs, and the system services. installed() and payAt() build the common
 * payment path. The tests cover the gateway page and the player refresh when it closes, a gateway
 * server that refuses or is down, a pending purchase found after relaunch, device queries,
 * downloads, keyboard height, purchase results and notifications.
 */
package com.galvozo.overrideplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.payment.thirdparty.views.WebviewWindow;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game activity's native helpers, called as the game's scripts call them. */
public class NativeServiceBindingTest extends SdkTestBase {

    /**
     * Counts recorded Unity calls whose method name, at index 1 of each entry, equals method. The
     * list is locked while scanning so the count cannot be taken while another thread holding the
     * lock changes it.
     */
    private static int count(String method) {
        int n = 0;
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) if (m[1].equals(method)) n++;
        }
        return n;
    }

    private static void idle() {
        // Broadcast receivers run on the main looper, so idling it delivers pending broadcasts
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK installed and a player logged in, as the game does before it offers payment. */
    private NativeServiceBinding installed() {
        assertEquals("success", install());
        NativeServiceBinding binding = new NativeServiceBinding();
        // The installed callback runs before the login; the uid "10001" logged in here is the one
        // the payment URL later carries.
        binding.onObterexSDKInstalled();
        ObterexSdkWrapper.logUserLogin("10001");
        return binding;
    }

    /** Shows the gateways, picks one and opens the page that the helper started. */
    private ActivityController<WebviewWindow> payAt(NativeServiceBinding binding, int gateway) {
        // Clearing old dialogs makes the latest dialog the one this call shows, not one left from
        // an earlier step.
        ShadowAlertDialog.reset();
        binding.onObterexThirdPartyPaymentCalled("player-7");
        // The gateway dialog appears only after the server answers, so the helper polls until it
        // is shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(gateway);
        // Takes the intent the item click started; checking its class fails early if the click
        // opened anything other than the payment page.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewWindow.class.getName(), page.getComponent().getClassName());
        // setup() runs create, start and resume, so the page has loaded its URL before the caller
        // inspects it.
        return Robolectric.buildActivity(WebviewWindow.class, page).setup();
    }

    @Test
    public void thirdPartyPaymentOpensTheChosenGatewayAndClosingRefreshesPlayerData() throws Exception {
        NativeServiceBinding binding = installed();
        ActivityController<WebviewWindow> window = payAt(binding, 1);
        TextView title = window.get().findViewById(com.wellaza.valiantforce.R.id.textView_webtitle);
        assertEquals("E-wallet", title.getText().toString());
        String url = shadowOf((WebView) window.get().findViewById(com.wellaza.valiantforce.R.id.webView)).getLastLoadedUrl();
        // The URL is built from the server base, the app id from the server's payment config, the
        // logged-in uid, and the argument "player-7" passed through as through_cargo.
        assertEquals(server.base() + "/payment/thirdparty/wallet?appid=vf_thirdparty&uid=10001&through_cargo=player-7", url);
        // Opening the URL checks that the test server really serves the gateway page, not just
        // that a URL was built.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("nothing is paid"));
        }

        window.get().findViewById(com.wellaza.valiantforce.R.id.fp__payment_close_button).performClick();
        assertTrue(window.get().isFinishing());
        // The refresh is counted after the full pause, stop and destroy, so it is sent during the
        // page's teardown.
        window.pause().stop().destroy();
        assertEquals(1, count("RefreshPlayerData"));

        window = payAt(binding, 0);
        // This time the page is left without the close button; pausing alone finishes it, and the
        // count rising to 2 shows that this path refreshes the player too.
        window.pause();
        assertTrue(window.get().isFinishing());
        window.stop().destroy();
        assertEquals(2, count("RefreshPlayerData"));
    }

    @Test
    public void gatewayServerRefusingOrDownShowsTheAlertAndTheLoaderError() throws Exception {
        NativeServiceBinding binding = installed();
        // The payment server no longer knows the app id that the game was given.
        server.config().getJSONObject("payment").getJSONObject("thirdparty").put("payment_app_id", "renamed");
        binding.onObterexThirdPartyPaymentCalled("player-7");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(alert).getTitle().toString());
        // A refusing server gives both the "Oops!" alert and the NonSuccess error in the
        // ObterexThirdparty log.
        assertTrue(loggedError("NonSuccessGetLocalPackagesResponse"));

        ShadowAlertDialog.reset();
        // With the server stopped the request itself fails, so the test waits on the logged error
        // rather than on a dialog, then reads the message of the alert that followed.
        server.stop();
        binding.onObterexThirdPartyPaymentCalled("player-7");
        waitFor(() -> loggedError("ErrorSendingGetLocalPackagesRequest"));
        assertEquals("Payment is unavailable at this moment. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static boolean loggedError(String error) {
        // Matches any substring of a message logged under the ObterexThirdparty tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ObterexThirdparty")) {
            if (item.msg.contains(error)) return true;
        }
        return false;
    }

    @Test
    public void purchaseLeftPendingIsFoundOnceAtTheNextStart() throws Exception {
        // The payment page is opened and never closed, which leaves the purchase pending when the
        // app relaunches.
        payAt(installed(), 0);
        relaunch();
        new NativeServiceBinding().onObterexSDKInstalled();
        assertEquals(1, count("RefreshPlayerData"));
        relaunch();
        new NativeServiceBinding().onObterexSDKInstalled();
        // count only ever adds up, so this 0 requires the recorded calls to be emptied between
        // launches; it shows the pending purchase is reported at one start only.
        assertEquals(0, count("RefreshPlayerData"));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        NativeServiceBinding binding = new NativeServiceBinding();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(binding.isExternalStorageMountedAndWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Only MEDIA_MOUNTED counts as writable; a read-only mount answers false but is still
        // reported by getExternalStorageState.
        assertFalse(binding.isExternalStorageMountedAndWritable());
        assertEquals(Environment.MEDIA_MOUNTED_READ_ONLY, binding.getExternalStorageState());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), binding.getAndroidExternalStorageFolder());
        assertEquals(activity.getFilesDir().getAbsolutePath(), binding.getAndroidInternalStorageFolder());
        // This expects the default locale of the test run, written as language and country joined
        // by an underscore.
        assertEquals("en_US", binding.getCurrentLanguage());
        // The app's own package counts as installed, and an unknown name does not.
        assertTrue(binding.IsAppInstalled("com.wellaza.valiantforce"));
        assertFalse(binding.IsAppInstalled("com.example.absent"));
        assertEquals("1.0", binding.getBundleVersion());
        // The app as installed: signed with one certificate.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.wellaza.valiantforce").signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // The bytes of the single signature set on the package info come back unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, binding.getSig());
        binding.copyToClipboard("REF-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must be the first item of the primary clip.
        assertEquals("REF-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void concurrentDownloadsEachReportTheirOwnCompletionOrFailure() {
        NativeServiceBinding binding = new NativeServiceBinding();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String dir = activity.getFilesDir() + "/bundles";
        // Two downloads are queued at once; the download manager numbers them 0 and 1 in the order
        // they are queued, and the assertions below rely on that.
        binding.downloadInBackground("http://cdn.example/a.bundle", dir, "a.bundle");
        binding.downloadInBackground("http://cdn.example/b.bundle", dir, "b.bundle");
        assertEquals("Downloading...", shadowOf(shadowOf(dm).getRequest(0)).getDescription());

        // b ends first, failed; a is still running
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        // Download b is failed first while a still runs; the broadcast names id 1, and the failure
        // must carry b's URL only.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals(1, count("DownloadFailed"));
        assertEquals("http://cdn.example/b.bundle", message("DownloadFailed"));

        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals("http://cdn.example/a.bundle", message("DownloadCompleted"));
        // Completing a sends DownloadCompleted with a's own URL, and the failure count staying at
        // 1 shows that neither download was reported twice.
        assertEquals(1, count("DownloadFailed"));
    }

    @Test
    public void keyboardShownAndHiddenAreSentToUnity() {
        // Constructing the binding is enough to put its layout listener on the activity's decor
        // view.
        new NativeServiceBinding();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        android.view.View decor = activity.getWindow().getDecorView();
        // The first layout pass records the full height; shrinking the display by 200 pixels and
        // laying out again reports a keyboard of size "200".
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        display.setHeight(decor.getHeight() - 200);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("200", message("OnKeyboardSizeChanged"));
        display.setHeight(decor.getHeight());
        // Returning the display to its full height reports the keyboard as hidden.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(message("OnKeyboardHidden"));
    }

    @Test
    public void purchaseResultOfRequestCode10001IsForwardedAsPurchaseDetails() {
        new NativeServiceBinding();
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"vf_gems_100\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        // A different request code and a cancelled result are both ignored; only RESULT_OK under
        // 10001 forwards INAPP_PURCHASE_DATA, unchanged.
        activity.onActivityResult(10002, Activity.RESULT_OK, result);
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, result);
        assertNull(message("OnPurchaseDetails"));
        activity.onActivityResult(10001, Activity.RESULT_OK, result);
        assertEquals("{\"productId\":\"vf_gems_100\"}", message("OnPurchaseDetails"));
    }

    @Test
    public void notificationBroadcastPostsANotificationThatOpensTheGame() {
        // The extras give the title, the body, the notification id and the when time; idling below
        // runs the receiver.
        activity.sendBroadcast(new Intent(activity, NotificationReceiver.class).putExtra("title", "Raid")
                .putExtra("body", "Your energy is full").putExtra("id", 7).putExtra("when", 1000L));
        idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "id" extra, 7, becomes the id the notification is posted under.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Raid", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your energy is full", shadowOf(notification).getContentText().toString());
        assertEquals(1000L, notification.when);
        assertEquals(R.drawable.android_notify_msg, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification opens OverrideActivity, as the saved content intent shows.
        assertEquals(OverrideActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
