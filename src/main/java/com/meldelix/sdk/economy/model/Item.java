package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog item, kept as the server sent it, so that the JSON handed out parses back into the
 * same item.
 */
public class Item {
    /**
     * What a virtual transaction may do with the item.
     */
    public enum Stereotype {
        PURCHASABLE, REWARD, SPEND, EXCHANGE
    }

    private final JSONObject mJson;

    public Item(JSONObject json) {
        mJson = json;
    }

    public static Item fromJsonString(String jsonString) throws JSONException {
        return new Item(new JSONObject(jsonString));
    }

    /**
     * Reads a string value; a missing key and a JSON null both give null.
     */
    static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getCode() {
        return getString(mJson, JsonFields.ITEM_CODE);
    }

    public String getSku() {
        return getString(mJson, JsonFields.SKU);
    }

    public String getVariantCode() {
        return getString(mJson, JsonFields.VARIANT_CODE);
    }

    /**
     * @return the stereotype, or null if the item has none this SDK knows
     */
    public Stereotype getStereotype() {
        String stereotype = getString(mJson, JsonFields.STEREOTYPE);
        if (stereotype == null) {
            return null;
        }
        try {
            // Case is ignored. Locale.US keeps the upper-casing the same whatever the device's
            // default locale.
            return Stereotype.valueOf(stereotype.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isFree() {
        // A missing free flag means the item is not free.
        return mJson.optBoolean(JsonFields.FREE);
    }

    /**
     * virtual_prices holds one amount per virtual currency, in the order of the currency list
     * (the currency ordinal).
     *
     * @return the price in the given currency, or null if a free item has none in it (unknown or
     * null code included)
     * @throws IllegalArgumentException if an item that is not free has no price in it
     */
    public Price getVirtualPrice(String currencyCode) {
        JSONArray prices = mJson.optJSONArray(JsonFields.VIRTUAL_PRICES);
        // The ordinal comes from the cached currency list, so currencies must be set before any
        // price is read.
        int ordinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(currencyCode);
        // Example: with currencies [A, B] and virtual_prices [10, null], B has no price. A free
        // item then gives null, any other item throws.
        if (prices == null || ordinal < 0 || ordinal >= prices.length() || prices.isNull(ordinal)) {
            if (!isFree()) {
                throw new IllegalArgumentException("Item " + getCode() + " has no price in " + currencyCode);
            }
            return null;
        }
        return new Price(prices.optDouble(ordinal), currencyCode);
    }

    /**
     * @return the ordinal of the currency the item is priced in by default, -1 if none
     */
    public int getVirtualCurrencyPriceOrdinal() {
        return mJson.optInt(JsonFields.VIRTUAL_CURRENCY_PRICE_ORDINAL, -1);
    }

    /**
     * @return currency code to signed amount granted per unit, or null
     */
    public JSONObject getCurrencyAdjustments() {
        return mJson.optJSONObject(JsonFields.CURRENCY_ADJUSTMENTS);
    }

    /**
     * @return good code to signed quantity granted per unit, or null
     */
    public JSONObject getGoodAdjustments() {
        return mJson.optJSONObject(JsonFields.GOOD_ADJUSTMENTS);
    }

    public JSONObject toJsonObject() {
        return mJson;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
