/*
 * Manages neighbor links through DAPI calls: four calls that change links for a set of zids, three
 * that list users, and one yes/no check. Each public method validates its arguments, builds a JSON
 * argument object carrying the network id, and passes it with a handler to executeDapiCall.
 * executeDapiCall finds the session for that network and sends the request through the shared
 * ConnectionManager. Three handler classes read the three reply shapes: a map of zid to result, a
 * list of user entries, and a single boolean. Every handler reports failures with the code chosen
 * by the public method, replacing whatever code the transport or executeDapiCall supplied.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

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
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which interacts with the DAPI to execute requests related to
 * the user's neighbors: invites, confirmations and the neighbor lists.
 */
public class Neighbors {

    private static final String TAG = Neighbors.class.getSimpleName();
    /**
     * Application context from the first getSharedInstance call, shared by every request.
     */
    private final Context mContext;

    // Requests
    private static final String ADD = "neighbors.add";
    private static final String CONFIRM = "neighbors.confirm";
    private static final String DENY = "neighbors.deny";
    private static final String REMOVE = "neighbors.remove";
    private static final String GET_LIST = "neighbors.getList";
    private static final String GET_PENDING_INVITES = "neighbors.getPendingInvites";
    private static final String GET_SENT_INVITES = "neighbors.getSentInvites";
    private static final String ARE_NEIGHBORS = "neighbors.areNeighbors";

    // Params
    private static final String PARAM_SNID = "snid";
    private static final String PARAM_NEIGHBOR_ZIDS = "neighborZids";
    private static final String PARAM_NEIGHBOR_ZID = "neighborZid";
    private static final String PARAM_WITH_INFO = "withInfo";
    private static final String PARAM_WITH_TIMESTAMP = "withTimestamp";
    private static final String PARAM_INCLUDE_PENDING = "includePending";

    private Neighbors(final Context context) {
        mContext = context;
    }

    /**
     * Created lazily under the class lock in getSharedInstance and never replaced.
     */
    private static Neighbors mNeighbors;

    /**
     * The first caller's application context is kept for the life of the process.
     */
    public static synchronized Neighbors getSharedInstance(final Context context) {
        if (mNeighbors == null) {
            mNeighbors = new Neighbors(context.getApplicationContext());
        }

        return mNeighbors;
    }

    /**
     * Helper method to execute DAPI request. Unlike Friends, a missing session is reported
     * through the listener, because MiSocial calls some of these without checking for one.
     */
    private void executeDapiCall(SNID snid, String method, JSONObject argList,
            ResponseListener<DAPIResponse> listener) {
        // Looked up per call by the snid argument, so one instance serves any network that has a
        // session.
        UserSession session = UserSessionManager
                .getInstance(mContext).getSession(snid);

        if (session == null) {
            // The 411 given here does not reach the caller: each handler's onError substitutes its
            // own code, so a missing session during add, for example, arrives as 415 with this
            // message.
            listener.onError(411, "User session is null. No valid session found for snid: " + snid, null);
            return;
        }

        // Logs the full argument JSON, including the zids, at debug level.
        Log.d(TAG, method + " " + argList.toString());

        // The session's app id, token and user sign the request, and the handler carried inside it
        // receives the reply.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method,
                argList.toString(), session.mAppId, snid,
                session.getDapiToken(), session.getDapiUser(), listener);
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Sends neighbor invites to the given zids; the listener gets the zids the server accepted.
     */
    public void add(SNID snid, JSONArray neighborZids,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // add, confirm and deny report every failure as 415.
        changeNeighbors(snid, ADD, neighborZids, listener, 415);
    }

    /**
     * Confirms the invites of the given zids; the listener gets the zids confirmed.
     */
    public void confirm(SNID snid, JSONArray neighborZids,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        changeNeighbors(snid, CONFIRM, neighborZids, listener, 415);
    }

    /**
     * Denies the invites of the given zids; the listener gets the zids denied.
     */
    public void deny(SNID snid, JSONArray neighborZids,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        changeNeighbors(snid, DENY, neighborZids, listener, 415);
    }

