/*
 * Copies a server message's fields out of JSON once, in the constructor; acknowledged is the only
 * field that can change afterwards, through setAcknowledged. toJsonObject writes every field back
 * under the key the constructor reads it from. A message saved this way and rebuilt from that JSON
 * keeps its state, acknowledgement included.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the server to the player, possibly with a grant of currencies and goods, which
 * the player acknowledges once seen.
 */
public class PlayerMessage {
    /**
     * Keys used only by this class; the other keys come from the shared JsonFields.
     */
    private static final String CODE = "code";
    private static final String ACKNOWLEDGED = "acknowledged";

    private final String mCode;
    private final String mType;
    private final String mTitle;
    private final String mMessage;
    private final String mDate;
    private final JSONObject mCurrencyAdjustments;
    private final JSONObject mGoodAdjustments;
    private final int mSenderSnid;
    private final long mSenderZid;
    /**
     * False until the server JSON or setAcknowledged sets it; flipping it changes only this object
     * and its later JSON.
     */
    private boolean mAcknowledged;

    public PlayerMessage(JSONObject json) {
        // String fields are null when their key is missing or JSON null.
        mCode = Item.getString(json, CODE);
        mType = Item.getString(json, JsonFields.TYPE);
        mTitle = Item.getString(json, JsonFields.TITLE);
        mMessage = Item.getString(json, JsonFields.MESSAGE);
        mDate = Item.getString(json, JsonFields.DATE);
        mCurrencyAdjustments = json.optJSONObject(JsonFields.CURRENCY_ADJUSTMENTS);
        mGoodAdjustments = json.optJSONObject(JsonFields.GOOD_ADJUSTMENTS);
        // A missing sender id reads as 0, and a missing acknowledged flag as false.
        mSenderSnid = json.optInt(JsonFields.SENDER_SNID);
        mSenderZid = json.optLong(JsonFields.SENDER_ZID);
        mAcknowledged = json.optBoolean(ACKNOWLEDGED);
    }

    public String getCode() {
        return mCode;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDate() {
        return mDate;
    }

    /**
     * @return currency code to signed amount, or null
     */
    public JSONObject getCurrencyAdjustments() {
        return mCurrencyAdjustments;
    }

    /**
     * @return good code to signed quantity, or null
     */
    public JSONObject getGoodAdjustments() {
        return mGoodAdjustments;
    }

    public int getSenderSnid() {
        return mSenderSnid;
    }

    public long getSenderZid() {
        return mSenderZid;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        mAcknowledged = acknowledged;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CODE, mCode);
        json.put(JsonFields.TYPE, mType);
        json.put(JsonFields.TITLE, mTitle);
        json.put(JsonFields.MESSAGE, mMessage);
        json.put(JsonFields.DATE, mDate);
        // A null value, such as a message with no grant, makes put leave the key out; the
        // constructor reads that back as null.
        json.put(JsonFields.CURRENCY_ADJUSTMENTS, mCurrencyAdjustments);
        json.put(JsonFields.GOOD_ADJUSTMENTS, mGoodAdjustments);
        json.put(JsonFields.SENDER_SNID, mSenderSnid);
        json.put(JsonFields.SENDER_ZID, mSenderZid);
        json.put(ACKNOWLEDGED, mAcknowledged);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
