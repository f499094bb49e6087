package stubbilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (a billing service is not rebuilt here): an
 * IInAppBillingService in this process that lists the products of stubs/stubbilling/products.json
 * and answers unpaid: a buy ends canceled and nothing is owned. Only a test's own setPaying(true)
 * makes a buy pay: the product is then owned until consumed, and the buy intent carries the
 * purchase as the store's purchase screen returns it. The program never registers this service; a
 * test or run binds it with Robolectric's setComponentNameAndServiceForBindServiceForIntent.
 */
public class BillingService extends IInAppBillingService.Stub {
    public static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** Purchase data of the owned products, by product id. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private boolean paying;

    public BillingService(Context context) throws Exception {
        this.context = context;
        try (InputStream in = BillingService.class.getResourceAsStream("products.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            JSONArray list = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                products.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
            }
        }
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(id)) details.add(products.get(id).toString());
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle reply = new Bundle();
        // 4: item unavailable, 7: already owned, 1: the buyer canceled (nothing is paid here).
        int response = !products.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : paying ? 0 : 1;
        reply.putInt("RESPONSE_CODE", response);
        if (response == 0) {
            try {
                JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", UUID.randomUUID().toString());
                owned.put(sku, purchase);
                Intent result = new Intent("com.android.vending.billing.PURCHASE")
                        .putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception e) {
                reply.putInt("RESPONSE_CODE", 6);
            }
        }
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8; // not owned
    }

    /** The stand-in holds no store key: its signature is a digest of the data. */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
