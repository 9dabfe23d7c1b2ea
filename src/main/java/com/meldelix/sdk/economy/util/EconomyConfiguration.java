/*
 * Keeps one process-wide set of economy settings: the game and game SKU ids, app version, test
 * environment, developer mode, client time options and an optional API URL override. Every field
 * is read and written through plain unsynchronized accessors on the one instance that
 * sharedConfiguration creates.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.EconomyManager;

/**
 * Holds what EconomyManager.initialize and the manager's setters are given, for the requests to
 * the economy server.
 */
public class EconomyConfiguration {
    /**
     * Created lazily on the first sharedConfiguration call and then kept for the life of the
     * class.
     */
    private static EconomyConfiguration sInstance;

    /**
     * Until set, ids are 0, strings null and flags false.
     */
    private int mGameId;
    private int mGameSkuId;
    private String mAppVersion;
    // The first environment until one is chosen
    private EconomyManager.TestEnvironment mTestEnvironment = EconomyManager.TestEnvironment.values()[0];
    private boolean mDeveloperMode;
    private String mClientTime;
    private boolean mUseCurrentClientTime;
    private String mOverrideApiUrl;

    /**
     * Synchronized so two threads calling it first at once still get the same instance; later
     * reads and writes of the fields are not covered by this lock.
     */
    public static synchronized EconomyConfiguration sharedConfiguration() {
        if (sInstance == null) {
            sInstance = new EconomyConfiguration();
        }
        return sInstance;
    }

    private EconomyConfiguration() {
    }

    public int getGameId() {
        return mGameId;
    }

    public void setGameId(int gameId) {
        mGameId = gameId;
    }

    public int getGameSkuId() {
        return mGameSkuId;
    }

    public void setGameSkuId(int gameSkuId) {
        mGameSkuId = gameSkuId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public EconomyManager.TestEnvironment getTestEnvironment() {
        return mTestEnvironment;
    }

    public void setTestEnvironment(EconomyManager.TestEnvironment testEnvironment) {
        mTestEnvironment = testEnvironment;
    }

    public boolean isDeveloperMode() {
        return mDeveloperMode;
    }

    public void setDeveloperMode(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    public String getClientTime() {
        return mClientTime;
    }

    public void setClientTime(String clientTime) {
        mClientTime = clientTime;
    }

    public boolean isUseCurrentClientTime() {
        return mUseCurrentClientTime;
    }

    public void setUseCurrentClientTime(boolean useCurrentClientTime) {
        mUseCurrentClientTime = useCurrentClientTime;
    }

    public String getOverrideApiUrl() {
        return mOverrideApiUrl;
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        mOverrideApiUrl = overrideApiUrl;
    }
}
