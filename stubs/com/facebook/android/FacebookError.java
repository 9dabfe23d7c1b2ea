// Stand-in for the Facebook Android SDK 3.x legacy API (com.facebook.android): only the members the project calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
