// Stand-in for the Facebook Android SDK 3.x (com.facebook): only the members the project calls. Nothing here
// reaches the network.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
