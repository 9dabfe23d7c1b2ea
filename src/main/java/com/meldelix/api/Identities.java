package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Social graph requests for social network identity related data.
 */
public class Identities {

    /** Class name for logging. */
    private static final String TAG = Identities.class.getSimpleName();

    /** Singleton instance */
    private static Identities mIdentities = null;

    /** Android context. */
    private final Context mContext;

    /** DAPI Request format for API calls. */
    private static final String PARAM_IDENTITIES_ZID = "zid";
    private static final String PARAM_IDENTITIES_ZIDS = "zids";
    private static final String PARAM_IDENTITIES_SNIDS = "snids";
    private static final String PARAM_IDENTITIES_TOKEN = "token";
    private static final String RESPONSE_MAPPINGS = "mappings";

    private static final String GET_IDENTITIES = "identities.get";
    private static final String ASSOCIATE_IDENTITIES = "identities.associate";
    private static final String ASSOCIATE_APP_IDENTITIES = "identities.appAssociate";

    /** Constructor for the class. */
    private Identities(Context context) {
        mContext = context;
    }

    /**
     * @return the sharedInstance
     */
    public static synchronized Identities getSharedInstance(Context context) {
        // Created lazily under the class lock; later calls return the first instance and ignore
        // their context argument.
        if (mIdentities == null) {
            // Holding the application context rather than the caller's keeps a long-lived
            // singleton from pinning an activity.
            mIdentities = new Identities(context.getApplicationContext());
        }
        return mIdentities;
    }

    /**
     * Private method to handle finding the session and executing the dapi call.
     *
     * @param snid user network
     * @param endpoint dapi endpoint to call
     * @param arguments arguments to post to the endpoint
     * @param listener dapi response callback
     *
     * @throws InvalidParameterException
     */
    private void executeDapiCall(SNID snid, String endpoint, JSONObject arguments, ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {

        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);

        // A missing session is thrown rather than reported, so callers inside a try block turn it
        // into a listener error.
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }
        DAPIRequest request;

        Log.d(TAG, arguments.toString());
        Log.d(TAG, endpoint);

        // The request is signed with the session's app id, token and user, so the call acts on
        // behalf of whichever network session was looked up.
        request = new DAPIRequest(UserSession.sDapiUrl, endpoint, arguments.toString(), userSession.mAppId,
                snid, userSession.getDapiToken(), userSession.getDapiUser(), listener);

