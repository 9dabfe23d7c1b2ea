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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which interacts with the DAPI to execute requests related to
 * user's friends.
 */
public class Friends {

    private static final String TAG = Friends.class.getSimpleName();
    private final Context mContext;
    
    // Requests
    private static final String GET_LIST = "friends.getList";
    private static final String GET_ACTIVE_FRIENDS = "friends.getActiveFriends";
    private static final String GET_MUTUAL_FRIENDS = "friends.getMutualFriends";
    private static final String ARE_FRIENDS = "friends.areFriends";
    private static final String GET_NON_NEIGHBOR_FRIENDS = "friends.getNonNeighborFriends";
    private static final String GET_ACTIVE_FRIENDS_OF_FRIENDS = "friends.getActiveFriendsOfFriends";
    private static final String ADD_FRIEND ="friends.add";
    private static final String REMOVE_FRIEND="friends.remove";
    private static final String CONFIRM_FRIEND ="friends.confirm";
    private static final String DENY_FRIEND ="friends.deny";

    // SNID
    private static final String PARAM_SNID = "snid";
    private static final String PARAM_ZID = "zid";
    
    // List params
    private static final String PARAM_WITH_INFO = "withInfo";
    private static final String PARAM_FIRST_NAME = "firstName";
    private static final String PARAM_LAST_NAME = "lastName";
    private static final String PARAM_IMAGE = "image";
    private static final String PARAM_USERNAME = "name";
    
    // Active Friends params
    private static final String PARAM_FILTER_NEIGHBORS = "filterNeighbors";
    private static final String PARAM_OPT_IN_CHECK_ON = "optInCheckOn";
    
    // Are Friends params
    private static final String PARAM_FRIEND_ZID = "friendZid";
    private static final String PARAM_INCLUDE_PENDING = "includePending";
    
    // friends of friends related params
    private static final String PARAM_FILTER_FRIENDS = "filterFriends";
    private static final String PARAM_FORCE_REFRESH = "forceRefresh";
    private static final String PARAM_ALL_FRIENDS = "allFriends";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_MUTUAL_FRIENDS_THRESHOLD = "mutualFriendsThreshold";
    
    // Add, Confirm, Deny, Remove
    private static final String PARAM_FRIEND_ZIDS = "friendZids";
    
    private Friends(final Context context) {
        mContext = context;
    }

    private static Friends mFriends;

    /**
     * Synchronized so that two threads calling this for the first time at once still create only
     * one instance. The context passed on later calls is ignored, because the first caller's
     * application context is kept for the life of the process.
     */
    public static synchronized Friends getSharedInstance(final Context context) {
        if (mFriends == null) {
            // The application context is stored rather than the caller's context, so this
            // long-lived singleton does not keep an activity or service alive.
            mFriends = new Friends(context.getApplicationContext());
        }

        return mFriends;
    }
    
