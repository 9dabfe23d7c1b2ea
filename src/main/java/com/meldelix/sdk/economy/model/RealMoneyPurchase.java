package com.meldelix.sdk.economy.model;

import org.json.JSONObject;

/**
 * A purchase paid with real money through a store, carrying the store's receipt.
 */
public class RealMoneyPurchase extends Purchase {

    /**
     * @param notificationId   the store's id for this purchase (request or order id)
     * @param receiptSignature the receipt's signature, null where the store signs none
     * @param receiptData      the receipt (purchase token)
     * @param receiptUser      the store's user id
     */
    public RealMoneyPurchase(String sku, String variantCode, String notificationId, String receiptSignature,
                             String receiptData, String receiptUser) {
        // Only the store's fields are set here. Quantity keeps its default, and prices stay null
        // until setRealPrices is called.
        mSku = sku;
        mVariantCode = variantCode;
        mNotificationId = notificationId;
        mReceiptSignature = receiptSignature;
        mReceiptData = receiptData;
        mReceiptUser = receiptUser;
    }

    /**
     * The path Purchase.fromJsonObject takes when the JSON carries receipt data.
     */
    public RealMoneyPurchase(JSONObject json) {
        super(json);
    }
}
