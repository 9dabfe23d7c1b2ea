/*
 * Sends a COPPA setting with a birthday to the DAPI service, either for a user identified by a GWF
 * token name and token or for a Facebook zid. It reports the result to a
 * `SocialResponseListener<Boolean>`. One lazily created instance holds the application context,
 * and both request helpers use it to call `ConnectionManager.init` before each request. `setGwf`
 * uses `executePublicDapiCall`, which builds a request from no `UserSession` values. `setFacebook`
 * uses `executeDapiCall`, which needs an existing Facebook session and attaches its app id, token
 * and user. Both wrap the listener in `CoppaBooleanResponseHandler`, which turns the response into
 * `onRequestComplete(true)` or `onError` with HTTP 403.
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
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Coppa {
    /**
     * The `source` and `type` values are the same for both the GWF and the Facebook requests.
     */
    private static final String COPPA_SOURCE = "msc";

    private static final String COPPA_TYPE = "COPPA";

    /**
     * This DAPI action name is sent by `setFacebook`, and `COPPA_SET_GWF` below is sent by
     * `setGwf`.
     */
    private static final String COPPA_SET_FACEBOOK = "coppa.set";

    private static final String COPPA_SET_GWF = "coppa.setGwf";

    private static final String TAG = Coppa.class.getSimpleName();

    /**
     * The instance is created lazily under the class lock in `getSharedInstance`.
     */
    private static Coppa mCoppa = null;

    private final Context mContext;

    private Coppa(final Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance without
     * touching their argument. Storing the application context keeps the static instance from
     * holding on to a shorter-lived context such as an Activity.
     */
    public static Coppa getSharedInstance(final Context context) {
        synchronized (Coppa.class) {
            if (mCoppa == null) {
                mCoppa = new Coppa(context.getApplicationContext());
            }
        }

        return mCoppa;
    }

    private void executePublicDapiCall(final SNID snid, final String action, final JSONObject argumentList,
            final ResponseListener<DAPIResponse> listener) {
        // The request carries only the URL, action, serialized arguments and listener, with null
        // where the session-based constructor takes the session's app id, snid, token and user.
        final DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, action,
                argumentList.toString(), null, listener);
        // Only the argument key names are logged here, while `executeDapiCall` logs the full
        // argument JSON.
        Log.d(TAG, "arguments: " + argumentList.names());
        Log.d(TAG, action);
        // `init` runs with the stored context before each request.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    private void executeDapiCall(final SNID snid, final String action, final JSONObject argumentList,
            final ResponseListener<DAPIResponse> listener) throws InvalidParameterException, IllegalStateException {
        // With no session for `snid`, this throws `InvalidParameterException` instead of calling
        // the listener, and `setFacebook` does not catch it, so its caller receives the exception.
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }

        Log.d(TAG, argumentList.toString());
        Log.d(TAG, action);
        // The request is sent with the session's app id, the snid, the DAPI token and the DAPI
        // user.
        final DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, action,
                argumentList.toString(), userSession.mAppId, snid, userSession.getDapiToken(),
                userSession.getDapiUser(), listener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    public void setGwf(final String appId, final String gwfTokenName, final String gwfToken,
            final String birthday, final SocialResponseListener<Boolean> listener) {
        // `JSONObject.put` with a null value removes the key, so any null argument is left out of
        // the request.
        final JSONObject argList = new JSONObject();

        try {
            argList.put("appId", appId);
            argList.put("type", COPPA_TYPE);
            argList.put("source", COPPA_SOURCE);
            argList.put("gwfTokenName", gwfTokenName);
            argList.put("gwfToken", gwfToken);
            argList.put("birthday", birthday);

            executePublicDapiCall(SNID.MeldelixWFN, COPPA_SET_GWF, argList,
                    new CoppaBooleanResponseHandler(listener, HttpURLConnection.HTTP_FORBIDDEN));
        } catch (final JSONException e) {
            // A failure while building the JSON is reported as 429, which sets it apart from the
            // 403 used for server-side failures.
            Log.e(TAG, "Unable to set coppa for GWF user", e);
            // Callback to the client with the exception
            listener.onError(429, e.getMessage());
        }
    }

    public void setFacebook(final String appId, final String fbZid, final String birthday,
            final SocialResponseListener<Boolean> listener) {
        final JSONObject argList = new JSONObject();

        try {
            argList.put("appId", appId);
            argList.put("type", COPPA_TYPE);
            argList.put("source", COPPA_SOURCE);
            argList.put("zid", fbZid);
            argList.put("birthday", birthday);

            // Only the `JSONException` is caught here; a missing Facebook session throws out of
            // this method.
            executeDapiCall(SNID.Facebook, COPPA_SET_FACEBOOK, argList,
                    new CoppaBooleanResponseHandler(listener, HttpURLConnection.HTTP_FORBIDDEN));
        } catch (final JSONException e) {
            Log.e(TAG, "Unable to set coppa for FB user", e);
            // Callback to the client with the exception
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Adapts the DAPI callbacks to a `SocialResponseListener<Boolean>`. Every failure is reported
     * with `mErrorCode`, which both callers set to 403, so the HTTP status code never reaches the
     * client.
     */
    private class CoppaBooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<Boolean> mListener;

        private final int mErrorCode;

        public CoppaBooleanResponseHandler(final SocialResponseListener<Boolean> listener, final int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final DAPIResponse content) {
            // `true` is the only value ever passed to `onRequestComplete`; a failure goes to
            // `onError` instead.
            boolean blnSuccess = false;
            if (content != null && content.isSuccess()) {
                blnSuccess = true;
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                try {
                    // Notify the listener of the results
                    mListener.onRequestComplete(blnSuccess);
                } catch (final Exception e) {
                    // Notify client of the error
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    // If `onRequestComplete` throws, the same listener then also gets `onError`,
                    // possibly after its success handling has partly run.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else { // DAPI request failed
                // A null response gives a null error message to the listener.
                final String error = content != null ? content.getDapiCallError() : null;
                Log.e(TAG, "DAPI request failed: " + error);
                // Callback error
                mListener.onError(mErrorCode, error);
            }

        }

        @Override
        public void onError(final int statusCode, final String error, final DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + statusCode + error);
            try {
                // Notify the listener of the Error
                mListener.onError(mErrorCode, error);
            } catch (final Exception e) {
                // Notify client of the error
                Log.e(TAG, "Error notifying onError listener", e);
                // If the listener's `onError` throws, it is called a second time with a fixed
                // message; an exception from that second call is not caught.
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

    }
}
