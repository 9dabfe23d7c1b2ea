package com.meldelix.sdk.msc.feeds.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the MSC feed requests: the social network and user every request carries, the SGS method
 * it calls and the parser for its response.
 */
public abstract class MSCRequest<T> {

    private static final String KEY_SNID = "snId";
    private static final String KEY_SNUID = "snuId";

    protected String mSnid;
    protected String mSnuid;
    /**
     * The game id is not written into the base payload.
     */
    protected String mGameId;

    /**
     * @return the payload every request starts from: social network id and user id
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_SNID, mSnid);
        json.put(KEY_SNUID, mSnuid);
        return json;
    }

    public abstract String getSgsMethod();

    public abstract String toJsonString() throws JSONException;

    public abstract T parseResponse(String data);
}
