/*
 * Carries one purchase's details, read from JSON in the constructor and written back by
 * toJsonObject under the same keys, one per field. fromJsonObject chooses the class by looking at
 * the receipt data, and prices are nested as Price objects. The package-private no-argument
 * constructor and fields let code in this package, such as RealMoneyPurchase, fill a purchase
 * directly. Outside the package, only setRealPrices can change a purchase after it is built.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.Defaults;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase attached to a transaction record. ActionScript gets toJsonObject() and hands the same
 * JSON back; fromJsonString then gives a RealMoneyPurchase again when there is receipt data.
 */
public class Purchase {
    /**
     * Keys used only by this class; the other keys come from JsonFields.
     */
    private static final String IS_RESTORE = "is_restore";
    private static final String DEVELOPER_PAYLOAD = "developer_payload";
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String PURCHASE_STATE = "purchase_state";
    private static final String REAL_PRICE = "item_real_price";
    private static final String LOCALIZED_REAL_PRICE = "item_localized_real_price";
    private static final String VIRTUAL_PRICE = "virtual_price";

    String mTransactionIdentifier;
    String mItemCode;
    String mItemName;
    String mItemDescription;
    /**
     * The same default the JSON constructor uses when quantity is missing; a quantity of 0 that is
     * present is kept as 0.
     */
    int mQuantity = Defaults.QUANTITY;
    /**
     * Read from and written under the date key.
     */
    String mTimestamp;
    /**
     * Read from and written under the xdata key.
     */
    String mUserMetaData;
    boolean mRestore;
    String mSku;
    Price mRealPrice;
    Price mLocalizedRealPrice;
    String mReceiptData;
    String mReceiptSignature;
    String mDeveloperPayload;
    String mNotificationId;
    String mPurchaseState;
    String mReceiptUser;
    Price mVirtualPrice;
    String mVariantCode;

    Purchase() {
    }

    /**
     * String fields that are missing or JSON null read as null, and is_restore defaults to false.
     */
    public Purchase(JSONObject json) {
        mTransactionIdentifier = Item.getString(json, JsonFields.TRANSACTION_IDENTIFIER);
        mItemCode = Item.getString(json, JsonFields.ITEM_CODE);
        mItemName = Item.getString(json, JsonFields.NAME);
        mItemDescription = Item.getString(json, JsonFields.DESC);
        mQuantity = json.optInt(JsonFields.QUANTITY, Defaults.QUANTITY);
        mTimestamp = Item.getString(json, JsonFields.DATE);
        mUserMetaData = Item.getString(json, JsonFields.XDATA);
        mRestore = json.optBoolean(IS_RESTORE);
        mSku = Item.getString(json, JsonFields.SKU);
        // A price key that is missing or not an object gives a null Price, not a zero one.
        mRealPrice = Price.fromJsonObject(json.optJSONObject(REAL_PRICE));
        mLocalizedRealPrice = Price.fromJsonObject(json.optJSONObject(LOCALIZED_REAL_PRICE));
        mReceiptData = Item.getString(json, JsonFields.RECEIPT_DATA);
        mReceiptSignature = Item.getString(json, JsonFields.RECEIPT_SIGNATURE);
        mDeveloperPayload = Item.getString(json, DEVELOPER_PAYLOAD);
        mNotificationId = Item.getString(json, NOTIFICATION_ID);
        mPurchaseState = Item.getString(json, PURCHASE_STATE);
        mReceiptUser = Item.getString(json, JsonFields.RECEIPT_USER);
        mVirtualPrice = Price.fromJsonObject(json.optJSONObject(VIRTUAL_PRICE));
        mVariantCode = Item.getString(json, JsonFields.VARIANT_CODE);
    }

    public static Purchase fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * @return a RealMoneyPurchase when the JSON holds receipt data, a Purchase otherwise
     */
    public static Purchase fromJsonObject(JSONObject json) {
        String receiptData = Item.getString(json, JsonFields.RECEIPT_DATA);
        // Example: receipt data that is "", missing or JSON null gives a plain Purchase; any
        // non-empty value gives a RealMoneyPurchase.
        if (receiptData != null && receiptData.length() > 0) {
            return new RealMoneyPurchase(json);
        }
        return new Purchase(json);
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getUserMetaData() {
        return mUserMetaData;
    }

    public boolean isRestore() {
        return mRestore;
    }

    public String getSku() {
        return mSku;
    }

    public Price getRealPrice() {
        return mRealPrice;
    }

    public Price getLocalizedRealPrice() {
        return mLocalizedRealPrice;
    }

    /**
     * Sets both prices together. Either may be null, and toJsonObject then leaves that key out.
     */
    public void setRealPrices(Price realPrice, Price localizedRealPrice) {
        mRealPrice = realPrice;
        mLocalizedRealPrice = localizedRealPrice;
    }

    public String getReceiptData() {
        return mReceiptData;
    }

    public String getReceiptSignature() {
        return mReceiptSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getPurchaseState() {
        return mPurchaseState;
    }

    public String getReceiptUser() {
        return mReceiptUser;
    }

    public Price getVirtualPrice() {
        return mVirtualPrice;
    }

    public String getVariantCode() {
        return mVariantCode;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JsonFields.TRANSACTION_IDENTIFIER, mTransactionIdentifier);
        json.put(JsonFields.ITEM_CODE, mItemCode);
        json.put(JsonFields.NAME, mItemName);
        json.put(JsonFields.DESC, mItemDescription);
        json.put(JsonFields.QUANTITY, mQuantity);
        json.put(JsonFields.DATE, mTimestamp);
        json.put(JsonFields.XDATA, mUserMetaData);
        json.put(IS_RESTORE, mRestore);
        json.put(JsonFields.SKU, mSku);
        // Prices are nested as Price JSON so that the constructor's Price.fromJsonObject can read
        // them back; a null price makes put drop the key.
        json.put(REAL_PRICE, mRealPrice == null ? null : mRealPrice.toJsonObject());
        json.put(LOCALIZED_REAL_PRICE, mLocalizedRealPrice == null ? null : mLocalizedRealPrice.toJsonObject());
        json.put(JsonFields.RECEIPT_DATA, mReceiptData);
        json.put(JsonFields.RECEIPT_SIGNATURE, mReceiptSignature);
        json.put(DEVELOPER_PAYLOAD, mDeveloperPayload);
        json.put(NOTIFICATION_ID, mNotificationId);
        json.put(PURCHASE_STATE, mPurchaseState);
        json.put(JsonFields.RECEIPT_USER, mReceiptUser);
        json.put(VIRTUAL_PRICE, mVirtualPrice == null ? null : mVirtualPrice.toJsonObject());
        // Null strings are also left out by put, and the constructor reads them back as null.
        json.put(JsonFields.VARIANT_CODE, mVariantCode);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
