package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether WebView.addJavascriptInterface is broken on this device. It is on Android 2.3
 * (API 9 and 10), where calls from the page into the added object fail; there the caller must use
 * its URL based fallback. The answer is always given, at once.
 */
public class JavascriptBridgeTest {

    private static JavascriptBridgeTest sInstance = null;

    private final boolean mBroken;

    private JavascriptBridgeTest() {
        // Decided once from the running API level: 9 or 10 means broken.
        mBroken = Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * context is not used. synchronized so that two threads racing here still share one instance.
     */
    public static synchronized JavascriptBridgeTest getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new JavascriptBridgeTest();
        }
        return sInstance;
    }

    public void isBridgeBroken(BridgeTestListener listener) {
        // The listener is called on the caller's thread before this method returns.
        listener.testResult(mBroken);
    }
}
