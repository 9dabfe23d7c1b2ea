/*
 * Reads friend lists and user profiles from an external social network through DAPI calls, one
 * request per public call. The three paged friend calls share getPage, and getUserInfoList builds
 * its own arguments. Each call puts the network id into the arguments, and executeDapiCall then
 * finds the session for that same network and sends the request through the shared
 * ConnectionManager. Replies arrive on an SnUserListResponseHandler created per call, which turns
 * the returned list into Friend objects and hands them, or an error code chosen by the public
 * method, to the caller's listener. Argument problems throw InvalidParameterException before
 * anything is sent, while JSON build failures reach the listener as code 429.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which interacts with the DAPI to read the user's friends and profile info on an external
 * social network (SNAPI): all friends, those using the app, those not using it, and user info.
 */
public class ExternalSn {

    private static final String TAG = ExternalSn.class.getSimpleName();
    /**
     * Application context from the first getSharedInstance call; used both for session lookup and
     * to initialize the connection manager.
     */
    private final Context mContext;

    // Requests
    private static final String GET_FRIEND_LIST = "externalSn.getFriendList";
    private static final String GET_APP_USING_FRIEND_LIST = "externalSn.getAppUsingFriendList";
    private static final String GET_NON_APP_USING_FRIEND_LIST = "externalSn.getNonAppUsingFriendList";
    private static final String GET_USER_INFO_LIST = "externalSn.getUserInfoList";

    // Params
    private static final String PARAM_SNID = "snid";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_ZIDS = "zids";

    private ExternalSn(final Context context) {
        mContext = context;
    }

    /**
     * Created lazily under the class lock in getSharedInstance and never replaced.
     */
    private static ExternalSn mExternalSn;

    /**
     * The first caller's application context is kept for the life of the process.
     */
    public static synchronized ExternalSn getSharedInstance(final Context context) {
        if (mExternalSn == null) {
            mExternalSn = new ExternalSn(context.getApplicationContext());
        }

        return mExternalSn;
    }

    /**
     * Helper method to execute DAPI request
     * @throws InvalidParameterException
     */
    private void executeDapiCall(SNID snid, String method, JSONObject argList,
            ResponseListener<DAPIResponse> listener) throws InvalidParameterException {
        // The session is chosen by the snid argument on each call, so one instance can serve
        // several networks as long as each has a session.
        UserSession session = UserSessionManager
                .getInstance(mContext).getSession(snid);

        // A missing session throws to the public caller, so the listener hears nothing; only JSON
        // build errors are reported through the listener.
        if (session == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + snid);
        }

        // Logs the full argument JSON, including zids and field names, at debug level.
        Log.d(TAG, method + " " + argList.toString());

        // The session's app id, token and user sign the request, and the listener carried inside
        // it receives the reply.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method,
                argList.toString(), session.mAppId, snid,
                session.getDapiToken(), session.getDapiUser(), listener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * A page of the user's friends on the network, with the named fields.
     */
    public void getFriendList(SNID snid, JSONArray fields, int limit, int offset,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // The last argument is the code the listener gets for any failure of this call, here 411;
        // the app-using and non-app-using lists pass 413 and 414.
        getPage(snid, GET_FRIEND_LIST, fields, limit, offset, listener, 411);
    }

    /**
     * A page of the user's friends on the network who use the app.
     */
    public void getAppUsingFriendList(SNID snid, JSONArray fields, int limit, int offset,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getPage(snid, GET_APP_USING_FRIEND_LIST, fields, limit, offset, listener, 413);
    }

    /**
     * A page of the user's friends on the network who do not use the app.
     */
    public void getNonAppUsingFriendList(SNID snid, JSONArray fields, int limit, int offset,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getPage(snid, GET_NON_APP_USING_FRIEND_LIST, fields, limit, offset, listener, 414);
    }

    /**
     * Shared by the three friend-list calls; only the DAPI method and the failure code differ
     * between them.
     */
    private void getPage(SNID snid, String method, JSONArray fields, int limit, int offset,
            SocialResponseListener<ArrayList<Friend>> listener, int errorCode)
            throws InvalidParameterException {

        // Checked first, because every failure path below reports to the listener.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            // snid must be non-null: toString is called here, and the same value selects the
            // session in executeDapiCall.
            argList.put(PARAM_SNID, snid.toString());
            // A null fields array leaves its key out, since JSONObject.put removes a name mapped
            // to null; limit and offset are sent as given, with no range check.
            argList.put(PARAM_FIELDS, fields);
            argList.put(PARAM_LIMIT, limit);
            argList.put(PARAM_OFFSET, offset);

            // executeDapiCall throws no JSONException, so a missing-session
            // InvalidParameterException passes out of this try to the caller.
            executeDapiCall(snid, method, argList, new SnUserListResponseHandler(listener, errorCode));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Profile info of the given zids on the network, with the named fields.
     */
    public void getUserInfoList(SNID snid, JSONArray zids, JSONArray fields,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        // Both null and an empty array are rejected before any request is built; fields is not
        // checked and may be null.
        if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to get user info");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid.toString());
            argList.put(PARAM_ZIDS, zids);
            argList.put(PARAM_FIELDS, fields);

            // Every failure of a user info request reaches the listener as 407.
            executeDapiCall(snid, GET_USER_INFO_LIST, argList, new SnUserListResponseHandler(listener, 407));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getUserInfoList request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Builds Friends from the "list" array in the response data. Each Friend keeps its whole
     * entry as params; any malformed entry fails the whole request.
     */
    private class SnUserListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<Friend>> mListener;

        public SnUserListResponseHandler(SocialResponseListener<ArrayList<Friend>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            // Success needs both a non-null response and a success result; any other case falls to
            // the else branch with this call's error code.
            if (content != null && content.isSuccess()) {
                JSONArray responseData;
                try {
                    // Catching Exception also covers a null data object, so a response without a
                    // usable list ends in the same "no list object" error.
                    responseData = content.getDataJSONObject().getJSONArray("list");
                } catch (Exception e) {
                    Log.e(TAG, "Missing list element from DAPI response");
                    mListener.onError(mErrorCode, "SNAPI request failed - no list object");
                    return;
                }

                ArrayList<Friend> users = new ArrayList<Friend>(responseData.length());
                for (int i = 0; i < responseData.length(); i++) {
                    try {
                        JSONObject user = responseData.getJSONObject(i);
                        // zid is required and getString throws without it, failing the whole
                        // request; the other keys use optString, which gives an empty string when
                        // missing. For {"zid":"7","name":"Ann"} the Friend has zid 7 and name Ann,
                        // with empty snUid, first name, last name and picture URL.
                        Friend friend = new Friend(user.getString("zid"), user.optString("snUid"),
                                user.optString("name"), user);
                        friend.setFirstName(user.optString("firstName"));
                        friend.setLastName(user.optString("lastName"));
                        friend.setPictureUrl(user.optString("picSquare"));
                        users.add(friend);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error building dapi response", e);
                        mListener.onError(mErrorCode, "SNAPI request failed");
                        return;
                    }
                }

                // Wrapped so an exception thrown by the caller's listener is logged instead of
                // reaching the code that delivered the response.
                try {
                    mListener.onRequestComplete(users);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI SNAPI call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "SNAPI request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI for SNAPI");
            try {
                // The transport's errorCode is replaced by this call's code, so on both paths the
                // listener sees the code chosen by the public method.
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }
}
