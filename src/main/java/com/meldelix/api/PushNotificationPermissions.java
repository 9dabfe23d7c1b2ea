package com.meldelix.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The "permission" object of a pushNotification.getPermissionList reply: per game (app id), each
 * message type with its permission, "on" or "off" as the setters send it, e.g.
 * {"1001": {"7": "on", "8": "off"}}.
 */
public class PushNotificationPermissions {

	private final Map<String, Map<Integer, Boolean>> mGames = new HashMap<String, Map<Integer, Boolean>>();

	public PushNotificationPermissions(JSONObject permission) throws JSONException {
		Iterator<String> games = permission.keys();
		while (games.hasNext()) {
			String gameId = games.next();
			// Each game's value must be a JSON object; anything else throws JSONException and no
			// instance is built.
			JSONObject types = permission.getJSONObject(gameId);
			Map<Integer, Boolean> subscribed = new HashMap<Integer, Boolean>();
			Iterator<String> keys = types.keys();
			while (keys.hasNext()) {
				String type = keys.next();
				// A non-numeric type key throws NumberFormatException rather than JSONException.
				subscribed.put(Integer.valueOf(type), PushNotification.getPermissionAsBoolean(types.getString(type)));
			}
			mGames.put(gameId, subscribed);
		}
	}

	/**
	 * Message type -> subscribed, for one game; empty when the game has no permissions.
	 */
	public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String gameId) {
		Map<Integer, Boolean> subscribed = mGames.get(gameId);
		// A miss returns a new empty map each time, so entries put into it are not kept.
		return subscribed != null ? subscribed : new HashMap<Integer, Boolean>();
	}
}
