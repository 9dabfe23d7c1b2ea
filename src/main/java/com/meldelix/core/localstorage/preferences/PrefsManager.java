/*
 * init must run before getString or setString, since both go through the preferences that init
 * opens.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value strings kept in the app's shared preferences. init binds the application context.
 */
public enum PrefsManager {

    INSTANCE;

    private static final String PREFERENCES_FILE_NAME = "zdk_key_value_store";

    /**
     * Null until init, so a get or set before it throws NullPointerException.
     */
    private SharedPreferences mPreferences;

    public void init(Context appContext) {
        mPreferences = appContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        // Written with apply, so getString sees the value at once while the disk write happens
        // later.
        SharedPreferencesCompat.apply(mPreferences.edit().putString(key, value));
    }
}
