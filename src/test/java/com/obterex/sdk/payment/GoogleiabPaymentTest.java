/*
 * Runs the Google in-app billing flow against a BillingService bound where Play's billing service
 * would be. It checks what the Shop game object receives, what the test payment server gets and
 * which BI events are logged. Each test configures the store and server first, then installs, logs
 * in and starts the game server, calls startHelper and only then buys. Results arrive
 * asynchronously, so the helpers poll messages with waitFor. finishPurchaseScreen plays the part
 * of the store's purchase activity returning its result.
 */
package com.obterex.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestBase;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubbilling.BillingService;

/** Google in-app billing, run as the game's scripts run it through ObterexGoogleiabWrapper. */
public class GoogleiabPaymentTest extends SdkTestBase {

    /** Makes bindService reach the stand-in store, as a device with Google Play would. */
    private BillingService store(boolean paying) throws Exception {
        // With paying false, a purchase on this store ends as canceled (3104); with true it goes
        // through.
        BillingService store = new BillingService(activity);
        store.setPaying(paying);
        // Registering the store for the BillingService.BIND intent makes the SDK's bindService
        // connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingService.BIND, new ComponentName("com.android.vending", "Billing"), store);
        return store;
    }

    private void installAndLogIn() {
        assertEquals("success", install());
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexSdkWrapper.startGameServer();
    }

    private String startHelper() {
        // Clearing messages first lets the wait below see only this start's result, since an
        // earlier init message would otherwise satisfy it at once.
        UnityPlayer.messages.clear();
        ObterexGoogleiabWrapper.setGameObject("Shop");
        ObterexGoogleiabWrapper.startHelper();
        waitFor(() -> message("OnPaymentInitializeSuccess") != null || message("OnPaymentInitializeError") != null);
        // Returns whichever init message arrived: the product list as a JSON array on success, or
        // an error object on failure.
        return message("OnPaymentInitializeSuccess") != null ? message("OnPaymentInitializeSuccess")
                : message("OnPaymentInitializeError");
    }

    private static int purchaseError() throws Exception {
        waitFor(() -> message("OnPaymentPurchaseError") != null);
        return new JSONObject(message("OnPaymentPurchaseError")).getInt("errorCode");
    }

    /** The result the store's purchase screen gives back, handed to the activity as Android does. */
    private void finishPurchaseScreen(int resultCode) {
        // Takes the purchase screen the helper launched and hands its intent back as the result
        // data under request code 10001.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        activity.onActivityResult(10001, resultCode, screen);
    }

