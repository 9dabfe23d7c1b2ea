/*
 * Wraps one campaign's server JSON without copying fields out; getCode reads the campaign code key
 * through Item.getString, so a missing or JSON-null code gives null.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import org.json.JSONObject;

/**
 * A catalog campaign, kept as the server sent it.
 */
public class Campaign {
    /**
     * Both serializers hand back this same object, so changes made to their result show up in this
     * campaign.
     */
    private final JSONObject mJson;

    public Campaign(JSONObject json) {
        mJson = json;
    }

    public String getCode() {
        return Item.getString(mJson, JsonFields.CAMPAIGN_CODE);
    }

    public JSONObject toJsonObject() {
        return mJson;
    }

    public String toJsonString() {
        return mJson.toString();
    }
}
