/*
 * Sends leaderboard calls to the DAPI and maps each reply to a JSONObject or JSONArray for the
 * caller's SocialResponseListener. Each public method passes executeDapiCall its DAPI method name,
 * any caller-supplied arguments and its own name/value pairs. executeDapiCall adds those pairs,
 * finds the session for the shared static network and sends the request through ConnectionManager.
 * The reply reaches a LeaderboardResponseListener subclass whose data method reads either an
 * object or an array. setSnid is static, so it changes the network for every later request from
 * the shared instance.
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leaderboards on the DAPI, under the user session of the network set with setSnid.
 */
public class Leaderboard {

	public static final String TAG = Leaderboard.class.getSimpleName();

	public static final String CREATE = "leaderboard.create";
	public static final String DELETE = "leaderboard.delete";
	public static final String GET_LIST = "leaderboard.getList";
	public static final String GET_CONFIG = "leaderboard.getConfig";
	public static final String SET_SCORE = "leaderboard.setScore";

	public static final String PARAM_ID = "id";
	public static final String PARAM_FILTER = "filter";
	public static final String PARAM_SCORE = "score";

	/**
	 * Social network whose session signs every request; a null argument to setSnid is ignored.
	 */
	private static SNID mSnId = SNID.Anonymous;
	private static Leaderboard mLeaderboard;
	/**
	 * Application context of the first getSharedInstance caller, used for session lookup and
	 * connection manager init.
	 */
	private final Context mContext;

	public static synchronized Leaderboard getSharedInstance(Context context) {
		if (mLeaderboard == null) {
			mLeaderboard = new Leaderboard(context.getApplicationContext());
		}
		return mLeaderboard;
	}

	public static void setSnid(SNID snId) {
		if (snId != null) {
			mSnId = snId;
		}
	}

	private Leaderboard(Context context) {
		mContext = context;
	}

	/**
	 * Sends one request now, with the leaderboard id and the call's own fields put into the
	 * optional arguments. The session must already exist for the network; otherwise
	 * InvalidParameterException is thrown and nothing is sent.
	 */
	private void executeDapiCall(String method, JSONObject optionalArgs, LeaderboardResponseListener<?> listener,
			Object... fields) throws InvalidParameterException {
		UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnId);
		if (null == session) {
			throw new InvalidParameterException(
					"User session is null. No valid session found for snid: " + mSnId);
		}
		// The caller's optionalArgs object is used directly, not copied, so it ends up holding the
		// id and the call's fields; a key the caller also set, such as id, is overwritten by the
		// explicit argument.
		JSONObject argList = optionalArgs;
		try {
			if (argList == null) {
				argList = new JSONObject();
			}
			// fields alternates name and value, e.g. (id, "weekly", score, 120) adds
			// {"id":"weekly","score":120}; a null value such as a null filter leaves its key out,
			// since JSONObject.put removes a name mapped to null.
			for (int i = 0; i < fields.length; i += 2) {
				argList.put((String) fields[i], fields[i + 1]);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to create " + method + " request", e);
			// A build failure reaches the listener as 429 synchronously, and no request is sent.
			listener.mListener.onError(429, e.getMessage());
			return;
		}
		DAPIRequest request = new DAPIRequest(UserSession.sDapiUrl, method, argList.toString(), session.mAppId,
				mSnId, session.getDapiToken(), session.getDapiUser(), listener);
		// Initialized before each send so the shared connection manager has this context.
		ConnectionManager.INSTANCE.init(mContext);
		ConnectionManager.INSTANCE.executeRequest(request, null);
	}

	public void create(String leaderboardId, JSONObject optionalArgs, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		executeDapiCall(CREATE, optionalArgs, new LeaderboardObjectResponseListener(listener), PARAM_ID, leaderboardId);
	}

	public void delete(String leaderboardId, SocialResponseListener<JSONArray> listener)
			throws InvalidParameterException {
		// delete and getConfig take no optional arguments, so executeDapiCall starts from a fresh
		// object holding only the id.
		executeDapiCall(DELETE, null, new LeaderboardArrayResponseListener(listener), PARAM_ID, leaderboardId);
	}

	public void getList(String leaderboardId, String filter, JSONObject optionalArgs,
			SocialResponseListener<JSONArray> listener) throws InvalidParameterException {
		executeDapiCall(GET_LIST, optionalArgs, new LeaderboardArrayResponseListener(listener), PARAM_ID, leaderboardId,
				PARAM_FILTER, filter);
	}

	public void getConfig(String leaderboardId, SocialResponseListener<JSONObject> listener)
			throws InvalidParameterException {
		executeDapiCall(GET_CONFIG, null, new LeaderboardObjectResponseListener(listener), PARAM_ID, leaderboardId);
	}

	public void setScore(String leaderboardId, int score, JSONObject optionalArgs,
			SocialResponseListener<JSONArray> listener) throws InvalidParameterException {
		// score is sent as a JSON number; the reply is read as an array.
		executeDapiCall(SET_SCORE, optionalArgs, new LeaderboardArrayResponseListener(listener), PARAM_ID, leaderboardId,
				PARAM_SCORE, score);
	}

	/**
	 * Adapts DAPI callbacks to a SocialResponseListener: the call's data on success, code 421 and
	 * the DAPI error or transport message on failure.
	 */
	private abstract static class LeaderboardResponseListener<T> implements ResponseListener<DAPIResponse> {
		/**
		 * Read by executeDapiCall as well, to report build failures straight to the caller.
		 */
		private final SocialResponseListener<T> mListener;

		LeaderboardResponseListener(SocialResponseListener<T> listener) {
			mListener = listener;
		}

		abstract T data(DAPIResponse content) throws JSONException;

		@Override
		public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
			if (content != null && content.isSuccess()) {
				T data;
				try {
					data = data(content);
				} catch (JSONException e) {
					Log.e(TAG, "Missing data element from DAPI response");
					mListener.onError(421, "Leaderboard request failed");
					return;
				}
				mListener.onRequestComplete(data);
			} else {
				// A null content gives a null message, so the listener can receive 421 with no
				// text.
				String dapiError = content != null ? content.getDapiCallError() : null;
				Log.e(TAG, "DAPI Leaderboard call request failed: " + dapiError);
				mListener.onError(421, dapiError);
			}
		}

		@Override
		public void onError(int responseCode, String error, DAPIResponse content) {
			Log.e(TAG, "Error Connecting to DAPI in Leaderboard");
			// The transport's responseCode is dropped in favour of 421, with the transport's
			// message passed on.
			mListener.onError(421, error);
		}
	}

	private static class LeaderboardObjectResponseListener extends LeaderboardResponseListener<JSONObject> {
		LeaderboardObjectResponseListener(SocialResponseListener<JSONObject> listener) {
			super(listener);
		}

		@Override
		JSONObject data(DAPIResponse content) throws JSONException {
			return content.getDataJSONObject();
		}
	}

	private static class LeaderboardArrayResponseListener extends LeaderboardResponseListener<JSONArray> {
		LeaderboardArrayResponseListener(SocialResponseListener<JSONArray> listener) {
			super(listener);
		}

		@Override
		JSONArray data(DAPIResponse content) throws JSONException {
			return content.getDataJSONArray();
		}
	}
}
