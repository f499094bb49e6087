package com.obterex.sdk.payment.thirdparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.BasePaymentHelper;
import com.obterex.sdk.payment.thirdparty.util.OrderContext;
import com.obterex.sdk.payment.thirdparty.util.PLog;
import com.obterex.sdk.payment.thirdparty.views.WebviewWindow;
import com.obterex.sdk.payment.thirdparty.views.helper.GatewayAsyncLoader;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment helper of the "thirdparty" adapter: the player picks one of the payment server's
 * gateways and pays on its page in WebviewWindow. The order's through cargo (the player's id) is
 * kept in local storage while the page is open; one still stored at a later start belongs to a
 * purchase whose page never closed, and is reported as pending.
 */
public class ObterexThirdpartyHelper extends BasePaymentHelper {
    public interface Delegate {
        void onPurchaseFinished(String throughCargo);

        void onPendingPurchaseFound(String throughCargo);
    }

    private static final ObterexThirdpartyHelper instance = new ObterexThirdpartyHelper();
    private static final String KEY_THROUGH_CARGO = "fp__payment_thirdparty_through_cargo_tmp";

    private Delegate delegate;
    private String paymentServerUrl;
    private String paymentAppId;
    private String apiVersion;

    public static ObterexThirdpartyHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject initConfig) throws Exception {
        paymentServerUrl = initConfig.getString("payment_server_url");
        paymentAppId = initConfig.getString("payment_app_id");
        apiVersion = initConfig.getString("api_version");
        // The backup URL is taken as ObterexGoogleiabHelper takes it: when the backup config
        // endpoint is in use, or when the payment host does not answer a ping.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup()) && initConfig.has("payment_server_url_backup")) {
            String[] host = paymentServerUrl.split("/");
            if (RuntimeConstantsUtils.isUseBackup() || (host.length > 2 && !SystemUtil.ping(host[2]))) {
                paymentServerUrl = initConfig.getString("payment_server_url_backup");
            }
        }
        helperConfig = initConfig;
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        return helperInitialized;
    }

    public String getPaymentServerUrl() {
        return paymentServerUrl;
    }

    public String getPaymentAppId() {
        return paymentAppId;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /** Sets the delegate, and tells it of a purchase left pending by an earlier start. */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        String pendingCargo = LocalStorageUtils.retrieve(KEY_THROUGH_CARGO, null);
        if (pendingCargo != null && delegate != null) {
            LocalStorageUtils.wipe(KEY_THROUGH_CARGO);
            delegate.onPendingPurchaseFound(pendingCargo);
        }
    }

    /** Loads the gateways, lets the player pick one and opens its payment page. */
    public void show(final String playerId) {
        new GatewayAsyncLoader(new GatewayAsyncLoader.Delegate() {
            @Override
            public void onFinished(final JSONArray channelsInfo) {
                String[] names = new String[channelsInfo.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = channelsInfo.optJSONObject(i).optString("name");
                }
                new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                open(channelsInfo.optJSONObject(which), playerId);
                            }
                        }).show();
            }

            @Override
            public void onError(ObterexError error) {
                PLog.e("Gateways not loaded: " + error.name());
            }
        }).load();
    }

    private void open(JSONObject channel, String throughCargo) {
        String url = Uri.parse(channel.optString("url")).buildUpon()
                .appendQueryParameter("appid", paymentAppId)
                .appendQueryParameter("uid", ContextUtils.getCurrentUser().getUid())
                .appendQueryParameter("through_cargo", throughCargo).toString();
        OrderContext.getInstance().setOrder(channel.optString("name"), url, throughCargo);
        LocalStorageUtils.save(KEY_THROUGH_CARGO, throughCargo);
        Activity activity = ContextUtils.getCurrentActivity();
        activity.startActivity(new Intent(activity, WebviewWindow.class));
    }

    /** Called when the payment page closes, whatever happened on it. */
    public void doPurchaseFinished(String throughCargo) {
        if (delegate != null) {
            delegate.onPurchaseFinished(throughCargo);
        }
    }
}