    /**
     * Helper method to execute DAPI request
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    private void executeDapiCall(SNID snid, String method, JSONObject argList,
            ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        // Each call looks up the session for the given snid afresh, so requests pick up whatever
        // session is current at the time they are sent.
        UserSession session = UserSessionManager
                .getInstance(mContext).getSession(snid);


        // With no session, this throws before any request is built, so the listener is never
        // called. Callers must be ready for the exception as well as for listener callbacks.
        if (session == null) {
            throw new InvalidParameterException(
                    "User session is null. No valid session found for snid: " + snid);
        }
    
        Log.d(TAG, argList.toString());
        Log.d(TAG, method);
    
        // The arguments are sent as a serialized string, so changes made to argList after this
        // line do not reach the request.
        DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method,
                argList.toString(), session.mAppId, snid,
                session.getDapiToken(), session.getDapiUser(), listener);
        // The connection manager is initialized on every call, before the request is executed, so
        // no public method depends on it having been set up elsewhere.
        ConnectionManager.INSTANCE.init(mContext);
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    /**
     * Add a set of friends given a list of zids for the specified snid
     * @param snid the social networking id for which the friend is specified
     * @param zid the zid of the user
     * @param friendsToAdd a JSONArray of zids of the friends to add
     * @param listener this callback must be implemented by the user in order to get
     * a boolean result as to whether or not the friends were successfully added.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void add(SNID snid, String zid, JSONArray friendsToAdd,
            SocialResponseListener<Map<String, Boolean>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        // A null or empty array is rejected up front, so the server never receives an add with no
        // targets. The same rule applies to confirm, deny and remove.
        if (friendsToAdd == null || friendsToAdd.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to add as friend");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_FRIEND_ZIDS, friendsToAdd);

            // Every failure of this request reaches the listener as code 411, whatever status the
            // server or transport reported.
            executeDapiCall(snid, ADD_FRIEND, argList,
                    new FriendsAddConfirmRemoveResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create add friend request", e);
            // Failing to build the arguments is reported through the listener as 429 on the
            // calling thread, not thrown, so it arrives before this method returns.
            listener.onError(
                    429,
                    e.getMessage());
        }
    }
    
    
    /**
     * Confirm a set of friends given a list of zids for the specified snid
     * @param snid the social networking id for which the friend is specified
     * @param zid the zid of the user
     * @param friendsToConfirm a JSONArray of zids of the friends to confirm
     * @param listener this callback must be implemented by the user in order to get
     * a boolean result as to whether or not the friends were successfully confirmed.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void confirm(SNID snid, String zid, JSONArray friendsToConfirm,
            SocialResponseListener<Map<String, Boolean>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        if (friendsToConfirm == null || friendsToConfirm.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to confirm as friend");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_FRIEND_ZIDS, friendsToConfirm);

            executeDapiCall(snid, CONFIRM_FRIEND, argList,
                    new FriendsAddConfirmRemoveResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }
    
    
    /**
     * Deny a set of friends given a list of zids for the specified snid
     * @param snid the social networking id for which the friend is specified
     * @param zid the zid of the user
     * @param friendsToDeny a JSONArray of zids of the friends to deny
     * @param listener this callback must be implemented by the user in order to get
     * a boolean result as to whether or not the friends were successfully denied.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void deny(SNID snid, String zid, JSONArray friendsToDeny,
            SocialResponseListener<Map<String, Boolean>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        if (friendsToDeny == null || friendsToDeny.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to deny friend");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_FRIEND_ZIDS, friendsToDeny);

            executeDapiCall(snid, DENY_FRIEND, argList,
                    new FriendsAddConfirmRemoveResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create confirm friend request", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }
    
    
    /**
     * Remove a set of friends given a list of zids for the specified snid
     * @param snid the social networking id for which the friend is specified
     * @param zid the zid of the user
     * @param friendsToRemove a JSONArray of zids of the friends to remove
     * @param listener this callback must be implemented by the user in order to get
     * a boolean result as to whether or not the friends were successfully removed.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void remove(SNID snid, String zid, JSONArray friendsToRemove,
            SocialResponseListener<Map<String, Boolean>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        if (friendsToRemove == null || friendsToRemove.length() == 0) {
            throw new InvalidParameterException(
                    "Need to provide at least one zid to remove");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_ZID, zid);
            argList.put(PARAM_FRIEND_ZIDS, friendsToRemove);

            executeDapiCall(snid, REMOVE_FRIEND, argList,
                    new FriendsAddConfirmRemoveResponseHandler(listener, 411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create remove friend request", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }

    /**
     * Get the list of friends for the specified snid
     * @param snid the social networking id to for which to get the friend list
     * @param listener this callback must be implemented by the user in order to receive
     * a list of friends for the specified snId
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void getList(SNID snid, SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_WITH_INFO, true);
            argList.put(PARAM_SNID, snid);
            argList.put(PARAM_WITH_INFO, true);

            executeDapiCall(snid, GET_LIST, argList,
                    new FriendListResponseHandler(listener,  411) {});
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getFriendsRequest", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }

    /**
     * Get a boolean result as to whether or not the friends with the provided snId are friends.
     * Specified snid and zid should be different.
     * @param snid the social networking id for which the friend is specified
     * @param friendZid the zid associated with the snid that is being checked for friendship
     * @param listener this callback must be implemented by the user in order to receive
     * true or false as to whether or not the snids are friends. This code does not check
     * for pending friend requests, it checks only and all friends.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void areFriends(SNID snid, String friendZid,
            SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Delegates with includePending set to false, so only confirmed friendships count.
        areFriends(snid, friendZid, false, listener);
    }

    /**
     * Get a boolean result as to whether or not the friends with the provided snId are friends.
     * Specified snid and zid should be different.
     * @param snid the social networking id for which the friend is specified
     * @param friendZid the zid associated with the snid that is being checked for friendship
     * @param listener this callback must be implemented by the user in order to receive
     * true or false as to whether or not the snids are friends. This code allows the
     * caller to specify whether or not they want to search pending friend requests as well.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void areFriends(SNID snid, String friendZid, boolean includePending,
            SocialResponseListener<Boolean> listener)
            throws InvalidParameterException {

        // Make sure the friend zid is set
        if (TextUtils.isEmpty(friendZid)) {
            // A null or empty friendZid is rejected before the listener check, so this exception
            // wins when both are missing.
            throw new InvalidParameterException(
                    "Must supply a non-empty zid to areFriends: friendZid was " + friendZid);
        }

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {

            // Add the friendZid and the pending flag to the json parameters
            argList.put(PARAM_FRIEND_ZID, friendZid);
            argList.put(PARAM_INCLUDE_PENDING, includePending);
            argList.put(PARAM_SNID, snid.toString());

            // Failures of this request reach the listener as code 418.
            executeDapiCall(snid, ARE_FRIENDS, argList, new BooleanResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create areFriendsRequest", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }

    /**
     * Get a list of friends that two zids have in common.
     * @param snid - the social networking id from which to pull the mutual
     * for which a pair of friends are specified
     * @param friendZid - the zid of the second friend, the first friend should be the
     * account owner
     * @param listener this callback must be implemented by the user in order to receive
     * a list of mutual friends for zids
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void getMutualFriends(SNID snid, String friendZid,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        if (TextUtils.isEmpty(friendZid)) {
            throw new InvalidParameterException(
                    "Must supply two non-empty zids to areFriends zid2 was "
                    + friendZid);
        }

        JSONObject argList = new JSONObject();

        try {
            argList.put(PARAM_FRIEND_ZID, friendZid);
            argList.put(PARAM_SNID, snid.toString());
            argList.put(PARAM_WITH_INFO, true);

            executeDapiCall(snid, GET_MUTUAL_FRIENDS, argList, new FriendListResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getMutualFriendsRequest", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }
   
    /**
     *
     * @param snid the social networking id to for which to pull the 
     * list of friends who also have an account
     * @param listener this callback must be implemented by the user
     * in order to receive an arraylist of active Friends.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void getActiveFriends(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        // Delegates with both neighbor filtering and the opt-in check turned off.
        getActiveFriends(snid, false, false, listener);
    }

    /**
     *
     * @param snid the social networking id to for which to pull the
     * list of friends who also have an account
     * @param filterNeighbors pass true if you want to filter out neighbors
     * of the current user
     * @param checkOptIn pass true to turn on the opt-in check
     * @param listener this callback must be implemented by the user
     * in order to receive an arraylist of active Friends.
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void getActiveFriends(SNID snid, boolean filterNeighbors, boolean checkOptIn,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            // Add the isNeighbors and isOpted in params
            argList.put(PARAM_FILTER_NEIGHBORS, filterNeighbors);
            argList.put(PARAM_OPT_IN_CHECK_ON, checkOptIn);
            argList.put(PARAM_SNID, snid.toString());

            // request specifically requires withInfo
            argList.put(PARAM_WITH_INFO, true);

            executeDapiCall(snid, GET_ACTIVE_FRIENDS, argList, new FriendListResponseHandler(listener, 418));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getActiveFriendsRequest", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }

    /**
     * 
     * @param snid the social networking id from which to pull the 
     * list of active friends which you can add as a neighbor
     * @param limit - maximum number of friends to pull down 
     */
    public void getActiveFriendsOfFriends(SNID snid, 
                     int limit, boolean filterAllNeighbors,
                     int mutualFriendsThreshold,
                     boolean filterFriends, boolean allFriends,
                     boolean forceRefresh,
                     SocialResponseListener<ArrayList<Friend>> listener) {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        // We need a positive number to pass
        if (limit <= 0) {
            // Zero or negative limits are rejected before any request is built. For example, a
            // limit of 0 throws here.
            throw new InvalidParameterException(
                    "getActiveFriendsOfFriends - Must pass a non-zero limit");
        }
            
        try {
                JSONObject argList = new JSONObject();
                argList.put(PARAM_SNID, snid);
                argList.put(PARAM_LIMIT, limit);
                argList.put(PARAM_FILTER_NEIGHBORS, filterAllNeighbors);
                argList.put(PARAM_FILTER_FRIENDS, filterFriends);
                argList.put(PARAM_FORCE_REFRESH, forceRefresh);
                argList.put(PARAM_ALL_FRIENDS, allFriends);
                // We always need withInfo for this
                argList.put(PARAM_WITH_INFO, true);
                
                
                // Only send the threshold when it is positive
                if (mutualFriendsThreshold > 0) {
                    // The threshold key is left out entirely when the value is zero or negative.
                    // For example, passing 0 sends no mutualFriendsThreshold field at all.
                    argList.put(PARAM_MUTUAL_FRIENDS_THRESHOLD, mutualFriendsThreshold);
                }
                
                // Failures of this request reach the listener as code 415.
                executeDapiCall(snid, GET_ACTIVE_FRIENDS_OF_FRIENDS, argList,
                      new FriendListResponseHandler(listener, 415));
                    
        } catch (JSONException e) {
             Log.e(TAG, "Unable to create addNeighborsRequest", e);
             listener.onError(429,
                     e.getMessage());
        }
    }

