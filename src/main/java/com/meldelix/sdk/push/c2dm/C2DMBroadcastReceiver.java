package com.meldelix.sdk.push.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the C2DM REGISTRATION and RECEIVE broadcasts to C2DMService under its wake lock.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is done here; the service runs the intent while holding its wake lock.
        C2DMService.runIntentInThisService(context, intent);
    }
}
