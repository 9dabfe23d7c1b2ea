package com.meldelix.sdk.push.c2dm;

/**
 * Takes the RETRY broadcast that C2DMService's own alarm sends. It is declared apart from
 * C2DMBroadcastReceiver because that one only takes broadcasts from the C2DM service.
 */
public class C2DMRetryReceiver extends C2DMBroadcastReceiver {
}
