package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class NotificationCenter {

    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;
    private static final String TAG = "NotificationCenter";
    
    
    /**
     * Method to post a notification to all the channels specified
     * @param context context of parent app
     * @param iconId resource ID for drawable of icon
     * @param title title of notification
     * @param content text of notification
     * @param ticker text to show when notification appears in status bar
     * @param timeInMillis time in milliseconds that the notification is to be shown
     * @param channels which channels to post the notification on
     * @param notifID ID of this notification
     */
    public static void postNotification(Context context, int iconId, String title, String content, String ticker,  long timeInMillis, int[] channels, int notifID, String userinfo )
    {
        // Walks the channels from last to first; a duplicate channel value stores and reschedules
        // the same notification again.
        for(int i=channels.length - 1; i >= 0; --i)
        {
            switch(channels[i])
            {
                case SYSTEM_NOTIFICATION_CHANNEL:
                    postSystemNotification(context, iconId, title, content, ticker, timeInMillis, notifID, userinfo );
                    break;
                default:
                    // Unknown channel values are only logged, so an empty or unsupported array
                    // posts nothing.
                    Log.w(TAG,"Channel specified not supported yet!");
                    break;
            }
            
        }
    }
    
    /**
     * Method to post a notification to system notifications channel
     * @param context context of parent app
     * @param iconId resource ID for drawable of icon
     * @param title title of notification
     * @param content text of notification
     * @param ticker text to show when notification appears in status bar
     * @param timeInMillis time in milliseconds that the notification is to be shown
     * @param notifID ID of this notification
     */
    public static void postSystemNotification(Context context, int iconId, String title, String content, String ticker,  long timeInMillis, int notifID, String userinfo ) {
        
        // store notification in database
        storeInDatabase(context, iconId, title, content, ticker, timeInMillis, notifID, userinfo);
        
        // schedule the alarm
        SystemNotificationChannel.scheduleNextNotification(context);
    }
       
    
    /**
    * method to store notification data into sqlite database so it can survive a device reboot
    * @param context context of parent app
    * @param iconId resource ID for drawable of icon
    * @param title title of notification
    * @param content text of notification
    * @param ticker text to show when notification appears in status bar
    * @param timeInMillis time in milliseconds that the notification is to be shown
    * @param notifID ID of this notification
    */
    private static void storeInDatabase(Context context, int iconId, String title, String content, String ticker,  long timeInMillis, int notifID, String userinfo ) {
        
        // Opens its own connection per call and closes it at the end, so no handle is shared
        // between callers.
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open(); 
        Cursor c = nDB.getNotification(notifID);
        // A null cursor or zero rows means the ID is new; otherwise the row is replaced, keeping
        // one row per notifID.
        if ((c == null) || (c.getCount() < 1))
        { 
            Log.d(TAG, " inserting into database values: "+iconId+','+title+','+content+','+ticker+','+timeInMillis+','+notifID);
            nDB.insertNotification(notifID, title, content, ticker, timeInMillis, iconId, userinfo);
        }
        else
        {
            // already exists in database so replace it 
            nDB.updateNotification(notifID, title, content, ticker, timeInMillis, iconId, userinfo);
            // The cursor is closed only on the update path.
            c.close();
        }
        nDB.close();
    }
}
