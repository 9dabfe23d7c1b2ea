package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;

public class SystemNotificationChannel {
    
    private static final String TAG = "SystemNotificationChannel";
    
    /**
     * construct a notification to be displayed immediately
     */
    private static Notification constructImmediateNotification(Context context, int iconId, String ticker, String title, String content, int notifId, String userinfo) {
        
        // Intent to launch when notification is clicked
        Intent i = new Intent();
        // Tapping the notification starts this service with the userinfo payload and the main
        // activity's class name.
        i.setClassName(context,"com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService");
        i.putExtra("userinfo", userinfo);
        i.putExtra("mainClassName",LocalNotificationIntentService.mainActivityClassName);
        // The notification ID as request code gives each notification its own PendingIntent and extras.
        PendingIntent pi = PendingIntent.getService(context, notifId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        long when = System.currentTimeMillis();
        Notification notification = new Notification(iconId, ticker, when);
        // Auto-cancel removes the notification from the bar once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, content,  pi);
        return notification;
    }
    
    /**
     * clear the notification from the system's notification bar.   This is all handled by the system
     * but an app can clear a notification that it posted if need be.
     * 
     * @param context - context of the parent application
     * @param notifId - Id of notification to clear
     */
    public static void clear(Context context, int notifId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        notificationManager.cancel(notifId);
    }
    
    
    /**
     * post a notification in the notification bar immediately
     * @param context - context of the parent application
     * @param iconId - resource ID for the icon shown in notification icon
     * @param title - title of the notification
     * @param content - content text of the notification
     * @param ticker - ticker text of the notification
     * @param notifId - ID of the notification
     */
    static void notify(Context context, int iconId, String title, String content, String ticker, int notifId, String userinfo) {
        Notification notification = constructImmediateNotification(context, iconId, ticker, title, content, notifId, userinfo);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);        
        // Reusing a notifId replaces the notification already shown with that ID.
        notificationManager.notify(notifId, notification);
    }
    
    /**
     * method to cancel all scheduled notifications
     * @param context - parent application context
     */
    public static void cancelAllScheduled( Context context ) {
        
        // cancel with android
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class); 
        // Matches the PendingIntent from scheduleAlarm because both use the receiver class, request
        // code 0 and FLAG_ONE_SHOT, and extras are ignored in that match.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingintent);
        
        // delete all from database
        NotificationDatabase nDb = new NotificationDatabase(context);
        nDb.open();
        nDb.deleteAllNotifications();
        nDb.close();
    }
    
   /**
    * Only the single earliest notification is ever armed; each delivery arms the next one, and a
    * boot re-arms after alarms are cleared.
    */
   static void scheduleNextNotification(Context context)
   {
        // get the next notification to be scheduled
        NotificationDatabase nDb = new NotificationDatabase(context);
        nDb.open();
        Cursor c = nDb.getNextNotification();
        
        if ((c == null) || (c.getCount() < 1))
        {
            Log.i(TAG," no notifications left to schedule");
            nDb.close();
            return;
        }
        scheduleAlarm(context, c.getInt(NotificationDatabase.Columns.ICON_ID_IDX), c.getString(NotificationDatabase.Columns.TITLE_IDX),c.getString(NotificationDatabase.Columns.CONTENT_IDX), c.getString(NotificationDatabase.Columns.TICKER_IDX),c.getLong(NotificationDatabase.Columns.TIME_MILLIS_IDX),c.getInt(NotificationDatabase.Columns._ID_IDX), c.getString(NotificationDatabase.Columns.USERINFO_IDX));
        c.close();
        nDb.close();
       
   }

    /**
    * schedule an alarm to post the notification
    */
    static void scheduleAlarm(Context context, int iconId, String title, String content, String ticker,  long timeInMillis, int notifId, String userinfo) {
        
       // schedule the alarm
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        
        intent.putExtra(NotificationDatabase.Columns._ID,notifId);
        intent.putExtra(NotificationDatabase.Columns.ICON_ID, iconId);
        intent.putExtra(NotificationDatabase.Columns.TICKER, ticker);
        intent.putExtra(NotificationDatabase.Columns.TITLE, title);
        intent.putExtra(NotificationDatabase.Columns.CONTENT, content);
        intent.putExtra(NotificationDatabase.Columns.TIME_MILLIS, timeInMillis);
        intent.putExtra(NotificationDatabase.Columns.USERINFO, userinfo);

        // All alarms share one PendingIntent identity, so scheduling replaces any earlier pending
        // alarm instead of adding one; FLAG_UPDATE_CURRENT gives it this notification's extras.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC does not wake the device; the alarm is delivered at the next wake after the time.
        am.set(AlarmManager.RTC, timeInMillis, pendingintent);
        
        Log.d(TAG, "scheduled alarm for "+iconId+","+title+","+content+","+ticker+","+timeInMillis+","+notifId+","+userinfo);

    }

}
