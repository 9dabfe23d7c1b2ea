package com.meldelix.core.util;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Util object for various social network client features
 * @see Friend
 *
 */
public class SocialUtil {

	private static final String TAG = SocialUtil.class.getSimpleName();
	
	/**
	 * Wraps a SocialResponseListener and logs any exception thrown while notifying it
	 *
	 * @param <ResponseType> The type of the results the request is expecting
	 */
	public static class SafeSocialResponseListener<ResponseType> implements SocialResponseListener<ResponseType> {
		/**
		 * Null is allowed here; every notify method checks it and then does nothing, so wrapping a
		 * null listener never throws.
		 */
		private SocialResponseListener<ResponseType> mListener;
	
		public SafeSocialResponseListener(
				SocialResponseListener<ResponseType> notify) {
			super();
			mListener = notify;
		}

		/**
		 * Any exception thrown by the wrapped listener is logged and swallowed, so a failing
		 * callback cannot reach the code that finished the request.
		 */
		public void onRequestComplete(ResponseType result) {
			try {
				// Notify data
				if (mListener != null) {
					// The field is read once into a local, so the null check and the call both use
					// the same reference.
					SocialResponseListener<ResponseType> notify = mListener;
					notify.onRequestComplete(result);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error notifying onRequestComplete listener", e);
			}
		}

		public void onError(int errorCode, String errorMsg) {
			try {
				// Notify data
				if (mListener != null) {
					SocialResponseListener<ResponseType> notify = mListener;
					notify.onError(errorCode, errorMsg);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error notifying onError listener", e);
			}
		}
	}

	/**
	 * Social network identification
	 */
	public static enum SNID {
		/**
		 * Each constant's toString() is its numeric network id as a string, not its name, so
		 * name() and toString() differ and callers that serialize this enum get the number.
		 */
		Facebook {
			public String toString() {
				return "1";
			}
		},
		Meldelix {
			public String toString() {
				return "18";
			}
		},
		GamesWithFriends {
			public String toString() {
				return "22";
			}
		},
		Anonymous {
			public String toString() {
				return "24";
			}
		},
		MeldelixWFN {
			public String toString() {
				return "104";
			}
		};
		
		/**
		 * Reverse of toString(): it matches the numeric id string, e.g. "18" gives Meldelix, while
		 * "Meldelix" or null gives null. A new constant must also be added here or it can never be
		 * looked up.
		 */
		public static SNID getSNID(String name) {
			if (Facebook.toString().equals(name)) {
				return Facebook;
			} else {
				if (Meldelix.toString().equals(name)) {
					return Meldelix;
				} else {
					if (MeldelixWFN.toString().equals(name)) {
						return MeldelixWFN;
					} else {	
						if (Anonymous.toString().equals(name)) {
							return Anonymous;
						} else {
							if (GamesWithFriends.toString().equals(name)) {
								return GamesWithFriends;
							}
						}
					}
				}
			}
			return null;
		}			
	};
	
	/**
	 * User not registered with social network
	 */
	public static final int STATUS_NOT_REGISTERED = 400;
	
	/**
	 * Chosen social network not supported by client
	 */
	public static final int STATUS_UNSUPPORTED_NETWORK = 401;
	
	/**
	 * No user logged in to social network
	 */
	public static final int STATUS_SESSION_NOT_ACTIVE = 402;
	
	/**
	 * Input invalid
	 */
	public static final int STATUS_MISSING_INPUT = 403;
	
	/**
	 * Login finished with user cancelling
	 */
	public static final int STATUS_LOGIN_CANCELLED = 404;
	
	/**
	 * Login failed
	 */
	public static final int STATUS_LOGIN_FAILED = 405;
	
	/**
	 * Login succeeded but session invalid
	 */
	public static final int STATUS_LOGIN_SESSION_INVALID = 406;
	
	/**
	 * Error retrieving user information
	 */
	public static final int STATUS_LOGIN_GET_USER_INFO_FAILED = 407;

	/**
	 * extend the login token
	 */
	public static final int STATUS_LOGIN_TOKEN_EXTENDED = 408;
	
	/**
	 * Logout failed
	 */
	public static final int STATUS_LOGOUT_FAILED = 409;
	
	/**
	 * Not logged in to Social Network
	 */
	public static final int STATUS_USER_NOT_LOGGED_IN = 410;
	
	/**
	 * Get friends failed
	 */
	public static final int STATUS_GET_FRIENDS_FAILED = 411;
	
	/**
	 * Add friends failed
	 */
	public static final int STATUS_ADD_FRIENDS_FAILED = 412;
	
	/**
	 * Get app using friends failed
	 */
	public static final int STATUS_GET_APP_USING_FRIENDS_FAILED = 413;
	
	/**
	 * Get non app (invitable) using friends failed
	 */
	public static final int STATUS_GET_NON_APP_USING_FRIENDS_FAILED = 414;

	/**
	 * Add neighbors failed
	 */
	public static final int STATUS_ADD_NEIGHBORS_FAILED = 415;
	
	/**
	 * Get neighbors failed
	 */
	public static final int STATUS_GET_NEIGHBORS_FAILED = 416;
	
	/**
	 * Remove neighbors failed
	 */
	public static final int STATUS_REMOVE_NEIGHBORS_FAILED = 417;
	
	/**
	 * Send request to friends failed
	 */
	public static final int STATUS_SEND_REQUEST_FAILED = 418;
		
	/**
	 * Publish feed failed
	 */
	public static final int STATUS_PUBLISH_FEED_FAILED = 419;
	
	/**
	 * User mapping failed
	 */	
	public static final int STATUS_USER_MAPPING_FAILED = 420;
	
	/**
	 * DAPI call failed
	 */
	public static final int STATUS_DAPI_CALL_FAILED = 421;
	
	/**
	 * Response format error
	 */
	public static final int STATUS_DAPI_RESPONSE_FORMAT_ERROR = 422;
	
	/**
	 * DAPI invalid call
	 */
	public static final int STATUS_INVALID_DAPI_CALL = 423;	
	
	/**
	 * Authorized session not set during API call
	 */
	public static final int STATUS_AUTH_SESSION_NOT_SET = 424;
	
	/**
	 * Feed dialog failed
	 */
	public static final int STATUS_FEED_DIALOG_FAILED = 425;
	
	/**
	 * Feed dialog cancelled
	 */
	public static final int STATUS_FEED_DIALOG_CANCELLED = 426;

	/**
	 * Request dialog failed
	 */
	public static final int STATUS_REQUEST_DIALOG_FAILED = 427;
	
	/**
	 * Request dialog cancelled
	 */
	public static final int STATUS_REQUEST_DIALOG_CANCELLED = 428;
	
	/**
	 * Error
	 */
	public static final int STATUS_ERROR = 429;

	/**
	 * Callback for social network requests; errors are reported with the STATUS_ codes above
	 */
	public interface SocialResponseListener<ResponseType> {
		/**
		 * Called on success; on failure onError is called instead, with one of the STATUS_ codes.
		 */
		public void onRequestComplete(ResponseType result);
		public void onError(int errorCode, String errorMsg);
	}
	
	// --------------------------------- Helper fields and functions

	// Constants used for mapping user's social network credentials
	public static final String SN_ID = "snid";
	public static final String SNUID = "snUid";
	public static final String ZID = "zid"; 
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXPIRES = "expires";
	
	public static final String APP_ID = "app_id";
	public static final String APP_SECRET = "app_secret";

	/**
	 * Helper function to generate a JSONArray of friend zids
	 */
	public static JSONArray getZidsArray(ArrayList<Friend> friends) {
		// Null, not an empty array, is returned for a null or empty list, so callers must check
		// for null.
		JSONArray zids = null;
		if (friends != null && friends.size() != 0){
			zids = new JSONArray();
			// One entry per friend, in list order, with no de-duplication, so two friends with the
			// same zid give two equal entries.
			for (Friend zf : friends){
				zids.put(zf.mZid);
			}	
		}
		return zids;
	}
}