        // Initialising the connection manager before each request means the first call from any
        // entry point works without separate setup.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Make the request for getting a user's identities. The JSON response is parsed and then handed off to the social
     * response listener in the appropriate format.
     * 
     * @param requestingNetwork the network whose session is used for the request
     * @param identityZids the list of identities that we should retrieve
     * @param identitySnidsOptional the list of networks to restrict the result to
     * @param listener the listener to handle the response
     * @throws InvalidParameterException
     */
    public void get(SNID requestingNetwork, JSONArray identityZids, JSONArray identitySnidsOptional,
            SocialResponseListener<GetIdentityResponse> listener) throws InvalidParameterException {

        // Checked before the try block so a missing listener surfaces as an exception instead of a
        // null dereference in the catch.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject getIdentitiesArgs = new JSONObject();

        try {
            // A null array here makes the JSON library drop the key, so the request is sent
            // without zids rather than failing locally.
            getIdentitiesArgs.put(PARAM_IDENTITIES_ZIDS, identityZids);
            // The network filter is optional; a null value leaves the key out and the server sees
            // no restriction.
            getIdentitiesArgs.put(PARAM_IDENTITIES_SNIDS, identitySnidsOptional);
            // Failures before dispatch, including a missing session, are reported with code 429,
            // while failures after dispatch use the handler's 418.
            executeDapiCall(requestingNetwork, GET_IDENTITIES, getIdentitiesArgs,
                    new GetResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create getIdentitiesRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Make the request for associating a list of identities belonging to the game with the currently logged in user. The JSON
     * response is parsed and then handed off to the social response listener in the appropriate format.
     * 
     * @param requestingNetwork the network whose session is used for the request
     * @param identityZids the list of identities that should be associated
     * @param listener the listener to handle the response
     * @throws InvalidParameterException
     */
    public void appAssociate(SNID requestingNetwork, JSONArray identityZids, SocialResponseListener<List<Identity>> listener)
            throws InvalidParameterException {
        // An empty array is rejected up front because there would be nothing to associate.
        if (identityZids == null || identityZids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one zid to associate");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject associateIdentityArgs = new JSONObject();

        try {
            associateIdentityArgs.put(PARAM_IDENTITIES_ZIDS, identityZids);
            executeDapiCall(requestingNetwork, ASSOCIATE_APP_IDENTITIES, associateIdentityArgs,
                    new AssociateResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create appAssociateIdentitiesRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Make the request for associating a user token from game belonging to one player with the currently logged in user. The JSON
     * response is parsed and then handed off to the social response listener in the appropriate format.
     * 
     * @param requestingNetwork the network whose session is used for the request
     * @param userZid the user zid with which the token should be associated
     * @param userToken the user token that should be associated with the user zid
     * @param listener the listener to handle the response
     * @throws InvalidParameterException
     */
    public void associate(SNID requestingNetwork, String userZid, JSONObject userToken,
            SocialResponseListener<List<Identity>> listener) throws InvalidParameterException {
        // TextUtils.isEmpty treats both null and the empty string as missing.
        if (TextUtils.isEmpty(userZid)) {
            throw new InvalidParameterException("Must supply a non-empty zid to associate user token with.");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject associateIdentityArgs = new JSONObject();

        try {
            associateIdentityArgs.put(PARAM_IDENTITIES_ZID, userZid);
            // The token object is passed through as is; a null token omits the key from the
            // request.
            associateIdentityArgs.put(PARAM_IDENTITIES_TOKEN, userToken);
            executeDapiCall(requestingNetwork, ASSOCIATE_IDENTITIES, associateIdentityArgs,
                    new AssociateResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create associateIdentitiesRequest", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * The ResponseHandler that will be used to parse the response coming back from DAPI and notify the social listener with the
     * identities mapped per zid.
     */
    private class GetResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<GetIdentityResponse> mListener;
        private final int mErrorCode;

        /**
         * Constructor
         * 
         * @param listener The listener that will be notified of the response
         */
        public GetResponseHandler(SocialResponseListener<GetIdentityResponse> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }
        @Override
        public void onSuccess(int statusCode, Header[] responseHeaders, DAPIResponse content) {
            GetIdentityResponse identitiesResult = null;
            // Only a non-null response flagged as successful is parsed; everything else goes to
            // the error branch.
            if (null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String rawResponseData = content.getData();
                // An empty payload is an error, unlike a payload without mappings, which completes
                // with a null result.
                if (TextUtils.isEmpty(rawResponseData)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Identities request failed");
                    return;
                }
                JSONObject jsonResponseData = null;
                try {
                    jsonResponseData = new JSONObject(rawResponseData);

                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse JSON reponse");
                    mListener.onError(mErrorCode, "Identities request failed");
                    return;
                }

                try {
                    // When mappings are absent the result stays null and the listener is still
                    // told the request completed.
                    JSONObject mappings = jsonResponseData.optJSONObject(RESPONSE_MAPPINGS);
                    if (null != mappings) {
                        identitiesResult = new GetIdentityResponse();

                        Iterator<String> zids = mappings.keys();
                        while (zids.hasNext()) {
                            String zid = zids.next();
                            List<Identity> identities = new ArrayList<Identity>();
                            // A zid whose value is not an object still gets an entry, mapped to an
                            // empty list.
                            JSONObject identitiesJSON = mappings.optJSONObject(zid);
                            if (null != identitiesJSON) {
                                Iterator<String> snids = identitiesJSON.keys();
                                while (snids.hasNext()) {
                                    String snid = snids.next();

                                    // Each inner key is the network id and its value the user id,
                                    // so for {"1":"abc"} the Identity has zid "abc" and snid "1".
                                    identities.add(new Identity(identitiesJSON.optString(snid), snid));
                                }
                            }

                            identitiesResult.put(zid, identities);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve result", e);
                }

                try {
                    mListener.onRequestComplete(identitiesResult);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                // This branch is also reached when content is null, in which case getMsg is called
                // on a null reference.
                Log.e(TAG, "DAPI Identities call request failed: " + content.getMsg());
                mListener.onError(mErrorCode, "Identities request failed: " + content.getMsg());
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                // The transport error code is replaced by the handler's fixed code; only the
                // message is passed on.
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Identities Get response", e);
            }
        }
    }

    /**
     * The ResponseHandler that will be used to parse the response coming back from DAPI and notify the social listener with an
     * appropriate list of Identities.
     */
    private class AssociateResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<List<Identity>> mListener;
        private final int mErrorCode;

        /**
         * Constructor
         * 
         * @param listener The listener that will be notified of the response
         */
        public AssociateResponseHandler(SocialResponseListener<List<Identity>> listener, int errorCode) {

            mListener = listener;
            mErrorCode = errorCode;
        }
        @Override
        public void onSuccess(int statusCode, Header[] responseHeaders, DAPIResponse content) {
            List<Identity> identitiesResult = null;
            if (null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + statusCode);
                Log.d(TAG, "onsuccess, content: " + content);
                String rawResponseData = content.getData();
                if (TextUtils.isEmpty(rawResponseData)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Identities associate failed");
                    return;
                }
                JSONObject jsonResponseData = null;
                try {
                    jsonResponseData = new JSONObject(rawResponseData);

                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse JSON reponse");
                    mListener.onError(mErrorCode, "Identities associate failed");
                    return;
                }

                try {
                    JSONObject mappings = jsonResponseData.optJSONObject(RESPONSE_MAPPINGS);
                    // Absent mappings leave the list null, which is still delivered as a completed
                    // request.
                    if (null != mappings) {
                        identitiesResult = new ArrayList<Identity>();
                        Iterator<String> keys = mappings.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each mapping key becomes the Identity's first field and its string
                            // value the second; a non-string value is converted by optString.
                            identitiesResult.add(new Identity(key, mappings.optString(key)));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve result", e);
                }

                try {
                    mListener.onRequestComplete(identitiesResult);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                // Reached both for an unsuccessful response and for a null one, where getMsg runs
                // on null.
                Log.e(TAG, "DAPI Identities call request failed: " + content.getMsg());
                mListener.onError(mErrorCode, "Identities request failed: " + content.getMsg());
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Identities Associate response", e);
            }
        }
    }

    /**
     * Identity class is a representation of the network and it's associated zid.
     */
    public class Identity {

        /** Zid of the network. */
        private String mZid;

        /** Snid of the network. */
        private String mSnid;

        /**
         * Constructor for the class.
         *
         * @param zid
         * @param snid
         */
        public Identity(String zid, String snid) {
            mZid = zid;
            mSnid = snid;
        }

        /**
         * Get zid of the user.
         *
         * @return the user's zid
         */
        public String getZid() {
            return mZid;
        }

        /**
         * Get snid of the user.
         *
         * @return the user's snid
         */
        public String getSnid() {
            return mSnid;
        }

        /**
         * Get information about the Identity
         * 
         * @return the string representation of the identity
         */
        @Override
        public String toString() {
            // Produces text like "zid=1,snid=abc".
            StringBuffer buffer = new StringBuffer();
            buffer.append("zid=").append(mZid).append(',');
            buffer.append("snid=").append(mSnid);
            return buffer.toString();
        }
    }

    /** Class for the result from a get call. */
    public class GetIdentityResponse {

        /** Map from a zid to all of the identities and their associated user. */
        private Map<String, List<Identity>> mIdentityMapping = new HashMap<String, List<Identity>>();

        /**
         * Associates a list of identities with a zid.
         *
         * @param zid the zid of the user
         * @param identities the list of identities associating with zid
         */
        public void put(String zid, List<Identity> identities) {
            // Putting the same zid again replaces the previous list.
            mIdentityMapping.put(zid, identities);
        }

        /**
         * Get the list of identities of the user based on zid.
         *
         * @param zid the zid of the user
         *
         * @return the list of identities
         */
        public List<Identity> get(String zid) {
            return mIdentityMapping.get(zid);
        }

        /**
         * Get the set of zids.
         *
         * @return the set of zids
         */
        public Set<String> getZids() {
            // The returned set is a live view of the map, so removals through it change this
            // response.
            return mIdentityMapping.keySet();
        }

        /**
         * Get the identity mapping.
         *
         * @return the string representation of identity's mapping against zid
         */
        @Override
        public String toString() {
            return mIdentityMapping.toString();
        }
    }
}
