/*
 * Each public constructor chains to the private one, which stores the method and argument text,
 * then adds its auth entries to the param map and sets mType. encodePayload later picks, by mType,
 * which of those entries sign the payload. The body from getBody is what is posted, and
 * onPostExecute turns the raw reply into a DAPIResponse and decides which listener callback fires.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DAPI call (method and its argument list) with its auth, posted as p=payload&v=version, the
 * payload made by {@link DAPIEncoder}. Auth params are kept under ai (app id), sn (network),
 * secret, session and user.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse> {

    private static final long serialVersionUID = 2630826542316407131L;
    private static final String TAG = DAPIRequest.class.getSimpleName();

    /**
     * APP_ID: the request carries only an app id.
     */
    public enum DAPIType {
        /**
         * APP_AUTH and USER_AUTH are set by the constructors below; none of them sets MULTIPART,
         * but encodePayload treats it like USER_AUTH and encodes with the session.
         */
        APP_AUTH, USER_AUTH, MULTIPART, APP_ID
    }

    protected DAPIType mType;
    private String mMethod;
    private String mArgs;

    /**
     * Request that carries only an app id.
     */
    public DAPIRequest(String url, String method, String params, String appId, ResponseListener<DAPIResponse> listener) {
        this(url, method, params, listener);
        getParams().put("ai", appId);
        mType = DAPIType.APP_ID;
    }

    /**
     * App authorized request.
     */
    public DAPIRequest(String url, String method, String params, String appId, SocialUtil.SNID snid, String secret,
            ResponseListener<DAPIResponse> listener) {
        this(url, method, params, listener);
        getParams().put("ai", appId);
        // A null network is stored as a null value, not the text "null".
        getParams().put("sn", snid != null ? snid.toString() : null);
        getParams().put("secret", secret);
        mType = DAPIType.APP_AUTH;
    }

    /**
     * User authorized request.
     */
    public DAPIRequest(String url, String method, String params, String appId, SocialUtil.SNID snid, String session,
            String user, ResponseListener<DAPIResponse> listener) {
        this(url, method, params, listener);
        getParams().put("ai", appId);
        getParams().put("sn", snid != null ? snid.toString() : null);
        getParams().put("session", session);
        getParams().put("user", user);
        mType = DAPIType.USER_AUTH;
    }

    private DAPIRequest(String url, String method, String params, ResponseListener<DAPIResponse> listener) {
        // Every DAPI call is a POST whose form body getBody builds.
        super(url, Type.POST, null, listener);
        mMethod = method;
        mArgs = params;
    }

    /**
     * Leaves method, args and mType unset; a null mType takes the app id, network and secret
     * branch of encodePayload.
     */
    protected DAPIRequest(String url) {
        super(url, Type.POST, null, null);
    }

    public DAPIType getDapiType() {
        return mType;
    }

    /**
     * This call as the encoder lists it: {"a": method, "al": argument list as JSON text}.
     */
    JSONObject getEncodedCall() throws JSONException {
        JSONObject call = new JSONObject();
        call.put("a", mMethod);
        // al is put as a string, so the argument list travels as JSON text inside JSON: args
        // {"name":"x"} become "al":"{\"name\":\"x\"}".
        call.put("al", mArgs);
        return call;
    }

    protected String encodePayload() {
        try {
            JSONArray calls = new JSONArray();
            calls.put(getEncodedCall());
            // User-authorized payloads are keyed by the session only; every other type, APP_ID
            // included, goes through the app id, network and secret, the last two of which the
            // APP_ID constructor never puts.
            if (mType == DAPIType.USER_AUTH || mType == DAPIType.MULTIPART) {
                return DAPIEncoder.encodePayload(getParams().get("session"), calls);
            }
            return DAPIEncoder.encodePayload(getParams().get("ai"), getParams().get("sn"), getParams().get("secret"), calls);
        } catch (JSONException e) {
            Log.e(TAG, "Error encoding dapi payload", e);
            // getBody turns a null payload into an empty p value rather than failing the request.
            return null;
        }
    }

    @Override
    protected String getBody() {
        String payload = encodePayload();
        try {
            // The payload is URL-encoded so characters like '=' and '+' arrive intact: a payload
            // ending in "==" is sent as "p=...%3D%3D&v=" followed by the version.
            return "p=" + URLEncoder.encode(payload != null ? payload : "", "UTF-8") + "&v=" + DAPIEncoder.DAPI_VERSION;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Transport errors and DAPI errors reach onError (with the parsed reply when there is one);
     * onSuccess always gets a reply.
     */
    @Override
    public void onPostExecute() {
        // The stored copy is dropped before the listener check, so a finished request is removed
        // even when nobody waits for its result.
        ConnectionManager.INSTANCE.dropRequestFromDB(getTrackingId());
        if (!hasListener()) {
            return;
        }
        DAPIResponse result = null;
        String parseError = null;
        String response = readResponse();
        if (response != null) {
            try {
                result = new DAPIResponse(response);
            } catch (JSONException e) {
                parseError = e.toString();
            }
        }
        // Order matters: a transport error wins even when a reply parsed; an empty or unparseable
        // reply gets code 600, with the parse exception text when there was one; a parsed DAPI
        // error keeps the request's own error code.
        if (hasErrors()) {
            getListener().onError(getErrorCode(), getErrorMessage(), result);
        } else if (result == null) {
            getListener().onError(600, parseError != null ? parseError : "No DAPI response", null);
        } else if (!result.isSuccess()) {
            getListener().onError(getErrorCode(), result.getDapiCallError(), result);
        } else {
            // Status code and headers come from the raw HTTP response, not from the parsed DAPI
            // reply.
            getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), result);
        }
    }

    @Override
    public String toString() {
        try {
            // Shows the call as the encoder lists it, without auth params, e.g.
            // {"a":"Track.logCount","al":"{\"name\":\"x\"}"}.
            return getEncodedCall().toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
