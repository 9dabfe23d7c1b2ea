// Stand-in for the Burstly ads SDK (an ad service that is not rebuilt): only the members the extension calls.
package com.burstly.lib;

import android.content.Context;

public final class BurstlySdk {

    private BurstlySdk() {
    }

    /** The real SDK sets itself up for the app here; the stand-in has nothing to set up. */
    public static void init(Context context) {
    }
}
