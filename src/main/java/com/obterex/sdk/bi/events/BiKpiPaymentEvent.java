/*
 * Payment event tagged Core, so building it before the BI session starts throws. The base
 * constructor fills the common fields first, then the eleven purchase values are added to
 * properties.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiKpiPaymentEvent extends BiBaseEvent{
    public BiKpiPaymentEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType,
                             String transactionId, String paymentProcessor, String dCurrencyReceivedType, String mCurrencyReceived, String cItemsReceived, String orderId) {
        super("payment", EventTag.Core);

        try {
            // With org.json, putting a null value removes the key, so a null argument leaves that
            // field out of the payload.
            this.properties.put("amount", amount);
            this.properties.put("currency", currency);
            this.properties.put("iap_product_id", iapProductId);
            this.properties.put("iap_product_name", iapProductName);
            this.properties.put("iap_product_type", iapProductType);
            this.properties.put("transaction_id", transactionId);
            this.properties.put("payment_processor", paymentProcessor);
            this.properties.put("d_currency_received_type", dCurrencyReceivedType);
            this.properties.put("m_currency_received", mCurrencyReceived);
            this.properties.put("c_items_received", cItemsReceived);
            this.properties.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
