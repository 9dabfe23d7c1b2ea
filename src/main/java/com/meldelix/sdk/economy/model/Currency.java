/*
 * Represents one virtual currency by its code and names. fromVirtualCurrencyConfig builds the
 * whole list from the server config, and a currency's index in that list is its ordinal. Only the
 * code has a getter; the names are reachable only through toJsonObject.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual currency. Its position in the currency list is its ordinal, which indexes an item's
 * virtual_prices.
 */
public class Currency {
    private static final String SINGULAR_NAME = "singular_name";
    private static final String PLURAL_NAME = "plural_name";
    private static final String CODE = "code";

    private final String mCode;
    private final String mSingularName;
    private final String mPluralName;

    public Currency(String code, String singularName, String pluralName) {
        mCode = code;
        mSingularName = singularName;
        mPluralName = pluralName;
    }

    /**
     * Builds the currency list, in ordinal order, from the server's virtual_currency_config:
     * number_of_virtual_currencies and the parallel arrays codes, singular_names and plural_names.
     */
    public static List<Currency> fromVirtualCurrencyConfig(JSONObject config) {
        List<Currency> currencies = new ArrayList<Currency>();
        JSONArray codes = config.optJSONArray(JsonFields.IDENTIFIERS);
        JSONArray singularNames = config.optJSONArray(JsonFields.SINGULAR_NAMES);
        JSONArray pluralNames = config.optJSONArray(JsonFields.PLURAL_NAMES);
        // The count defaults to the length of the codes array, and the loop also stops at that
        // length: a count of 3 with two codes gives two currencies, and a missing codes array
        // gives an empty list.
        int count = config.optInt(JsonFields.NUMBER_OF_VIRTUAL_CURRENCIES, codes == null ? 0 : codes.length());
        for (int i = 0; codes != null && i < count && i < codes.length(); i++) {
            // A names array that is missing, or has no value at index i, gives null for that name.
            currencies.add(new Currency(codes.optString(i),
                    singularNames == null ? null : singularNames.optString(i, null),
                    pluralNames == null ? null : pluralNames.optString(i, null)));
        }
        return currencies;
    }

    public String getCode() {
        return mCode;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CODE, mCode);
        // A null name makes put leave that key out.
        json.put(SINGULAR_NAME, mSingularName);
        json.put(PLURAL_NAME, mPluralName);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
