package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import org.json.JSONObject;

/**
 * A catalog category, kept as the server sent it.
 */
public class Category {
    private final JSONObject mJson;

    public Category(JSONObject json) {
        mJson = json;
    }

    public String getCode() {
        // A category without a code never matches a lookup, so each update appends it again.
        return Item.getString(mJson, JsonFields.CATEGORY_CODE);
    }

    public JSONObject toJsonObject() {
        return mJson;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
