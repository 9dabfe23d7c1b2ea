/*
 * Holds an amount and a currency code, read from and written to JSON under the unit price keys.
 * Passing toJsonObject's output to fromJsonObject gives back the same amount and code.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.Defaults;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An amount in one currency (a real currency such as "USD", or a virtual currency code). A missing
 * amount reads as 0.00 and a missing currency as "USD".
 */
public class Price {
    private final double mAmount;
    private final String mCurrencyCode;

    public Price(double amount, String currencyCode) {
        mAmount = amount;
        mCurrencyCode = currencyCode;
    }

    public static Price fromJsonString(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    /**
     * Package-private so Purchase can read its nested prices. A null object, which optJSONObject
     * gives for a missing key, yields a null Price rather than a default one.
     */
    static Price fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Each key falls back on its own: JSON with only the amount key gives that amount in the
        // default currency.
        return new Price(json.optDouble(JsonFields.UNIT_PRICE_AMOUNT, Defaults.PRICE),
                json.optString(JsonFields.UNIT_PRICE_CURRENCY, Defaults.CURRENCY_CODE));
    }

    public double getAmount() {
        return mAmount;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public JSONObject toJsonObject() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(JsonFields.UNIT_PRICE_AMOUNT, mAmount);
        values.put(JsonFields.UNIT_PRICE_CURRENCY, mCurrencyCode);
        return new JSONObject(values);
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }
}
