/*
 * Forwards every alarm broadcast to NotificationScheduleService by readdressing the same Intent,
 * so the extras set by scheduleAlarm reach the service unchanged.
 */
package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    
    private static final String TAG = "NotificationBroadcastReceiver";
    
    public void onReceive(Context context, Intent intent) {
            
        intent.setClass(context, NotificationScheduleService.class);
        Log.v(TAG, "onReceive (Context = " + context + ", intent = " + intent + ")");
        context.startService(intent);
    }
}
