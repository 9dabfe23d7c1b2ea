package com.meldelix.core.dapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DAPI reply: {"error": {...} or absent, "calls": [{"data": ..., "error": {"message": ...}}, ...]}.
 * The data and error readers look at the first call.
 */
public class DAPIResponse {

    private final JSONObject mResponse;

    public DAPIResponse(String json) throws JSONException {
        mResponse = new JSONObject(json);
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public JSONObject getError() {
        return mResponse.optJSONObject("error");
    }

    public JSONArray getCalls() {
        return mResponse.optJSONArray("calls");
    }

    private JSONObject getCall() {
        JSONArray calls = getCalls();
        // Only the first call is read; any later calls are ignored by these readers.
        return calls != null ? calls.optJSONObject(0) : null;
    }

    private JSONObject getCallOrThrow() throws JSONException {
        JSONObject call = getCall();
        if (call == null) {
            throw new JSONException("DAPI response has no call: " + mResponse);
        }
        return call;
    }

    /**
     * True when neither the reply nor its first call carries an error.
     */
    public boolean isSuccess() {
        JSONObject call = getCall();
        // A reply with no calls still counts as a success when it has no top-level error.
        return getError() == null && (call == null || call.optJSONObject("error") == null);
    }

    /**
     * The first call's data as JSON text ("null" for a JSON null), or null when it has none.
     */
    public String getData() {
        JSONObject call = getCall();
        // A JSON null is JSONObject.NULL, which prints as "null"; an absent key gives Java null.
        Object data = call != null ? call.opt("data") : null;
        return data != null ? data.toString() : null;
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return getCallOrThrow().getJSONObject("data");
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return getCallOrThrow().getJSONArray("data");
    }

    /**
     * Throws JSONException when there is no first call or no data; non-string data is coerced to
     * text.
     */
    public String getDataString() throws JSONException {
        return getCallOrThrow().getString("data");
    }

    public boolean getDataBoolean() throws JSONException {
        return getCallOrThrow().getBoolean("data");
    }

    /**
     * The first call's "msg", else the error message.
     */
    public String getMsg() {
        JSONObject call = getCall();
        if (call != null && call.has("msg")) {
            return call.optString("msg");
        }
        return getDapiCallError();
    }

    /**
     * Message of the first call's error, else of the reply's error; null when there is none.
     */
    public String getDapiCallError() {
        JSONObject call = getCall();
        JSONObject error = call != null ? call.optJSONObject("error") : null;
        if (error == null) {
            // The first call's error wins over the reply's: {"calls":[{"error":{"message":"bad
            // arg"}}]} gives "bad arg".
            error = getError();
        }
        // An error without a message falls back to the error object's whole JSON text.
        return error != null ? error.optString("message", error.toString()) : null;
    }

    @Override
    public String toString() {
        return mResponse.toString();
    }
}
