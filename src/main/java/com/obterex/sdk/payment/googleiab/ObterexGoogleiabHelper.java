/*
 * Runs in-app purchases against the platform billing service and reports outcomes through a
 * delegate. initialize reads the public key, app id, product ids and verification server URL from
 * a config, possibly switching to a backup URL. startHelper then sets up the billing helper on a
 * worker thread, fetches product details in batches, marks the helper started and replays
 * unfinished purchases. A purchase from buy, a replayed one, or one rebuilt from JSON by
 * paymentServerApi goes to sendRequest, which posts it to the server in up to three attempts. When
 * a purchase sent with its callback flag is verified, consumePurchase consumes it and reports
 * success. The single instance shares iabHelper, helperStarted, the price map and the retry
 * counter across these steps.
 */
package com.obterex.sdk.payment.googleiab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the one instance through getInstance and must call initialize before startHelper,
 * because startHelper uses the public key and getProductsInfo uses the product ids that initialize
 * stores.
 */
public class ObterexGoogleiabHelper extends BasePaymentHelper {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();
    /**
     * Must be set before startHelper or buy, because the setup, product, purchase and consume
     * callbacks call it directly; only sendRequest checks it for null.
     */
    private ObterexPayment.Delegate delegate;

    /**
     * Built anew by each startHelper call and set to null by onUserLogout and onDestroy, which
     * also clear helperStarted.
     */
    private IabHelper iabHelper;
    private String base64EncodedPublicKey;
    /**
     * Becomes true only after product details have been fetched, and is cleared on logout or
     * destroy; buy and canMakePurchases both depend on it.
     */
    private boolean helperStarted;

    private String paymentAppId;
    private String paymentServerUrl;
    /**
     * Taken from the config key "products"; getProductsInfo sends these ids to the billing service
     * in batches of 20.
     */
    private JSONArray productIds;
    /**
     * Replaced by a fresh array on each successful product fetch and handed to
     * onInitializeSuccess.
     */
    private JSONArray skuDetails;
    /**
     * Set only by the three-argument buy and kept for later purchases; sendRequest adds it as
     * appservid whenever it is non-null.
     */
    private String requestServerId;
    /**
     * Read from send_facebook_purchase; when true, consumePurchase also logs the price of each
     * consumed product that has a known price, through a helper class loaded by name.
     */
    private boolean isFacebookPurchase = false;

    public static ObterexGoogleiabHelper getInstance() {
        return ObterexGoogleiabHelper.instance;
    }

