package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.Defaults;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import org.json.JSONObject;

/**
 * A good a player can hold in the inventory, kept as the server sent it.
 */
public class Good {
    private final JSONObject mJson;

    public Good(JSONObject json) {
        mJson = json;
    }

    public String getCode() {
        // Goods are identified by this code; null when the key is missing.
        return Item.getString(mJson, JsonFields.GOOD_CODE);
    }

    public String getType() {
        // A good without a type key gets Defaults.GOOD_TYPE.
        return mJson.optString(JsonFields.GOOD_TYPE, Defaults.GOOD_TYPE);
    }

    public JSONObject toJsonObject() {
        return mJson;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
