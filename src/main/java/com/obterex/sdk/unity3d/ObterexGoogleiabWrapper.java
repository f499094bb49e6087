/*
 * Connects Unity to the Google in-app billing helper singleton. startHelper installs a delegate
 * that turns initialization and purchase results into UnitySendMessage calls on the stored game
 * object; the other methods forward directly to the helper.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.ObterexPayment;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexGoogleiabWrapper {
    private static String gameObject;

    /**
     * Each event maps to one Unity method; errors are sent as their JSON text.
     */
    private static class GoogleiabDelegate implements ObterexPayment.Delegate {
        @Override
        public void onInitializeSuccess(JSONArray productsInfo) {
            String s = "";
            // A null product list is sent as an empty string rather than "null".
            if (productsInfo != null)
                s = productsInfo.toString();
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", s);
        }

        @Override
        public void onInitializeError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String throughCargo) {
            // Inserted without escaping, e.g. "gem" and "x1" give {"product_id": "gem",
            // "through_cargo": "x1"}; a null value appears as "null" in quotes.
            String message = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}",
                    productId, throughCargo);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", message);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", error.toJsonString());
        }
    }

    public static void setGameObject(String gameObject) {
        ObterexGoogleiabWrapper.gameObject = gameObject;
    }

    /**
     * The delegate is set first, so any callback raised by startHelper finds it in place.
     */
    public static void startHelper() {
        ObterexGoogleiabHelper.getInstance().setDelegate(new GoogleiabDelegate());
        ObterexGoogleiabHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        return ObterexGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId, String throughCargo) {
        ObterexGoogleiabHelper.getInstance().buy(productId, throughCargo);
    }

    public static void buy(String productId,String serverId, String throughCargo) {
        ObterexGoogleiabHelper.getInstance().buy(productId,serverId, throughCargo);
    }

    /**
     * Only "type" is read here; the original string, not a re-serialized copy, is what the helper
     * receives. Malformed JSON or a missing or non-integer "type" prints a stack trace and
     * forwards nothing.
     */
    public static void paymentServerApi(String purchaseDataJson) {
        try {
            JSONObject jsonObject = new JSONObject(purchaseDataJson);
            int type = jsonObject.getInt("type");

            ObterexGoogleiabHelper.getInstance().paymentServerApi(type, purchaseDataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
