package com.meldelix.sdk.msc;

/**
 * Told when the user connects to Facebook from the MSC friends screen.
 */
public interface FriendsFBActionsListener {

    /**
     * The user id, token and expiry all arrive as strings.
     */
    void facebookConnected(String uid, String accessToken, String expires);
}
