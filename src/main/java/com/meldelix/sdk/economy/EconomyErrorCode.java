package com.meldelix.sdk.economy;

/**
 * Error codes reported to economy listeners. ActionScript receives getErrorCode() as errorCode;
 * 0 there means success, so every code here is non-zero.
 */
public enum EconomyErrorCode {
    UnknownError(1),
    NetworkError(2),
    ServerError(3),
    InsufficientBalance(4),
    InvalidItemSKU(5),
    BillingNotSupported(6),
    /**
     * A new code needs its own number, distinct from these and never 0.
     */
    FailedToRestore(7);

    private final int mErrorCode;

    private EconomyErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