    @Test
    public void paymentInitializesAfterLoginWithListedAdaptersAndHelpersGetLifecycleCalls() throws Exception {
        // nosuch names no adapter and does not stop googleiab from coming up, but that happens
        // only once login enables the payment module.
        server.config().getJSONObject("payment").put("adapters", new JSONArray("[\"nosuch\", \"googleiab\"]"));
        store(false);
        assertEquals("success", install());
        assertFalse(ObterexSdk.isModuleEnabled("payment"));
        ObterexSdkWrapper.logUserLogin("10001");
        assertTrue(ObterexSdk.isModuleEnabled("payment"));
        assertTrue(ObterexGoogleiabHelper.getInstance().isHelperInitialized());

        startHelper();
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());
        // Logout and destroying the activity both make canMakePurchases false; after a new login,
        // startHelper must run again before it turns true.
        ObterexSdkWrapper.logUserLogout();
        assertFalse(ObterexGoogleiabWrapper.canMakePurchases());
        ObterexSdkWrapper.logUserLogin("10001");
        startHelper();
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());
        controller.pause().stop().destroy();
        assertFalse(ObterexGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void startHelperFailsWithoutBillingServiceAndListsProductsWithIt() throws Exception {
        installAndLogIn();
        // With no billing service bound, init fails with 3100 and a buy then fails at once with
        // 3101.
        assertEquals(3100, new JSONObject(startHelper()).getInt("errorCode"));
        assertFalse(ObterexGoogleiabWrapper.canMakePurchases());
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        assertEquals(3101, purchaseError());

        store(false);
        // Binding the store afterwards lets a second startHelper succeed with the store's two
        // products, in order.
        JSONArray products = new JSONArray(startHelper());
        assertEquals(2, products.length());
        assertEquals("vf_gems_550", products.getJSONObject(1).getString("productId"));
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());
    }

    @Test
    public void buyOnTheUnpaidStoreEndsCanceledAndLogsPaymentFail() throws Exception {
        store(false);
        installAndLogIn();
        startHelper();
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        assertEquals(3104, purchaseError());
        List<JSONObject> failed = awaitLogged("vf_bi.custom", "payment_fail", 1);
        // error_original google marks a failure on the store side, and the payment server is never
        // contacted.
        assertEquals("google", failed.get(0).getJSONObject("properties").getString("error_original"));
        assertTrue(server.payment().received().isEmpty());
    }

    @Test
    public void paidBuyIsVerifiedWithPriceAndServerThenConsumedAndLogged() throws Exception {
        BillingService store = store(true);
        server.payment().setPaying(true);
        installAndLogIn();
        startHelper();
        // The three-argument buy passes s7, which reaches the server as appservid; the
        // two-argument form sends none, as serverRefusalKeepsThePurchaseOwnedAndReportsIt checks.
        ObterexGoogleiabWrapper.buy("vf_gems_100", "s7", "cargo-2");
        finishPurchaseScreen(Activity.RESULT_OK);
        waitFor(() -> message("OnPaymentPurchaseSuccess") != null);

        assertEquals("{\"product_id\": \"vf_gems_100\", \"through_cargo\": \"cargo-2\"}", message("OnPaymentPurchaseSuccess"));
        Map<String, String> sent = server.payment().received().get(0);
        // Price, currency, server id, app id and the logged-in uid all travel with the
        // verification request.
        assertEquals("0.99", sent.get("amount"));
        assertEquals("USD", sent.get("currency_code"));
        assertEquals("s7", sent.get("appservid"));
        assertEquals("vf_googleiab", sent.get("appid"));
        assertEquals("10001", sent.get("uid"));
        // An empty purchase list shows the purchase was consumed after the server accepted it.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        JSONObject paid = awaitLogged("vf_bi.core", "payment", 1).get(0).getJSONObject("properties");
        assertEquals("0.99", paid.getString("amount"));
        // The BI processor name is googleiap, not googleiab.
        assertEquals("googleiap", paid.getString("payment_processor"));
    }

    @Test
    public void storeAndPurchaseScreenRefusalsGiveTheirErrors() throws Exception {
        store(true);
        installAndLogIn();
        startHelper();
        // An unknown product gives 3105, a canceled purchase screen gives 3104, and a buy right
        // after that gives 3106.
        ObterexGoogleiabWrapper.buy("vf_gems_none", "cargo");
        assertEquals(3105, purchaseError());
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        finishPurchaseScreen(Activity.RESULT_CANCELED);
        assertEquals(3104, purchaseError());
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        assertEquals(3106, purchaseError());
    }

    @Test
    public void serverRefusalKeepsThePurchaseOwnedAndReportsIt() throws Exception {
        BillingService store = store(true);
        installAndLogIn();
        startHelper();
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        finishPurchaseScreen(Activity.RESULT_OK);
        // Without setPaying on the server, the request is refused with 3003. Only one request is
        // sent, without appservid, and the purchase stays owned in the store.
        assertEquals(3003, purchaseError());
        assertEquals(1, server.payment().received().size());
        assertNull(server.payment().received().get(0).get("appservid"));
        assertEquals(1, store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals("server", awaitLogged("vf_bi.custom", "payment_fail", 1).get(0)
                .getJSONObject("properties").getString("error_original"));
    }

    @Test
    public void unreachableServerIsTriedThreeTimesThenReported() throws Exception {
        // The backup URL points at a loopback port with nothing listening; the test expects three
        // failed google-iab-request monitor events and then error 3000.
        server.config().getJSONObject("payment").getJSONObject("googleiab")
                .put("payment_server_url_backup", "http://127.0.0.1:1/payment/googleiab");
        store(true);
        installAndLogIn();
        startHelper();
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        finishPurchaseScreen(Activity.RESULT_OK);
        assertEquals(3000, purchaseError());
        int tries = 0;
        // awaitLogged waits for three events, and only those matching the service name and the
        // failure status are counted.
        for (JSONObject e : awaitLogged("vf_rum", "service_monitorin", 3)) {
            JSONObject p = e.getJSONObject("properties");
            if (p.getString("service_name").equals("google-iab-request") && p.getString("http_status").equals("failure")) tries++;
        }
        assertEquals(3, tries);
    }

    @Test
    public void replyWithoutStatusIsTriedThreeTimesThenReported() throws Exception {
        // An empty JSON reply has no status, so each of the three attempts fails, ending in 3000
        // with three requests received.
        server.payment().answer(new JSONObject());
        store(true);
        installAndLogIn();
        startHelper();
        ObterexGoogleiabWrapper.buy("vf_gems_100", "cargo");
        finishPurchaseScreen(Activity.RESULT_OK);
        assertEquals(3000, purchaseError());
        assertEquals(3, server.payment().received().size());
    }

    @Test
    public void purchasesStillOwnedAtTheNextStartAreVerifiedAndConsumed() throws Exception {
        BillingService store = store(true);
        installAndLogIn();
        startHelper();
        // The purchase screen is never finished here, so the purchase is still owned when the app
        // is relaunched.
        ObterexGoogleiabWrapper.buy("vf_gems_550", "cargo-9");
        relaunch();
        server.payment().setPaying(true);
        installAndLogIn();
        startHelper();
        // On the next launch, startHelper finds the owned vf_gems_550, verifies it at 4.99 with
        // its original cargo and consumes it.
        waitFor(() -> message("OnPaymentPurchaseSuccess") != null);
        assertEquals("{\"product_id\": \"vf_gems_550\", \"through_cargo\": \"cargo-9\"}", message("OnPaymentPurchaseSuccess"));
        assertEquals("4.99", server.payment().received().get(0).get("amount"));
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void paymentServerApiSendsThePurchaseRebuiltFromJsonAndNothingWithoutSignature() throws Exception {
        installAndLogIn();
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"vf_gems_100\",\"developerPayload\":\"c\",\"purchaseToken\":\"t\"";
        // The unsigned call must send nothing. The signed one sends signed_data, the purchase JSON
        // without signature and type; product_id comes from productId and through_cargo from
        // developerPayload.
        ObterexGoogleiabWrapper.paymentServerApi(purchase + ",\"type\":1}");
        ObterexGoogleiabWrapper.paymentServerApi(purchase + ",\"type\":1,\"signature\":\"sig\"}");
        waitFor(() -> !server.payment().received().isEmpty());
        Map<String, String> sent = server.payment().received().get(0);
        assertEquals("sig", sent.get("signature"));
        assertEquals("vf_gems_100", sent.get("product_id"));
        assertEquals("c", sent.get("through_cargo"));
        JSONObject signed = new JSONObject(sent.get("signed_data"));
        assertFalse(signed.has("signature") || signed.has("type"));
        assertEquals("GPA.1", signed.getString("orderId"));
        // The pause gives a late extra request time to show up before counting, and
        // paymentServerApi sends no purchase-success message to the game.
        Thread.sleep(300);
        assertEquals(1, server.payment().received().size());
        assertNull(message("OnPaymentPurchaseSuccess"));
    }
}
