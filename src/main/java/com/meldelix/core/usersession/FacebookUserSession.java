/*
 * Holds a Facebook login with the expiry as a long, and builds its DAPI token by passing app id,
 * network, zid, user id and access token to DAPIEncoder. serialize() and the restoring constructor
 * share the same five JSON keys. getSessionMap() hands out zid, user id, token and expiry, and
 * update() replaces token and expiry after a refresh. init() is where both constructors set the
 * token, expiry and network id.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Specific session class
 *
 */
public class FacebookUserSession extends UserSession {
    private static final String TAG = FacebookUserSession.class.getSimpleName();

    protected final static String OAUTH = "oauth";
    /**
     * Written to JSON under EXPIRES_KEY; it stays 0 when a restore fails before init() runs.
     */
    public long mAccessTokenExpires;

    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long accessTokenExpires) {
        super(zid, appId, userId);
        init(accessToken, accessTokenExpires);
    }

    /**
     * Reads the JSON produced by serialize(); a missing key or a non-numeric expiry is only
     * logged, leaving later fields unset; mSnId is still set to Facebook.
     */
    FacebookUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            init(json.getString(TOKEN_KEY), json.getLong(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            mSnId = SocialUtil.SNID.Facebook;
        }
    }

    private void init(String accessToken, long accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        mSnId = SocialUtil.SNID.Facebook;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            json.put(TOKEN_KEY, mToken);
            json.put(EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();

        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(TOKEN_KEY, mToken);
        sessionObject.put(EXPIRES_KEY, mAccessTokenExpires);

        return sessionObject;
    }

    /**
     * getDapiToken encodes from the current fields on each call, so the new token is used at once.
     * Persisting it still needs addSession again.
     */
    public void update(String accessToken, long accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        // Stays null when encoding throws, so callers get null rather than an exception.
        String result = null;
        try {
            // mSnId is set by init(), or by the restoring constructor when restore failed
            // before init().
            result = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to encode facebook session");
        }

        return result;
    }

}