    /**
     * Get the list of non-neighbor friends for the specified snid
     * @param snid the social networking id to for which to get the non-neighbors friend list
     * @param listener this callback must be implemented by the user in order to receive
     * a list of non-neighbors friends for the specified snId
     * @throws InvalidParameterException
     * @throws IllegalStateException
     */
    public void getNonNeighborFriends(SNID snid,
            SocialResponseListener<ArrayList<Friend>> listener)
            throws InvalidParameterException {

        if (listener == null) {
            throw new InvalidParameterException(
                    "Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();

        try {
            // request specifically requires withInfo
            argList.put(PARAM_WITH_INFO, true);
            
            argList.put(PARAM_SNID, snid.toString());

            // Failures of this request reach the listener as code 416.
            executeDapiCall(snid,
                    GET_NON_NEIGHBOR_FRIENDS,
                    argList,
                    new FriendListResponseHandler(listener, 416));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create getNonNeighborFriends", e);
            listener.onError(
                    429,
                    e.getMessage());
        }
    }
    
    /**
     * Adapts the listener callbacks to a single native notifyOnComplete entry point. Results are
     * passed across as a JSON string plus an error code and description.
     */
    private static class FriendsJNIListener <T> implements SocialResponseListener<T>{
    	
    	// The callback function pointer and context pointer
    	private final long mCallbackFunctionPointer = 0;
    	private final long mCallbackContextPointer = 0;
    	
        @Override
        public void onRequestComplete(T response) {
        	// Notify the callback function with this response
        	String responseStr = null;
        	if (response != null) {
	        	// Only ArrayList results are serialized. Any other non-null response reaches the
	        	// native side as a null string with error code 0.
	        	if (response instanceof ArrayList){
	        		ArrayList<Friend> mappingsArrayList = (ArrayList<Friend>) response;
	        		
	        		// Make a new JSONArray
	        		JSONArray jsonResponseArray = new JSONArray(mappingsArrayList);
	        		
	        		responseStr = jsonResponseArray.toString();
	        	}
	        	
	        	// An error code of 0 with a null description marks a completed request for the
	        	// native side, even when responseStr is null.
	        	notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, responseStr, 0, null);
        	} else {
        		notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, 0, null);
        	}
        }
        
        @Override
        public void onError(int errorCode, String description) {
            // On failure, the response string is always null and the code and description are
            // passed through unchanged.
            notifyOnComplete(mCallbackFunctionPointer, mCallbackContextPointer, null, errorCode, description);
        }

        public native void notifyOnComplete(final long callbackFunctionPointer, final long callbackContextPointer, String responseStr, int errorCode, String description);
    }
    
