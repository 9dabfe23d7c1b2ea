package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.localstorage.fileaccess.FileAccessManager;
import com.meldelix.core.localstorage.preferences.PrefsManager;

/**
 * Entry point to the SDK's local storage: key-value preferences and files.
 */
public enum LocalStorage {

    INSTANCE;

    /**
     * Both managers are enum singletons; this only gives one place to reach them.
     */
    public PrefsManager getPrefsManager() {
        return PrefsManager.INSTANCE;
    }

    public FileAccess getFileAccessManager() {
        return FileAccessManager.INSTANCE;
    }
}
