/*
 * Does the work behind each alarm. The receiver forwards every broadcast here, and onStartCommand
 * either re-arms the alarm after boot or shows the due notification. For a fired alarm, the extras
 * written by scheduleAlarm are read back to post the notification, its database row is deleted,
 * the next earliest row is armed, and the service stops itself. The delete must come before
 * scheduleNextNotification, otherwise the earliest row would still be the one just shown.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class NotificationScheduleService extends Service {
    
    private static final String TAG = "NotificationScheduleService";
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }    
    
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Alarms set through AlarmManager do not survive a reboot, so the boot action re-arms the
     * earliest stored notification; any other action is treated as a fired alarm.
     */
    public int onStartCommand(final Intent intent, int flags, int startID) {
    
        /**
        * if boot completed, reschedule the next notification from the database
        */
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) )
        {
            Thread thread =  new Thread(new Runnable(){
                public void run() {
                    SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                    NotificationScheduleService.this.stopSelf();
                }
            });
            // run() is called directly rather than start(), so the Runnable executes on the
            // calling thread and finishes before onStartCommand returns.
            thread.run();
        }
        else
        {
            postandDeleteNotification(intent);
        }
        
        

        return super.onStartCommand(intent, flags, startID);
        
    }
    
    private void postandDeleteNotification(final Intent intent) {
        
        // The extras come from scheduleAlarm through the receiver, keyed by column names; a
        // missing key reads as 0 for ints and null for strings.
        final Bundle bundle = intent.getExtras();
        
        Log.d(TAG, "bundle = "+bundle);
        Log.d(TAG, "timeMillis "+ bundle.getLong(NotificationDatabase.Columns.TIME_MILLIS));
        Log.d(TAG, "icon "+ bundle.getInt(NotificationDatabase.Columns.ICON_ID));
        Log.d(TAG, "ticker: "+bundle.getString(NotificationDatabase.Columns.TICKER));
        Log.d(TAG, "title: "+bundle.getString(NotificationDatabase.Columns.TITLE));
        Log.d(TAG, "content: "+bundle.getString(NotificationDatabase.Columns.CONTENT));
        Log.d(TAG, "userinfo "+bundle.getString(NotificationDatabase.Columns.USERINFO));
        Log.d(TAG, "notifID "+bundle.getInt(NotificationDatabase.Columns._ID));

        /**
        * post the notification
        */
        SystemNotificationChannel.notify(NotificationScheduleService.this, 
                                         bundle.getInt(NotificationDatabase.Columns.ICON_ID), 
                                         bundle.getString(NotificationDatabase.Columns.TITLE), 
                                         bundle.getString(NotificationDatabase.Columns.CONTENT), 
                                         bundle.getString(NotificationDatabase.Columns.TICKER),  
                                         bundle.getInt(NotificationDatabase.Columns._ID),
                                         bundle.getString(NotificationDatabase.Columns.USERINFO) );
        
        /**
        * delete notification from db and reschedule next
        */
        Thread thread =  new Thread(new Runnable(){
            public void run() {
                // delete the notification
                NotificationDatabase nDB = new NotificationDatabase(NotificationScheduleService.this);
                nDB.open();
                nDB.deleteNotification(bundle.getInt(NotificationDatabase.Columns._ID));
                nDB.close();
                SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                NotificationScheduleService.this.stopSelf();
            }
        });
        
        // As above, run() executes synchronously on the current thread instead of a new one.
        thread.run();
    }
    
    
}