    /**
     * Turns an add, confirm, deny or remove response into a map from key to boolean. Every failure
     * is reported with the single code given at construction.
     */
    private class FriendsAddConfirmRemoveResponseHandler implements ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<Map<String, Boolean>> mListener;

        public FriendsAddConfirmRemoveResponseHandler(SocialResponseListener<Map<String,Boolean>> listener,
                                    int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers,
                DAPIResponse content) {
            // A response only counts as a success when content is present and reports success. A
            // transport-level success with a failed result goes to onError.
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONObject responseObject;
				try {
					// If the data element cannot be read, the request is reported as failed and
					// the method returns before the listener can get a partial map.
					responseObject = content.getDataJSONObject();
				} catch (JSONException e1) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Friends request failed");
	                return;
				}

                Map<String, Boolean> mappings = null;
				// When the data object is null, the listener receives a null map rather than an
				// empty one.
				if (responseObject != null) {
                	// The map is sized to the number of keys. optBoolean yields false for any
                	// value that is not a boolean, so such entries appear as false rather than
                	// failing the request.
                	mappings = new HashMap<String, Boolean>(responseObject.length());

	                Iterator<?> keys = responseObject.keys();
	                // Build a map of mappings
	                while (keys.hasNext()) {
	                    Object key = keys.next();
	                    mappings.put(key.toString(), responseObject.optBoolean(key.toString()));
	                }
                }
                
