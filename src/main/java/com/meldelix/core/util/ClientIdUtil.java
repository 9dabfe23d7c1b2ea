/*
 * Resolves a client id once per process and caches it in a static field. The first getClientId
 * call reads the "uuid" entry of a private preferences file and, if no entry is stored, falls back
 * to a bundled string resource. setClientId writes a new value to the same file through
 * SharedPreferencesCompat and replaces the cached value at once, so later reads skip storage.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.R;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

/**
 * Keeps track of the ClientId, loaded from shared preferences or, failing
 * that, from a string resource.
 */
public class ClientIdUtil {
    public static final String BACKUP_PERFERENCES_FILE_NAME = "clientid_preferences";
    private static final String CLIENT_ID_KEY = "uuid";
    private static final String TAG = ClientIdUtil.class.getSimpleName();

    /**
     * A null value means the id is not yet resolved, so the lookup runs only until a non-null
     * value is cached.
     */
    private static String mClientId = null;

    public static String getClientId(final Context appContext) {
        if (mClientId == null) {
            mClientId = restore(appContext);

            if (mClientId == null) {
                // The resource fallback is cached but never written to preferences, so each new
                // process finds no stored entry and falls back again.
                mClientId = appContext.getResources().getString(R.string.client_id);
            }
        }
        Log.d(TAG, "getClientId " + mClientId);
        return mClientId;
    }

    public static void setClientId(final Context appContext, final String clientId) {
        SharedPreferences preferences = appContext.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME,
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(CLIENT_ID_KEY, clientId);
        SharedPreferencesCompat.apply(editor);

        Log.d(TAG, "Backing up locally in shared preferences: " + CLIENT_ID_KEY + " value: " + clientId);

        // The cache is set directly, so the next getClientId returns this value without reading
        // the preferences file back.
        mClientId = clientId;
    }

    private static String restore(final Context appContext) {
        SharedPreferences preferences = appContext.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME,
            Context.MODE_PRIVATE);
        // A null default means a never-saved key yields null, which getClientId takes as the cue
        // to use the resource.
        String uuidFromPreferences = preferences.getString(CLIENT_ID_KEY, null);
        Log.d(TAG, "Retrieving key: " + CLIENT_ID_KEY + " with value: " + uuidFromPreferences);

        return uuidFromPreferences;
    }
}
