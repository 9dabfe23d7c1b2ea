// Stand-in for the Facebook Android SDK 3.x (com.facebook): only the members the project calls.
package com.facebook;

/**
 * The SDK's DELETE is missing.
 */
public enum HttpMethod {
    GET, POST
}