                // An exception thrown by the listener is only logged. It is neither passed on to
                // the caller nor turned into an onError call.
                try {
                    mListener.onRequestComplete(mappings);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(
                        mErrorCode,
                        "Friends request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            // The transport's own error code is dropped, and the listener sees the handler's fixed
            // code along with the transport message.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of add/confirm/remove response", e);
            }
        }
    }
    
    /**
     * Builds a list of Friend objects from the "list" array in the response data. Any malformed
     * entry fails the whole request, so the listener never gets a partial list.
     */
    private class FriendListResponseHandler implements
            ResponseListener<DAPIResponse> {
        private final int mErrorCode;
        private final SocialResponseListener<ArrayList<Friend>> mListener;

        public FriendListResponseHandler(SocialResponseListener<ArrayList<Friend>> listener, 
                                    int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers,
                DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                JSONObject responseObject;
				try {
					responseObject = content.getDataJSONObject();
				} catch (JSONException e1) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(mErrorCode, "Friends request failed");
	                return;
				}

                // A response without a "list" key is reported as an error, not as an empty list.
                // An empty "list" array, by contrast, completes with an empty result.
                if (responseObject == null || !responseObject.has("list")) {
                    Log.w(TAG, "DAPI Friends  call request failed: ");
                    mListener.onError(mErrorCode,
                            "Friends request failed - object null or no list object");
                } else {
                    JSONArray responseData;
                    try {
                        responseData = responseObject.getJSONArray("list");
                    } catch (JSONException e) {
                        Log.e(TAG, "Missing data element from DAPI response");
                        mListener.onError(mErrorCode, "Friends request failed");
                        return;
                    }
					

					// The list is presized to the number of entries, since on success every entry
					// is added.
					int numFriends = responseData.length();
                    ArrayList<Friend> friendsArray = new ArrayList<Friend>(
                            numFriends);

                    // Build the array of friends data
                    for (int i = 0; i < numFriends; i++) {
                        try {
                            // Each entry is read as a string and parsed again, so an entry that is
                            // not a JSON object throws here and fails the request.
                            JSONObject friendObject = new JSONObject(responseData.getString(i));

                            // zid is required and throws when missing. The other fields use
                            // optString, which gives an empty string when a key is absent. The
                            // full entry is also passed along so later code can read extra fields.
                            Friend newFriend = new Friend(
                                                friendObject.getString("zid"),
                                                friendObject.optString("snUid"),
                                                friendObject.optString("name"),
                                                friendObject.optString("firstName"),
                                                friendObject.optString("lastName"),
                                                friendObject.optString("image"),
                                                friendObject);

                            // Add the friend to the array
                            friendsArray.add(newFriend);
                        } catch (Exception e) {
                            Log.e(TAG, "Error building dapi response", e);
                            mListener.onError(mErrorCode,
                                    "Friends request failed");
                            // Returns right after reporting the error, so onRequestComplete is
                            // never called once an entry has failed.
                            return;
                        }
                    }

                    try {
                        // A throwing listener is only logged here, the same as in the
                        // add/confirm/remove handler.
                        mListener.onRequestComplete(friendsArray);
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of the response", e);
                    }
                }
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(
                        mErrorCode,
                        "Friends request failed - content null or result is failure");
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of getFriend response", e);
            }
        }
    }

    /**
     * Reports a single boolean taken from the response data, with one fixed error code for every
     * failure.
     */
    private class BooleanResponseHandler implements ResponseListener<DAPIResponse> {
        private final SocialResponseListener<Boolean> mListener;
        private final int mErrorCode;

        public BooleanResponseHandler(SocialResponseListener<Boolean> listener,
                                    int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers,
                DAPIResponse content) {
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                // If the data cannot be read as a boolean, the listener still receives false
                // through onRequestComplete rather than an error.
                boolean areFriends = false;
                try {
					areFriends = content.getDataBoolean();
				} catch (Exception e) {
					Log.e(TAG, "Failed to retrieve result");
				}

                // If onRequestComplete throws, the listener then also receives onError, so a
                // listener that throws can be notified twice for one request.
                try {
                    mListener.onRequestComplete(areFriends);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of getFriend response", e);
                    mListener.onError(mErrorCode, "Friends request failed");
                }
            } else {
                Log.e(TAG, "DAPI Friends  call request failed: "
                        + (content != null ? content.getMsg() : null));
                mListener.onError(mErrorCode, "Friends request failed");
            }

        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            // This handler builds its message from the content's own message as well as the
            // transport's code and message.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph" + errorCode + errorMessage
                    + (content != null ? content.getMsg() : null));

            try {
                // The listener receives the transport message with the content message appended,
                // under the handler's fixed code.
                mListener.onError(mErrorCode, errorMessage + (content != null ? content.getMsg() : ""));
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
                mListener.onError(mErrorCode, "Friends request failed");
            }
        }
    }
}
