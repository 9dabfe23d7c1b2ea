package com.meldelix.sdk.util;

/**
 * Receives the answer of {@link JavascriptBridgeTest}.
 */
public interface BridgeTestListener {

    /**
     * true means the caller must use its URL based fallback instead of the JavaScript interface.
     */
    void testResult(boolean isBridgeBroken);
}
