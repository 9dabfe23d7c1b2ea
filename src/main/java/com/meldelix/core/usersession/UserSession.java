package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

/**
 * Abstraction of a user session.
 */
public abstract class UserSession {
    private static final String TAG = UserSession.class.getSimpleName();

    /**
     * Base DAPI URL; every DAPI host the code names reads this one setting.
     */
    public static String sDapiUrl = "https://api.service.example/";

    public static final String ZID_KEY = "zid";
    public static final String APP_ID_KEY = "app_id";
    public static final String USER_ID_KEY = "user_id";
    public static final String TOKEN_KEY = "access_token";
    public static final String EXPIRES_KEY = "expires";

    public String mZid;
    public String mAppId;

    /**
     * The social network this session belongs to.
     */
    public SocialUtil.SNID mSnId;

    public String mUserId;

    public String mToken;

    /**
     * Leaves every field unset; subclasses fill them from the serialized JSON.
     */
    UserSession(String serializedObject) {
    }

    /**
     * Empty ids are only logged, not rejected, so a session may hold null or empty identity
     * values.
     */
    UserSession(String zid, String appId, String userId) {
        if (TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }

        mZid = zid;
        mAppId = appId;
        mUserId = userId;
    }

    public abstract HashMap<String, Object> getSessionMap();

    /**
     * Output must be readable by the subclass's String constructor, since UserSessionManager
     * stores and restores sessions through it.
     */
    abstract String serialize();

    /**
     * @return A valid token credential for this user.
     */
    public abstract String getDapiToken();

    public abstract String getDapiUser();
}
