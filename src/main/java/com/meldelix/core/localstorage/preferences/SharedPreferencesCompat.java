package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/**
 * Writes an editor's changes without making the caller wait for the disk.
 */
public final class SharedPreferencesCompat {

    private SharedPreferencesCompat() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        // apply updates memory now and writes to disk in the background, reporting no result.
        editor.apply();
    }
}
