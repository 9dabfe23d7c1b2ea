package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of a request that returns no data of its own (fetches, incentives).
 */
public interface GenericRequestListener {
    /**
     * Called once the request has completed; there is no result to pass on.
     */
    void onSuccess();

    void onError(EconomyErrorCode errorCode, String errorMessage);
}
