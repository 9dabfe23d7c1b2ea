package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.PlayerMessage;

import java.util.List;

/**
 * Result of the economy startup. onCacheAvailable comes first when local data can be used before
 * the server answers.
 */
public interface StartupListener {
    void onStartupSuccess(List<PlayerMessage> unacknowledgedMessages);

    /**
     * isCacheAvailable tells whether local data can still be used although the startup failed.
     */
    void onStartupError(EconomyErrorCode errorCode, String errorMessage, boolean isCacheAvailable);

    void onCacheAvailable();
}
