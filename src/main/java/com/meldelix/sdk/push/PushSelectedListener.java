package com.meldelix.sdk.push;

/**
 * Told when a push notification is selected from the status bar; appData may be null.
 */
public interface PushSelectedListener {
    /**
     * appData can be null, so check it before use.
     */
    void onNotificationSelected(String appData);
}
