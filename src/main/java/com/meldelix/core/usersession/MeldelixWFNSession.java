/*
 * Holds a session for the MeldelixWFN network, with the expiry as a long. serialize() writes the
 * same five JSON keys that the restoring constructor reads, and getSessionMap() hands out zid,
 * user id, token and expiry. init() sets token, expiry and the network id for both constructors,
 * and update() replaces token and expiry. The expiry is also exposed through
 * getDapiTokenExpiration().
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session for the MeldelixWFN network; the access token itself is used as the DAPI token.
 */
public class MeldelixWFNSession extends UserSession {

    private static final String TAG = MeldelixWFNSession.class.getSimpleName();
    private long mAccessTokenExpires;

    public MeldelixWFNSession(String zid, String appId, String userId, String accessToken, long accessTokenExpires) {
        super(zid, appId, userId);
        init(accessToken, accessTokenExpires);
    }

    MeldelixWFNSession(String serializedObject) {
        super(serializedObject);
        // Any JSONException is only logged. Fields after the failing key stay unset, so mSnId can
        // remain null and the expiry 0.
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            init(json.getString(TOKEN_KEY), json.getLong(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String accessToken, long accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        mSnId = SocialUtil.SNID.MeldelixWFN;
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
        // Returned as is, with no encoding, so it is null when the restore failed before init().
        return mToken;
    }

    /**
     * Reports the same value serialize() writes, in whatever unit the caller passed in.
     */
    public long getDapiTokenExpiration() {
        return mAccessTokenExpires;
    }
}