    /**
     * Removes the neighbor connections to the given zids; the listener gets the zids removed.
     */
    public void remove(SNID snid, JSONArray neighborZids,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // remove is the one link-changing call that reports failures as 417.
        changeNeighbors(snid, REMOVE, neighborZids, listener, 417);
    }

    /**
     * Shared by the four link-changing calls; only the DAPI method and the failure code differ
     * between them.
     */
    private void changeNeighbors(SNID snid, String method, JSONArray neighborZids,
            SocialResponseListener<ArrayList<Friend>> listener, int errorCode)
            throws InvalidParameterException {

        // Both checks throw to the caller before any request is built, so nothing reaches the
        // listener for these cases.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        // Null and an empty array are both rejected.
        if (neighborZids == null || neighborZids.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one neighbor zid");
        }

        JSONObject argList = new JSONObject();

        try {
            // snid must be non-null: toString is called here, and the same value selects the
            // session in executeDapiCall.
            argList.put(PARAM_SNID, snid.toString());
            argList.put(PARAM_NEIGHBOR_ZIDS, neighborZids);

            // executeDapiCall throws no checked exception, so this catch covers only the puts
            // above.
            executeDapiCall(snid, method, argList,
                    new NeighborsChangeResponseHandler(listener, errorCode));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
            // A build failure reaches the listener as 429 synchronously, and nothing is sent.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Gets the user's neighbors. With withTimestamp each Friend's params carry the server's
     * "timestamp" for the neighbor.
     */
    public void get(SNID snid, boolean withTimestamp,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getList(snid, GET_LIST, withTimestamp, listener);
    }

    /**
     * Gets the users who invited this user and are waiting for an answer.
     */
    public void getPendingInvites(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        // The pending and sent invite lists never ask for timestamps; only get can set
        // withTimestamp.
        getList(snid, GET_PENDING_INVITES, false, listener);
    }

    /**
     * Gets the users this user invited who have not answered yet.
     */
    public void getSentInvites(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {
        getList(snid, GET_SENT_INVITES, false, listener);
    }

    private void getList(SNID snid, String method, boolean withTimestamp,
            SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

        // Checked first, because every later failure path reports to the listener.
        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid.toString());
            // withInfo is sent as true on every list call.
            argList.put(PARAM_WITH_INFO, true);
            argList.put(PARAM_WITH_TIMESTAMP, withTimestamp);

            // All three list calls report failures as 416.
            executeDapiCall(snid, method, argList,
                    new NeighborListResponseHandler(listener, 416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create " + method + " request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Tells whether the user and neighborZid are neighbors; includePending also counts an
     * invite not yet answered.
     */
    public void areNeighbors(SNID snid, String neighborZid, boolean includePending,
            SocialResponseListener<Boolean> listener) throws InvalidParameterException {

        // Checked before the listener, so an empty zid throws even when the listener is also null;
        // TextUtils.isEmpty rejects both null and an empty string.
        if (TextUtils.isEmpty(neighborZid)) {
            throw new InvalidParameterException(
                    "Must supply a non-empty zid to areNeighbors: neighborZid was " + neighborZid);
        }

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid.toString());
            argList.put(PARAM_NEIGHBOR_ZID, neighborZid);
            argList.put(PARAM_INCLUDE_PENDING, includePending);

            // Shares failure code 416 with the list calls.
            executeDapiCall(snid, ARE_NEIGHBORS, argList, new BooleanResponseHandler(listener, 416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areNeighbors request", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Turns the server's map of zid to result into the zids that succeeded.
     */
    private class NeighborsChangeResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<Friend>> mListener;

        public NeighborsChangeResponseHandler(SocialResponseListener<ArrayList<Friend>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                JSONObject responseObject;
                try {
                    // A JSONException from reading the data ends the call with this call's code; a
                    // null result instead gives an empty list below.
                    responseObject = content.getDataJSONObject();
                } catch (JSONException e1) {
                    Log.e(TAG, "Missing data element from DAPI response");
                    mListener.onError(mErrorCode, "Neighbors request failed");
                    return;
                }

                ArrayList<Friend> neighbors = new ArrayList<Friend>();
                // A null data object gives an empty list, which is still reported as success.
                if (responseObject != null) {
                    Iterator<String> keys = responseObject.keys();
                    while (keys.hasNext()) {
                        String zid = keys.next();
                        // Only keys whose value reads as true are kept, e.g.
                        // {"12":true,"34":false} yields one Friend with zid 12.
                        if (responseObject.optBoolean(zid)) {
                            neighbors.add(new Friend(zid));
                        }
                    }
                }

                // Wrapped so an exception from the caller's listener is logged, not passed back to
                // the code that delivered the reply.
                try {
                    mListener.onRequestComplete(neighbors);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI Neighbors call request failed: "
                        + (content != null ? content.getMsg() : null));
                // A null content and a failed result share one fixed message; the server's message
                // appears only in the log.
                mListener.onError(mErrorCode,
                        "Neighbors request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI for neighbors");
            try {
                // The transport's errorCode, or the 411 from executeDapiCall, is replaced by this
                // call's code.
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }

    /**
     * Builds a list of Friend objects from the "list" array in the response data; any malformed
     * entry fails the whole request.
     */
    private class NeighborListResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<Friend>> mListener;

        public NeighborListResponseHandler(SocialResponseListener<ArrayList<Friend>> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                JSONArray responseData;
                try {
                    // Catching Exception also covers a null data object, which ends as the "no
                    // list object" error.
                    responseData = content.getDataJSONObject().getJSONArray("list");
                } catch (Exception e) {
                    Log.e(TAG, "Missing list element from DAPI response");
                    mListener.onError(mErrorCode, "Neighbors request failed - no list object");
                    return;
                }

                ArrayList<Friend> neighbors = new ArrayList<Friend>(responseData.length());
                for (int i = 0; i < responseData.length(); i++) {
                    try {
                        JSONObject neighbor = responseData.getJSONObject(i);
                        // zid is required and a missing one fails the whole request; snUid and
                        // name fall back to empty strings through optString. The whole entry goes
                        // into the Friend as its params, so any extra keys stay readable there.
                        neighbors.add(new Friend(neighbor.getString("zid"), neighbor.optString("snUid"),
                                neighbor.optString("name"), neighbor));
                    } catch (JSONException e) {
                        Log.e(TAG, "Error building dapi response", e);
                        mListener.onError(mErrorCode, "Neighbors request failed");
                        return;
                    }
                }

                try {
                    // Wrapped so an exception from the caller's listener is logged rather than
                    // passed back to the delivering code.
                    mListener.onRequestComplete(neighbors);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI Neighbors call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode,
                        "Neighbors request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI for neighbors");
            try {
                // The transport's errorCode, or the 411 from executeDapiCall, is replaced by 416.
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }

    /**
     * Reports the boolean in the response data, with one fixed error code for every failure.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(SocialResponseListener<Boolean> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            boolean areNeighbors;
            try {
                // A null or failed reply is turned into a JSONException so it takes the same error
                // path as an unreadable boolean.
                if (content == null || !content.isSuccess()) {
                    throw new JSONException("content null or result is failure");
                }
                areNeighbors = content.getDataBoolean();
            } catch (JSONException e) {
                Log.e(TAG, "DAPI Neighbors call request failed: " + e.getMessage());
                // Every failure on this path reports the same fixed message with code 416; the
                // detail appears only in the log.
                mListener.onError(mErrorCode, "Neighbors request failed");
                return;
            }

            try {
                // Wrapped so an exception from the caller's listener is logged, not thrown into
                // the delivering code.
                mListener.onRequestComplete(areNeighbors);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI for neighbors");
            try {
                // The incoming errorCode is ignored; the listener sees this handler's code with
                // the transport's message.
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }
}
