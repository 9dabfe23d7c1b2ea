/*
 * Wraps four DAPI endpoints for looking up, assigning and removing player ids and for mapping
 * player ids to network ids. Each public method builds a JSONObject of arguments and passes it to
 * executeDapiCall, which finds the user session for the given snid, builds a session-signed
 * DAPIRequest and hands it to ConnectionManager. Replies arrive asynchronously on one of three
 * private handlers, which parse the data and call the caller's SocialResponseListener with
 * onRequestComplete or onError. In every shown call the handler reports errors with code 403,
 * while a failure to build the arguments is reported with 429.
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

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerId {
    private static final String TAG = PlayerId.class.getSimpleName();
    /**
     * Lazily created singleton, set once by getSharedInstance and kept for the life of the
     * process.
     */
    private static PlayerId mAccount;

    private final Context mContext;

    private static final String PLAYER_ID_GET = "playerid.get";
    private static final String PLAYER_ID_ASSIGN = "playerid.assign";
    private static final String PLAYER_ID_REMOVE = "playerid.remove";
    private static final String PLAYER_ID_NETWORKIDS = "playerId.getNetworkIds";

    private PlayerId(Context context) {
        mContext = context;
    }

    /**
     * @return the singleton of the player id service.
     *
     * @param context Android Context.
     */
    public static synchronized PlayerId getSharedInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create one instance; storing
        // the application context keeps the singleton from holding an Activity.
        if (mAccount == null) {
            mAccount = new PlayerId(context.getApplicationContext());
        }
        return mAccount;
    }

    private void executePublicDapiCall(SNID snid, String endpoint, JSONObject arguments,
                                       ResponseListener<DAPIResponse> listener) {

        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, endpoint, arguments.toString(), null, listener);

        Log.d(TAG, arguments.toString());
        Log.d(TAG, endpoint);

        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Precondition: a session must exist for snid; otherwise this throws InvalidParameterException
     * before anything is sent. The request carries the session's app id, DAPI token and DAPI user,
     * so every call made through here is authenticated as that session.
     */
    private void executeDapiCall(SNID snid, String endpoint, JSONObject arguments,
                                 ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {

        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. No valid session found for snid: " + snid);
        }
        DAPIRequest request;

        Log.d(TAG, arguments.toString());
        Log.d(TAG, endpoint);

        request = new DAPIRequest(UserSession.sDapiUrl, endpoint, arguments.toString(), userSession.mAppId,
                snid, userSession.getDapiToken(), userSession.getDapiUser(), listener);

        // init is run before each execute, so the manager has a context even if this is the first
        // request in the process.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Null lists are left out of the arguments rather than sent as JSON null. Only JSONException
     * is caught here, so the InvalidParameterException from a missing session reaches the caller
     * instead of the listener.
     */
    public void getPlayerId(SNID snid, ArrayList<String> networkIds,
                            ArrayList<String> appIds, ArrayList<String> validNetworkSnids,
                            SocialResponseListener<String> listener) {

        JSONObject getDapiParams = new JSONObject();
        try {
            if (networkIds != null) {
                getDapiParams.put("networkIds", new JSONArray(networkIds));
            }
            if (appIds != null) {
                getDapiParams.put("appIds", new JSONArray(appIds));
            }
            if (validNetworkSnids != null) {
                getDapiParams.put("validNetworkSnids", new JSONArray(validNetworkSnids));
            }

            // On success the listener receives the playerIds object of the first list entry as a
            // JSON string.
            executeDapiCall(snid, PLAYER_ID_GET, getDapiParams, new PlayerIdGetResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Sends appId, networkId and playerId together; with org.json, a null value drops that key
     * from the arguments.
     */
    public void assignPlayerId(SNID snid, String appId, String networkId, String playerId, SocialResponseListener<Boolean> listener) {

        JSONObject getDapiParams = new JSONObject();
        try {
            getDapiParams.put("appId", appId);
            getDapiParams.put("networkId", networkId);
            getDapiParams.put("playerId", playerId);

            // The boolean handler only reports true on success; failure comes through onError,
            // never as false.
            executeDapiCall(snid, PLAYER_ID_ASSIGN, getDapiParams, new PlayerIdBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Same flow as assignPlayerId but without a networkId; a missing session likewise propagates
     * as InvalidParameterException.
     */
    public void removePlayerId(SNID snid, String appId, String playerId, SocialResponseListener<Boolean> listener) {

        JSONObject getDapiParams = new JSONObject();
        try {
            getDapiParams.put("appId", appId);
            getDapiParams.put("playerId", playerId);

            executeDapiCall(snid, PLAYER_ID_REMOVE, getDapiParams, new PlayerIdBooleanResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }


    /**
     * Every player id is paired with the same appId, so ["p1","p2"] with "a" sends
     * {"playerIds":[{"playerId":"p1","appId":"a"},{"playerId":"p2","appId":"a"}]}. An empty list
     * sends an empty array, and a null list throws from the loop before any request is built.
     */
    public void getPlayerNetworkId(SNID snid, ArrayList<String> playerIds,
                                   String appId, SocialResponseListener<List<PlayerNetworkIds>> listener) {

        JSONObject getDapiParams = new JSONObject();
        JSONObject playerIdObj;
        JSONArray playerObjArray = new JSONArray();
        try {
            for(String playerId: playerIds) {
                playerIdObj = new JSONObject();
                playerIdObj.put("playerId", playerId);
                playerIdObj.put("appId", appId);

                playerObjArray.put(playerIdObj);
            }
            getDapiParams.put("playerIds", playerObjArray);
            executeDapiCall(snid, PLAYER_ID_NETWORKIDS, getDapiParams, new PlayerNetworkIdGetResponseHandler(listener, 403));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to get account info", e);
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Turns a playerid.get reply into the JSON string of the first list entry's playerIds object.
     */
    private class PlayerIdGetResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<String> mListener;
        private final int mErrorCode;

        public PlayerIdGetResponseHandler(SocialResponseListener<String> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {

            // Both a null response and a DAPI-level failure go to the else branch, so the listener
            // gets onError in either case.
            if (null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                String responseString;

                try {
                    // Only the first element of "list" is read; a missing list or element is
                    // reported as a JSONException.
                    JSONArray listArray = content.getDataJSONObject().getJSONArray("list");
                    JSONObject listObj = listArray.getJSONObject(0);
                    JSONObject playerIds = listObj.getJSONObject("playerIds");
                    // The result is the serialized JSON of the object, not a single id value;
                    // callers must parse it themselves.
                    responseString = playerIds.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "Cant get string value from response");
                    // On a parse failure the listener is sent an error instead of a completion.
                    mListener.onError(mErrorCode, "Cant get string value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(responseString);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    // If the listener's onRequestComplete throws, the same listener is then sent
                    // onError, so it can see both callbacks for one response.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                // A null response has no DAPI error to read, so the fixed text "Empty response" is
                // sent instead.
                String error = null != content ? content.getDapiCallError() : "Empty response";
                Log.e(TAG, "Dapi call request failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            // The transport's errorCode is only logged; the listener always receives this
            // handler's fixed mErrorCode.
            Log.e(TAG, "DAPIError: " + errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    }

    /**
     * Used by assign and remove, where the reply carries no data to parse; only success or failure
     * is reported.
     */
    private class PlayerIdBooleanResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public PlayerIdBooleanResponseHandler(SocialResponseListener<Boolean> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }


        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            if (null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);
                try {
                    mListener.onRequestComplete(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                String error = null != content ? content.getDapiCallError() : "Empty response";
                Log.e(TAG, "DAPI request failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "DAPI Error " + errorCode+ errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
                // Runs only when the listener's onError has just thrown; it calls that listener's
                // onError a second time, and an exception from that call is not caught here.
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }

        }
    }


    /**
     * Container that represents a playerNetwork.
     */
    public class PlayerNetworkIds {



        /**
         * Map from network snid to the player's zid on that network.
         */
        public  Map<String, String> mPlayerNetwork = new HashMap<String, String>();

        /**
         * A second entry with the same snid replaces the earlier zid, so each network holds at
         * most one zid per player.
         */
        public void add(String snid, String zid) {
            mPlayerNetwork.put(snid, zid);
        }

        /**
         * The player id.
         */
        public String mPlayerId;

        public String getPlayerId() {
            return mPlayerId;
        }

        public void setPlayerId(String playerId) {
            this.mPlayerId = playerId;
        }

    }

    /**
     * Converts a playerId.getNetworkIds reply into one PlayerNetworkIds per list entry, in list
     * order.
     */
    private class PlayerNetworkIdGetResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<List<PlayerNetworkIds>> mListener;
        private final int mErrorCode;

        public PlayerNetworkIdGetResponseHandler(
                SocialResponseListener<List<PlayerNetworkIds>> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            // The list is filled as entries are parsed; if any entry fails, the partly filled list
            // is dropped and only onError is sent.
            List<PlayerNetworkIds> responseData = new ArrayList<PlayerNetworkIds>();

            if (null != content && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                String playerId;

                try {
                    JSONArray listArray = content.getDataJSONObject().getJSONArray("list");

                    // A missing "list" throws a JSONException.
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject listObject = listArray.getJSONObject(i);

                        // Each entry must have "playerId" and "networkIds"; for
                        // {"playerId":"p1","networkIds":[{"snId":"1","zid":"z"}]} the result holds
                        // player p1 with the map {"1":"z"}.
                        playerId = listObject.getString("playerId");

                        PlayerNetworkIds singlePlayerNetworkId = new PlayerNetworkIds();

                        JSONArray networkIds = listObject.getJSONArray("networkIds");

                        // Each network entry needs both "snId" and "zid"; a missing one throws and
                        // the listener is sent an error for the whole response.
                        for (int k = 0; k < networkIds.length(); k++) {
                            JSONObject networkArray = networkIds.getJSONObject(k);

                            singlePlayerNetworkId.add(networkArray.getString("snId"), networkArray.getString("zid"));
                        }
                        // The player id is set after all of its networks are added, and the object
                        // is appended only once the whole entry has parsed.
                        singlePlayerNetworkId.setPlayerId(playerId);
                        responseData.add(singlePlayerNetworkId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Cant get string value from response");
                    // The listener is sent an error instead of a completion for this response.
                    mListener.onError(mErrorCode, "Cant get string value from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(responseData);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying onRequestComplete listener", e);
                    // As in the other handlers, a throwing onRequestComplete is followed by
                    // onError on the same listener.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                String error = null != content ? content.getDapiCallError() : "Empty response";
                Log.e(TAG, "Dapi call request failed: " + error);
                mListener.onError(mErrorCode, error);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            // Transport failures are forwarded with this handler's fixed code; an exception thrown
            // by the listener is logged and not rethrown.
            Log.e(TAG, "DAPIError: " + errorMessage);
            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying onError listener", e);
            }
        }
    }
}
