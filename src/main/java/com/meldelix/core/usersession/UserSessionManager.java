/*
 * Keeps one session per social network in memory and mirrors each into a private SharedPreferences
 * file. Each entry is keyed by the network id's string form, with the session's serialize() output
 * as the value. The single instance comes from getInstance(), whose constructor reloads stored
 * sessions through restore(). After that, addSession and deleteSession write the file first and
 * then change the map, and reads go only to the in-memory map.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * User Session manager storing to android's secure (private) SharedPreferences a
 * string representation of the user session(s).
 */
public final class UserSessionManager {

    private static final String TAG = UserSessionManager.class.getSimpleName();

    private final SharedPreferences mPreferences;
    private final Map<SocialUtil.SNID, UserSession> mSessions;
    private static UserSessionManager mUserSessionManager;
    private static final String PERFERENCES_FILE_NAME = "sessions_pref";

    private UserSessionManager(SharedPreferences preferences) {
        mPreferences = preferences;
        mSessions = new ConcurrentHashMap<SocialUtil.SNID, UserSession>();

        restore();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized UserSessionManager getInstance(Context context) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(context.getSharedPreferences(PERFERENCES_FILE_NAME,
                    Context.MODE_PRIVATE));
        }
        return mUserSessionManager;
    }

    /**
     * This is a live view of the concurrent map, so it reflects later adds and removes.
     */
    public Collection<UserSession> sessions() {
        return mSessions.values();
    }

    /**
     * Return an initialized user session manager or null if it's not initalized
     */
    public static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }

    /**
     * The map is updated even when commit() fails, so the return value reports only the disk
     * write. A second call for the same id replaces both the stored and the in-memory session.
     */
    public synchronized boolean addSession(SocialUtil.SNID id, UserSession config) {
        boolean result = save(id, config);
        mSessions.put(id, config);
        return result;
    }

    /**
     * @return True if the session was actually delete, false if it failed.
     */
    public synchronized boolean deleteSession(SocialUtil.SNID id) {
        // Removing an id that was never stored still commits and leaves the map unchanged.
        boolean result = delete(id);
        mSessions.remove(id);
        return result;
    }

    public UserSession getSession(SocialUtil.SNID id) {
        return mSessions.get(id);
    }

    public boolean hasSession(SocialUtil.SNID id) {
        return mSessions.get(id) == null ? false : true;
    }

    private boolean save(SocialUtil.SNID id, UserSession config) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(id.toString(), config.serialize());
        return editor.commit();
    }

    private boolean delete(SocialUtil.SNID id) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(id.toString());
        return editor.commit();
    }

    private void restore() {
        Map<String, ?> map = mPreferences.getAll();

        for (Map.Entry<String, ?> entry : map.entrySet()) {

            String snidText = entry.getKey();

            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(snidText);

            if (snid == null) {
                Log.e(TAG, "Bad key found: " + snidText);
                continue;
            }

            UserSession session = null;
            // Each value in this file must be a String, as save() writes; any other type throws
            // ClassCastException here.
            String serialized = (String) entry.getValue();

            // A constructor that fails to parse still returns an object, so a partly filled
            // session is added to the map.
            switch (snid) {
            case Facebook:
                session = new FacebookUserSession(serialized);
                break;
            case Anonymous:
                session = new AnonUserSession(serialized);
                break;
            case MeldelixWFN:
                session = new MeldelixWFNSession(serialized);
                break;
            default:
                Log.e(TAG, "Couldn't restore session from disk for snid: " + snidText);
                break;
            }
            if (session != null) {
                mSessions.put(snid, session);
            }
        }
    }

    /**
     * @return - The session's string form
     */
    private static String getSessionNative(Context context, SocialUtil.SNID snid) {
        // Requires a session for snid to exist; otherwise getSession returns null and serialize()
        // throws NullPointerException.
        return getInstance(context).getSession(snid).serialize();
    }

}
