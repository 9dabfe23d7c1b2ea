/*
 * Turns each public experiment call into one DAPI request and routes the answer back to the
 * caller's ExperimentHandler. Every public method names a DAPI method and picks a listener
 * subclass that knows how to read that call's data. It then passes name/value pairs to
 * executeDapiCall, which looks up the session for mSnId, builds the JSON arguments and hands the
 * request to the shared ConnectionManager. The reply comes back on the listener:
 * ExperimentResponseListener checks for success and calls the subclass's data method, so a new
 * call only needs a way to read its data. init must run before any call, because mContext is what
 * finds the session and initializes the connection manager.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B experiments on the DAPI, under the user session of the network given to init: whether an
 * experiment exists, the user's variant (with or without logging the exposure), goals, metadata
 * and dates.
 */
public enum Experiment {
    /**
     * Single enum constant, so mContext and mSnId are one state shared by the whole process; a
     * later init replaces the context and, when non-null, the network for every caller.
     */
    INSTANCE;

    private static final String TAG = Experiment.class.getSimpleName();

    public static final String EXISTS = "experiment.exists";
    public static final String LOG_AND_GET = "experiment.logAndGet";
    public static final String GET = "experiment.get";
    public static final String LOG_GOAL = "experiment.logGoal";
    public static final String GET_META_DATA = "experiment.getMetaData";
    public static final String GET_DATE = "experiment.getDate";

    public static final String PARAM_NAME = "name";
    public static final String PARAM_VARIANTS = "variants";
    public static final String PARAM_GOAL = "goal";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_DATE_TYPE = "dateType";

    /**
     * The answer to one call, or its error code and message.
     */
    public interface ExperimentHandler<Response> {
        public void onResponse(Response response);
        public void onError(int code, String message);
    }

    private Context mContext;
    /**
     * Starts as Anonymous, so an init given a null network signs requests with the Anonymous
     * session.
     */
    private SNID mSnId = SNID.Anonymous;

    /**
     * A null network keeps the one set before.
     */
    public void init(Context context, SNID snid) {
        // Only the application context is kept, so a passed Activity is not held by this
        // process-wide singleton.
        mContext = context.getApplicationContext();
        if (snid != null) {
            mSnId = snid;
        }
    }

    public void exists(String name, ExperimentHandler<Boolean> handler) {
        executeDapiCall(EXISTS, new ExperimentResponseListener<Boolean>(handler) {
            Boolean data(DAPIResponse content) throws JSONException {
                return content.getDataBoolean();
            }
        }, PARAM_NAME, name);
    }

    public void logAndGet(String name, int variants, ExperimentHandler<Integer> handler) {
        // Same arguments as get; only the DAPI method name sent differs between the two calls.
        executeDapiCall(LOG_AND_GET, new VariantResponseListener(handler), PARAM_NAME, name, PARAM_VARIANTS, variants);
    }

    public void get(String name, int variants, ExperimentHandler<Integer> handler) {
        executeDapiCall(GET, new VariantResponseListener(handler), PARAM_NAME, name, PARAM_VARIANTS, variants);
    }

    public void logGoal(String name, String goal, String value, ExperimentHandler<Boolean> handler) {
        executeDapiCall(LOG_GOAL, new ExperimentResponseListener<Boolean>(handler) {
            Boolean data(DAPIResponse content) throws JSONException {
                return content.getDataBoolean();
            }
        }, PARAM_NAME, name, PARAM_GOAL, goal, PARAM_VALUE, value);
    }

    public void getMetaData(String name, ExperimentHandler<String> handler) {
        executeDapiCall(GET_META_DATA, new TextResponseListener(handler), PARAM_NAME, name);
    }

    public void getDate(String name, String dateType, ExperimentHandler<String> handler) {
        executeDapiCall(GET_DATE, new TextResponseListener(handler), PARAM_NAME, name, PARAM_DATE_TYPE, dateType);
    }

    /**
     * Sends one request now. The session must already exist for the network; otherwise
     * InvalidParameterException is thrown and nothing is sent.
     */
    private void executeDapiCall(String method, ExperimentResponseListener<?> listener, Object... fields)
            throws InvalidParameterException {
        // Looked up on every call, so a session created or replaced after init is picked up
        // without calling init again.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnId);
        if (null == session) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + mSnId);
        }
        JSONObject argList = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                // fields alternates name then value: ("name", "x", "variants", 3) gives
                // {"name":"x","variants":3}. The count must be even, and a null value such as a
                // null goal leaves its key out, since JSONObject.put removes a name mapped to
                // null.
                argList.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
            // A build failure reaches the handler as 429 synchronously, before any request exists,
            // and nothing is sent.
            listener.mHandler.onError(429, e.getMessage());
            return;
        }
        // The listener travels inside the request, which is how the reply reaches the handler
        // given to the public method.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method, argList.toString(), session.mAppId,
                mSnId, session.getDapiToken(), session.getDapiUser(), listener);
        // Initialized before each send, so the shared connection manager has a context even when
        // this is the first network use.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Hands the call's data to an ExperimentHandler; failures carry code 421 and the DAPI error or
     * transport message.
     */
    private abstract static class ExperimentResponseListener<T> implements ResponseListener<DAPIResponse> {
        /**
         * Package-visible so executeDapiCall can report build failures straight to the handler
         * without going through onSuccess or onError.
         */
        final ExperimentHandler<T> mHandler;

        ExperimentResponseListener(ExperimentHandler<T> handler) {
            mHandler = handler;
        }

        /**
         * Reads this call's value from a successful response; a throw here becomes the 421 error
         * instead of a response.
         */
        abstract T data(DAPIResponse content) throws JSONException;

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                T data;
                try {
                    data = data(content);
                } catch (Exception e) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mHandler.onError(421, "Experiment request failed");
                    return;
                }
                mHandler.onResponse(data);
            } else {
                // A null content gives a null message, so the handler can receive 421 with no
                // text.
                String dapiError = content != null ? content.getDapiCallError() : null;
                Log.e(TAG, "DAPI Experiment call request failed: " + dapiError);
                mHandler.onError(421, dapiError);
            }
        }

        @Override
        public void onError(int responseCode, String error, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Experiment");
            // The transport's own responseCode is dropped; the handler sees 421 with the
            // transport's message.
            mHandler.onError(421, error);
        }
    }

    private static class VariantResponseListener extends ExperimentResponseListener<Integer> {
        VariantResponseListener(ExperimentHandler<Integer> handler) {
            super(handler);
        }

        @Override
        Integer data(DAPIResponse content) throws JSONException {
            // Integer.valueOf converts what getData returns; any exception raised here is reported
            // as 421 by onSuccess.
            return Integer.valueOf(content.getData());
        }
    }

    private static class TextResponseListener extends ExperimentResponseListener<String> {
        TextResponseListener(ExperimentHandler<String> handler) {
            super(handler);
        }

        @Override
        String data(DAPIResponse content) throws JSONException {
            return content.getDataString();
        }
    }
}
