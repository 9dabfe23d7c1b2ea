/*
 * Holds an anonymous login made of zid, app id, user id, password, token and token expiry, with
 * the expiry kept as a string. serialize() writes all six to JSON and the package-private
 * constructor reads the same keys back, so the two must stay in step. getSessionMap() exposes a
 * subset for callers, and update() swaps in a renewed token. Both constructors go through init(),
 * which also tags the session as Anonymous.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonUserSession extends UserSession {

    private static final String TAG = AnonUserSession.class.getSimpleName();
    public static final String PASSWORD_KEY = "password";
    String mPassword;
    public String mTokenExpires;

    public AnonUserSession(String zid, String appId, String userId, String password, String token, String tokenExpires) {
        super(zid, appId, userId);
        init(password, token, tokenExpires);
    }

    AnonUserSession(String serializedObject) {
        super(serializedObject);

        // Keys are read in order, and a missing one throws JSONException, which is only logged.
        // Every field after it stays unset, including mSnId, which only init() sets.
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            init(json.getString(PASSWORD_KEY), json.getString(TOKEN_KEY), json.getString(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public HashMap<String, Object> getSessionMap() {

        HashMap<String, Object> sessionObject = new HashMap<String, Object>();

        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(TOKEN_KEY, mToken);
        // The expiry string must parse as a long, e.g. "3600" becomes 3600L; anything else makes
        // parseLong throw NumberFormatException. App id and password are left out of the map.
        sessionObject.put(EXPIRES_KEY, Long.parseLong(mTokenExpires));

        return sessionObject;
    }

    private void init(String password, String sessionId, String sessionKeyExpires) {
        mPassword = password;
        mToken = sessionId;
        mTokenExpires = sessionKeyExpires;
        mSnId = SocialUtil.SNID.Anonymous;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            json.put(PASSWORD_KEY, mPassword);
            json.put(TOKEN_KEY, mToken);
            json.put(EXPIRES_KEY, mTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }

    /**
     * Only the fields change; the stored copy changes when the session is passed to
     * UserSessionManager.addSession again.
     */
    public void update(String sessionId, String sessionKeyExpires) {
        mToken = sessionId;
        mTokenExpires = sessionKeyExpires;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        return mToken;
    }
}
