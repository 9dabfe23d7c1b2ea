package com.meldelix.sdk.push;

/**
 * Receives every push message that arrives.
 */
public interface PushNotificationListener {
    /**
     * Called once for each message as it arrives.
     */
    void onMessage(PushNotificationMessage notification);
}
