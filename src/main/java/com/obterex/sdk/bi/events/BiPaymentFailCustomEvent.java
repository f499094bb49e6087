/*
 * Payment failure event tagged Custom, so it can be built even before the BI session starts. After
 * the base constructor fills the common fields, it adds the same purchase fields as the payment
 * event plus the original error in place of the order id.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiPaymentFailCustomEvent extends BiBaseEvent{
    public BiPaymentFailCustomEvent(String amount, String currency, String iapProductId, String iapProductName, String iapProductType, String transactionId,
                                    String paymentProcessor, String dCurrencyReceivedType, String mCurrencyReceived,
                                    String cItemsReceived, String errorOriginal) {
        super("payment_fail", EventTag.Custom);
        try {
            // A null argument removes its key rather than storing null, so absent values are
            // simply missing from the properties.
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
            this.properties.put("error_original", errorOriginal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