    /**
     * Price of one product in whole currency units, together with its currency code, as parsed in
     * getSkuDetails.
     */
    private class SKU {
        double amount;
        String currencyCode;
        SKU(double amount, String currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Number of sends already made for each Purchase object; sendRequest removes the entry once a
     * response is parsed or the attempts run out.
     */
    HashMap<Purchase, Integer> resendCounter = new HashMap<Purchase, Integer>();
    /**
     * Filled by getSkuDetails and keyed by productId; sendRequest uses it to add amount and
     * currency_code, and consumePurchase uses it for the social purchase log.
     */
    private HashMap<String, SKU> skus = new HashMap<String, SKU>();
    /**
     * Item type for product queries, and the default item type when paymentServerApi rebuilds a
     * purchase.
     */
    private static final String PRODUCT_TYPE = "inapp";
    /**
     * Billing API version passed with every getSkuDetails call.
     */
    private static final int API_VERSION = 3;

    /**
     * sendRequest gives up and reports FailedToConnectPaymentServer when the stored count for a
     * purchase reaches this value.
     */
    private static final int RESEND_TIME = 3;
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult hands every activity result to
     * the helper.
     */
    private static final int RC_REQUEST = 10001;
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();

    /**
     * Returns early once helperInitialized is set. A missing required key makes getString or
     * getJSONArray throw before the flag is set, so a later call tries again from the start.
     */
    @Override
    public synchronized void initialize(JSONObject initConfig) throws Exception
    {
        if (isHelperInitialized()) {
            return;
        }

        base64EncodedPublicKey = initConfig.getString("base64_encoded_public_key");
        paymentAppId = initConfig.getString("payment_app_id");

        paymentServerUrl = initConfig.getString("payment_server_url");

        // The backup defaults to the primary URL, so switching to it below changes nothing when
        // payment_server_url_backup is absent.
        String paymentServerUrlBackUp = paymentServerUrl;
        if (initConfig.has("payment_server_url_backup")) {
            paymentServerUrlBackUp = initConfig.getString("payment_server_url_backup");
        }

        productIds = initConfig.getJSONArray("products");

        if (initConfig.has("send_facebook_purchase")) {
            isFacebookPurchase = initConfig.getBoolean("send_facebook_purchase");
        }

        // Backup switching applies only when a backup config endpoint is set. If the backup flag
        // is on, the backup URL is used directly. Otherwise it is used only when the primary host
        // fails a ping. A config without a backup URL keeps the primary one.
        if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
            // The ping runs on the calling thread, so initialize waits for it to finish.
            if(RuntimeConstantsUtils.isUseBackup()){
                //使用备用地址
                paymentServerUrl = paymentServerUrlBackUp;
            }else {
                // fall back to the backup url when the payment host is not reachable
                String[] host = paymentServerUrl.split("/");
                if(host.length > 2){
                    Log.e("payment_debug", "payment host:" + host[2]);
                    boolean isAvalid = SystemUtil.ping(host[2]);
                    Log.e("payment_debug", "payment isAvalid:" + isAvalid);
                    if(!isAvalid){
                        paymentServerUrl = paymentServerUrlBackUp;
                    }
                }
            }
        }
        Log.e("payment_debug", "payment finally url:" + paymentServerUrl);

        // Both fields come from BasePaymentHelper. The flag is set last, so it marks only a config
        // that was read all the way through.
        helperConfig = initConfig;
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases()
    {
        // True only between a successful product fetch and the next logout or destroy.
        return helperStarted;
    }

    public void setDelegate(ObterexPayment.Delegate delegate)
    {
        this.delegate = delegate;
        LogUtil.LogToFile(null, "setDelegate", LOG_TAG);
    }

    /**
     * Needs a current activity, both for the helper and for the main looper. Each call replaces
     * iabHelper, so callers should start the helper once per session.
     */
    public void startHelper()
    {
        LogUtil.LogToFile(null, "startHelper", LOG_TAG);
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        iabHelper = new IabHelper(currentActivity, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);

        // The handler posts results back to the main thread, so delegate callbacks from setup run
        // on the UI thread.
        final Handler handler = new Handler(currentActivity.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(final IabResult result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (result.isSuccess()) {
                                        // Setup succeeded; product details are fetched next on a
                                        // thread of their own.
                                        getProductsInfo();
                                    } else {
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Failed to start helper");
                            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Its results go through skuDetails, helperStarted and the delegate rather than through the
     * return value, which is null. Batches that fail inside getSkuDetails are only logged, so the
     * start can still succeed with fewer products.
     */
    private JSONArray getProductsInfo()
    {
        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final Handler handler = new Handler(currentActivity.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    ArrayList<String> productIdsArray = new ArrayList<String>();
                    JSONArray productsInfo = new JSONArray();

                    // Ids are grouped into batches of at most 20. For example, 45 ids give calls
                    // with 20 and 20 ids here, and the last 5 ids go in the call after the loop.
                    for (int i = 0; i < productIds.length(); i++) {
                        productIdsArray.add(productIds.getString(i));
                        if (productIdsArray.size() == 20) {
                            // getSkuDetails appends to the shared productsInfo. The list is
                            // cleared afterwards because it is reused for the next batch.
                            getSkuDetails(productsInfo, productIdsArray);
                            productIdsArray.clear();
                        }
                    }
                    // Sends the remaining ids. When the id count is a multiple of 20, nothing is
                    // left and this call is skipped.
                    if (productIdsArray.size() != 0) {
                        getSkuDetails(productsInfo, productIdsArray);
                    }

                    Log.i(LOG_TAG, "Retrieved products information, count: " + productsInfo.length());
                    Log.i(LOG_TAG, productsInfo.toString(2));

                    try {
                        // A new array on each start, so repeated starts do not pile up duplicate
                        // entries.
                        skuDetails = new JSONArray();
                        for (int i = 0; i < productsInfo.length(); i++) {
                            skuDetails.put(productsInfo.get(i));
                        }

                        // The outcome is posted to the main thread so the delegate hears about the
                        // start there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (skuDetails == null) {
                                    Log.e(LOG_TAG, "Could not retrieve products info, failed to start helper");
                                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                } else {
                                    // Set before onInitializeSuccess, so a buy issued from inside
                                    // that callback passes the helperStarted check.
                                    helperStarted = true;
                                    Log.i(LOG_TAG, "Helper started");
                                    if (skuDetails != null) {
                                        delegate.onInitializeSuccess(skuDetails);
                                        // Unfinished purchases are replayed only after the
                                        // delegate has received the product list.
                                        checkOngoingPurchases();
                                    } else {
                                        Log.e(LOG_TAG, "Failed to retrieve products information");
                                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Unlike the posted callbacks, this error and the one below reach the
                        // delegate on the worker thread.
                        delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
                }
            }
        }).start();

        return null;
    }

    /**
     * Makes a blocking call to the billing service binder, so it runs only on getProductsInfo's
     * worker thread. It adds each returned detail object to productsInfo and records parsed prices
     * in skus.
     */
    private void getSkuDetails(final JSONArray productsInfo, ArrayList<String> productsIds)
    {
        String packageName = DeviceUtils.getPackageName(ContextUtils.getCurrentActivity());
        Bundle querySkus = new Bundle();

        // The billing service reads the product ids under the ITEM_ID_LIST key.
        querySkus.putStringArrayList("ITEM_ID_LIST", productsIds);

        try {
            Bundle skuDetailsReply = iabHelper.mService.getSkuDetails(
                    API_VERSION, packageName, PRODUCT_TYPE, querySkus);

            // A RESPONSE_CODE of 0 is success in the billing API. Any other code drops this batch
            // and only logs it.
            if (skuDetailsReply.getInt("RESPONSE_CODE") == 0) {
                // DETAILS_LIST holds JSON strings. The list's toString joins them as "[{...},
                // {...}]", which parses back as a JSON array.
                JSONArray skuDetailsArr = new JSONArray(skuDetailsReply.get("DETAILS_LIST").toString());
                for (int i = 0; i < skuDetailsArr.length(); i++) {
                    // Each detail is added before its price is parsed, so a product with missing
                    // price fields is still listed but does not appear in skus.
                    productsInfo.put(skuDetailsArr.get(i));
                    try {
                        String productId = skuDetailsArr.getJSONObject(i).getString(
                                "productId");
                        long amountMicros = skuDetailsArr.getJSONObject(i).getLong(
                                "price_amount_micros");
                        String currencyCode = skuDetailsArr.getJSONObject(i).getString(
                                "price_currency_code");
                        // Converts micros to whole units; for example, 1990000 micros becomes
                        // 1.99.
                        skus.put(productId, new SKU(amountMicros / 1000000.0, currencyCode));
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.toString());
                    }
                }
            } else {
                Log.e(LOG_TAG, "Failed to retrieve products information.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // try to send unfinished purchase, once helper started
    private void checkOngoingPurchases()
    {
        try {
            // Clears the helper's async-in-progress state before starting the query. buy and
            // consumePurchase do the same before their operations.
            iabHelper.flagEndAsync();
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv)
                {
                    if (result.isSuccess()) {
                        // Each owned purchase that has not been consumed is resent with its
                        // callback flag set, so a verified one is consumed and reported through
                        // onPurchaseSuccess. A failed inventory query is ignored.
                        List<Purchase> purchases = inv.getAllPurchases();
                        if (purchases.size() > 0) {
                            Log.i(LOG_TAG, "Unfinished purchase found, try to consume");

                            for (final Purchase purchase : purchases) {
                                sendRequest(purchase, true);
                            }
                        } else {
                            Log.i(LOG_TAG, "Cool, no unfinished purchase found");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result arrives later through the listener. The purchase is verified by the server first,
     * and only then consumed and reported.
     */
    public void buy(String productId, String through_cargo)
    {
        JSONObject logJson = new JSONObject();
        try {
            logJson.put("productId", productId);
            logJson.put("throughCargo", through_cargo);
            logJson.put("serverId", requestServerId);
            LogUtil.LogToFile(logJson.toString(), "buy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Before a successful start the purchase flow never launches, and the error is reported at
        // once.
        if (!helperStarted) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
        } else {
            Activity currentActivity = ContextUtils.getCurrentActivity();
            try {
                IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener () {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isSuccess()) {
                            final Purchase succPurchase = purchase;
                            // Verifies on the server with needCallback set, so a verified purchase
                            // goes on to consumePurchase.
                            sendRequest(succPurchase, true);
                        } else {
                            ObterexError errorType = ObterexError.GoogleIabFailedToBuy;
                            // Maps billing response codes to SDK errors: 1 and -1005 give
                            // GoogleIabUserCanceled, 4 gives GoogleIabItemUnavailable, 7 gives
                            // GoogleIabAlreadyOwned, and anything else gives GoogleIabFailedToBuy.
                            switch (result.getResponse())
                            {
                                case 1:
                                case -1005:
                                    errorType = ObterexError.GoogleIabUserCanceled;
                                    break;
                                case 4:
                                    errorType = ObterexError.GoogleIabItemUnavailable;
                                    break;
                                case 7:
                                    errorType = ObterexError.GoogleIabAlreadyOwned;
                                    break;
                                default:
                                    errorType = ObterexError.GoogleIabFailedToBuy;
                                    break;
                            }

                            JSONObject logJson = new JSONObject();
                            try {
                                logJson.put("error_original", "google");
                                logJson.put("errorMessage", errorType.getErrorMsg());
                                logJson.put("type","googleiap");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // No product or order ids are passed, because a failed purchase
                            // carries none; the log holds only the mapped error text.
                            ObterexSdk.logPayment("", "", "", null, logJson);

                            delegate.onPurchaseError(errorType);
                        }
                    }
                };
                iabHelper.flagEndAsync();
                // through_cargo travels as the developer payload. sendRequest reads it back
                // through getDeveloperPayload and forwards it as through_cargo.
                iabHelper.launchPurchaseFlow(
                        currentActivity,
                        productId,
                        RC_REQUEST,
                        listener,
                        through_cargo
                );
            } catch (Exception e) {
                // Covers failures thrown while launching the flow itself, as opposed to failures
                // reported later to the listener.
                delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
            }

        }
    }

    public void buy(String productId, String serverId, String throughCargo)
    {
        Log.i(LOG_TAG, "buy with productId = " + productId +
                " serverId = " + serverId + " throughCargo = " + throughCargo);
        // Stored in the shared field, so later purchases made with the two-argument buy still send
        // this server id.
        requestServerId = serverId;
        buy(productId, throughCargo);
    }

    /**
     * Rebuilds a purchase from JSON and verifies it with needCallback false. The purchase is
     * therefore not consumed, and no success callback follows; the delegate hears only about
     * errors. A type of 0 selects "subs", and any other value selects "inapp".
     */
    public void paymentServerApi(int type, String json) {
        String itemType  = PRODUCT_TYPE;

        if (type == 0) {
            itemType = "subs";
        }

        // The log copy carries the chosen itemType. A parse failure here is only logged, and the
        // second parse below then fails the same way.
        JSONObject logJson = null;
        try {
            logJson = new JSONObject(json);
            logJson.put("itemType", itemType);
            LogUtil.LogToFile(logJson.toString(), "paymentServerApi", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject purchaseInfo = null;
        try {
            purchaseInfo = new JSONObject(json);
            // A missing signature throws JSONException here, which ends the method without sending
            // anything.
            String signature = purchaseInfo.getString("signature");
            String jsonPurchaseInfo = null;
            if (purchaseInfo.has("signature"))
            {
                // Signature and type are removed, so the remaining object becomes the original
                // JSON that sendRequest sends as signed_data. For example,
                // {"orderId":"a","signature":"s","type":1} leaves {"orderId":"a"}.
                purchaseInfo.remove("signature");
            }
            if(purchaseInfo.has("type"))
            {
                purchaseInfo.remove("type");
            }
            jsonPurchaseInfo = purchaseInfo.toString();
            Log.e(LOG_TAG, "jsonPurchaseInfo:" + jsonPurchaseInfo);
            Purchase purchase = new Purchase(itemType, jsonPurchaseInfo, signature);
            final Purchase recoveredPurchase = purchase;
            sendRequest(recoveredPurchase, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /// Send request to obterex server to verify the purchase.
    /// If the request fails, it will try to send again.
    /// After 3 times trial, it will call delegate's onPurchaseError.
    private void sendRequest(final Purchase purchase, final boolean needCallback)
    {
        // Attempt trace: the first call reads 0 and stores 1, and the next two failures store 2
        // and 3. A fourth call reads 3 and reports the error, so at most three posts are made.
        int resendTime = 0;
        if(resendCounter.containsKey(purchase)) {
            resendTime = resendCounter.get(purchase);
        }
        if (resendTime == RESEND_TIME) {
            Log.e(LOG_TAG, "Send request failed");
            resendCounter.remove(purchase);
            if(delegate != null) {
                delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
            }
        } else {
            // The count is raised before posting, so retries started from the callbacks see the
            // updated value.
            resendCounter.put(purchase, resendTime + 1);

            String productId = purchase.getSku();
            String signature = purchase.getSignature();
            String signedData = purchase.getOriginalJson();
            String throughCargo = purchase.getDeveloperPayload();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("appid", paymentAppId);

            // Needs a logged-in user, because the request carries that user's uid.
            params.put("uid", ContextUtils.getCurrentUser().getUid());
            params.put("product_id", productId);
            params.put("signature", signature);
            params.put("signed_data", signedData);
            params.put("through_cargo", throughCargo);
            // Present only when a server id was given through the three-argument buy at some
            // point.
            if(requestServerId != null)
                params.put("appservid", requestServerId);

            // Price fields are sent only for products whose details were fetched; for example, an
            // amount of 1.99 is sent as "1.99".
            if (skus.containsKey(productId)) {
                params.put("amount", "" + skus.get(productId).amount);
                params.put("currency_code", skus.get(productId).currencyCode);
            }

            Log.i(LOG_TAG, "Buy sendRequest parameters = " + params.toString());

            // Captured once so that both callbacks trace the URL and start time of this particular
            // attempt.
            final String rumServiceUrl = paymentServerUrl;
            final String rumRequestId = UUID.randomUUID().toString();
            final long rumRequestTs = System.currentTimeMillis();

            ObterexJsonRequest request = new ObterexJsonRequest(paymentServerUrl, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try {
                                int status = response.getInt("status");
                                // A status of 1 means the server accepted the purchase. Any other
                                // status reports UnsuccessfulPaymentResponsedata and is not
                                // retried.
                                if (status == 1) {
                                    JSONObject purchaseData = response.getJSONObject("data");
                                    Log.i(LOG_TAG, "Request sent, try to consume purchase");
                                    if(needCallback) {
                                        consumePurchase(purchase, purchaseData);
                                    }
                                } else {
                                    Log.e(LOG_TAG, "Failed to send request");
                                    JSONObject logJson = new JSONObject();
                                    logJson.put("error_original", "server");
                                    logJson.put("type","googleiap");
                                    ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload(), null,  logJson);
                                    if(delegate != null) {
                                        delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                                    }
                                }
                                // The counter is cleared after any parsed response. A
                                // JSONException, such as a missing status or data field, skips
                                // this line and retries instead.
                                resendCounter.remove(purchase);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "Send request failed, try to re-send");
                                e.printStackTrace();

                                // The retry runs through sendRequest again, which raises the
                                // counter; when the attempts are used up, it reports the error.
                                sendRequest(purchase, needCallback);

                            } finally {
                                // Runs after any retry has been queued. Every HTTP response is
                                // traced as "success", including one with a status other than 1.
                                final long rumResponseTs = System.currentTimeMillis();
                                // Latency is measured in milliseconds from the moment this attempt
                                // was built.
                                final int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                                final int rumResponseSize = response.length();

                                ObterexRum.getInstance().traceServiceMonitoring(
                                        "google-iab-request",
                                        rumServiceUrl,
                                        "success",
                                        rumRequestLatency,
                                        0,
                                        rumResponseSize,
                                        "",
                                        rumRequestId,
                                        "sdk",
                                        rumRequestTs,
                                        rumResponseTs);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Log.e(LOG_TAG, "Send request failed, try to re-send");
                            error.printStackTrace();
                            Log.e(LOG_TAG, "Send request failed:" + error.getMessage());
                            // Network failures retry at once, with no delay, until the attempt
                            // limit is reached.
                            sendRequest(purchase, needCallback);

                            final long rumResponseTs = System.currentTimeMillis();
                            final int rumRequestLatency = (int) (rumResponseTs - rumRequestTs);
                            final int rumResponseSize = 0;

                            ObterexRum.getInstance().traceServiceMonitoring(
                                    "google-iab-request",
                                    rumServiceUrl,
                                    "failure",
                                    rumRequestLatency,
                                    0,
                                    rumResponseSize,
                                    "",
                                    rumRequestId,
                                    "sdk",
                                    rumRequestTs,
                                    rumResponseTs);
                        }
                    });

            // The listeners above run when the request queued by NetworkUtils.add completes.
            NetworkUtils.add(request);
        }
    }

    /**
     * Called only after the server has accepted the purchase. purchaseData is the server's data
     * object, which is logged together with the consumed order.
     */
    private void consumePurchase(Purchase purchase, final JSONObject purchaseData)
    {
        try {
            iabHelper.flagEndAsync();
            iabHelper.consumeAsync(
                    purchase,
                    new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                            if (result.isSuccess()) {
                                final String productId = purchase.getSku();
                                String throughCargo = purchase.getDeveloperPayload();
                                try {
                                    // Tags the server data before it is logged, so payment logs
                                    // can tell billing purchases apart.
                                    purchaseData.put("type","googleiap");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                ObterexSdk.logPayment(purchase.getSku(), purchase.getOrderId(),purchase.getDeveloperPayload(),purchaseData,null);

                                // Runs only when the config enabled it and a price for the product
                                // is known from skus.
                                if (isFacebookPurchase && skus.containsKey(productId)) {
                                    String amount = String.valueOf(skus.get(productId).amount);
                                    String currency_code = skus.get(productId).currencyCode;
                                    try {
                                        // The helper is loaded by name, so it stays optional. Each
                                        // reflection failure is only logged, and the purchase is
                                        // still reported as a success.
                                        Class<?> FacebookHelperClass = Class.forName("com.obterex.sdk.social.facebook.ObterexFacebookHelper");
                                        Object obj = FacebookHelperClass.newInstance();
                                        Method logPurchase = FacebookHelperClass.getMethod("logPurchase", String.class, String.class, HashMap.class);
                                        // Passes the amount as a string such as "1.99", the
                                        // currency code and a null parameter map.
                                        logPurchase.invoke(obj, amount, currency_code, null);
                                    } catch (ClassNotFoundException e) {
                                        Log.e(LOG_TAG, "ObterexFacebookHelper module not support(ClassNotFoundException)");
                                    } catch (NoSuchMethodException e) {
                                        Log.e(LOG_TAG, "ObterexFacebookHelper module not support(NoSuchMethodException)");
                                    } catch (IllegalAccessException e) {
                                        Log.e(LOG_TAG, "ObterexFacebookHelper module not support(IllegalAccessException)");
                                    } catch (InvocationTargetException e) {
                                        Log.e(LOG_TAG, "ObterexFacebookHelper module not support(InvocationTargetException)");
                                    } catch (InstantiationException e) {
                                        Log.e(LOG_TAG, "ObterexFacebookHelper module not support(InstantiationException)");
                                    }
                                }
                                // Success is reported only after the server has accepted the
                                // purchase and it has been consumed.
                                delegate.onPurchaseSuccess(productId, throughCargo);
                                Log.i(LOG_TAG, "Purchase consumed");
                            } else {
                                // The purchase stays owned but not consumed, so
                                // checkOngoingPurchases finds it again on a later start and
                                // resends it.
                                delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
                                Log.e(LOG_TAG, "Failed to consume purchase");
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the consume call, such as when iabHelper has
            // already been disposed and set to null.
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
            Log.e(LOG_TAG, "Failed to consume purchase");
        }
    }

    @Override
    public void onUserLogout() {
        // Once the helper is disposed, buy reports an error until startHelper runs again.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            } finally {
                // Reset in finally so that state stays consistent even when dispose throws.
                iabHelper = null;
                helperStarted = false;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow started by launchPurchaseFlow completes only when its activity result
        // reaches the helper through this call.
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Same teardown as onUserLogout, so a destroyed host leaves no started helper behind.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            } finally {
                iabHelper = null;
                helperStarted = false;
            }
        }
    }

}
