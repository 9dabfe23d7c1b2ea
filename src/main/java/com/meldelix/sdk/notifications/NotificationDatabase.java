/*
 * Keeps pending notifications in one SQLite table keyed by notification ID, so alarms can be
 * rebuilt from it. A caller creates an instance, calls open() to get a writable database through
 * the nested helper, runs inserts, updates, deletes or queries, then calls close(). Query cursors
 * use the column positions given by the Columns index constants, and getNextNotification sorts by
 * time so its first row is the earliest.
 */
package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationDatabase {
    
    /**
     * sqlite table and columns specification
     */
    private static final String NOTIFICATIONS = "notifications";
    /**
     * These column names are also the Intent extra keys that scheduleAlarm writes and the service
     * reads back, so renaming one changes both the schema and the extras.
     */
    public static final class Columns
    {
        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String TICKER = "ticker";
        public static final String TIME_MILLIS = "time_millis";
        public static final String ICON_ID = "icon_id";
        public static final String USERINFO = "userinfo";
        
        // match order above
        public static final int _ID_IDX = 0;
        /**
         * These positions must match the projection order in the query methods, because
         * scheduleNextNotification reads cursor columns by these indices rather than by name.
         */
        public static final int TITLE_IDX = 1;
        public static final int CONTENT_IDX = 2;
        public static final int TICKER_IDX = 3;
        public static final int TIME_MILLIS_IDX = 4;
        public static final int ICON_ID_IDX = 5;
        public static final int USERINFO_IDX = 6;
    }
    
    /**
     * INTEGER PRIMARY KEY makes _id the row ID, so inserting an ID that already exists fails
     * instead of adding a duplicate; storeInDatabase avoids this by updating when a row is found.
     */
    public static final String CREATE_DATABASE =    "CREATE TABLE " + 
                                                    "notifications" +
                                                    "("+
                                                    Columns._ID + " INTEGER PRIMARY KEY," +
                                                    Columns.TITLE + " TEXT, "+
                                                    Columns.CONTENT + " TEXT, "+
                                                    Columns.TICKER + " TEXT, "+
                                                    Columns.TIME_MILLIS + " LONG, "+
                                                    Columns.ICON_ID + " INTEGER, "+
                                                    Columns.USERINFO + " TEXT "+
                                                    ");";
    
    private static final String TAG = "NotificationDatabase";
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        private static final String DATABASE_NAME = "notifications.db";
        private static final int DATABASE_VERSION = 2;
        private final Context mContext;
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATABASE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
            Log.v(TAG, "Upgrading notifications database from version " 
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Raising DATABASE_VERSION leads here, which drops the table instead of migrating it,
            // so every stored notification is lost and cannot be rescheduled.
            db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS);
            onCreate(db);
        }
    }
    
    
    private final Context mContext;
    private SQLiteDatabase mDb;
    private SQLiteOpenHelper mOpenHelper;
    
    public NotificationDatabase(Context context) {
        mContext = context;
    }
    
    /**
     * Must be called before any data method, since mDb stays null until then; each call builds a
     * new helper.
     */
    public NotificationDatabase open() throws SQLException {
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }
    
    public void close() {
        mOpenHelper.close();
    }
    
    public long insertNotification(int notifId, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo ) {
        
        return mDb.insert(NOTIFICATIONS, null, createContentValues(notifId, title, content, ticker, timeInMillis, iconId, userinfo));
    }
    
    public int updateNotification(int notifId, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo) {
        
        ContentValues cv = createContentValues(notifId, title, content, ticker, timeInMillis, iconId, userinfo);
        // The int ID is concatenated into the where clause as a numeric comparison; the result is
        // the count of changed rows, 0 when no row has that ID.
        return mDb.update(NOTIFICATIONS, cv, Columns._ID + "=" + notifId, null);
    }
    
    public boolean deleteNotification(long notifId) {
        
        // True only when at least one row was removed; an unknown ID gives false without an error.
        return mDb.delete(NOTIFICATIONS, Columns._ID + "=" + notifId, null) > 0;
    }
    
    public boolean deleteAllNotifications() {
        
        return mDb.delete(NOTIFICATIONS, null, null) > 0;
    }
    
    public Cursor getNotification( int notifId ) {

        Cursor c = mDb.query(NOTIFICATIONS, new String[]{Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS,Columns.ICON_ID,
                Columns.USERINFO}, Columns._ID + "=" + notifId, null,
                null, null, null);

        
        // The cursor is moved to its first row so callers can read columns directly; on an empty
        // result that move fails, so callers check getCount first, as storeInDatabase does.
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * method to query database for the notification with the smallest value in timemillis
     */
    public Cursor getNextNotification() {

        // No filter or limit: every row comes back sorted ascending by time_millis, so rows at
        // 5000 and 2000 yield 2000 first, even when that time has already passed.
        Cursor c = mDb.query(NOTIFICATIONS, new String[]{Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS,Columns.ICON_ID,
                Columns.USERINFO}, null, null,
                null, null, Columns.TIME_MILLIS);

        
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
    
    public Cursor getAllNotifications() {
        
        // Unlike the other queries, this cursor is not moved to its first row, and rows are
        // ordered by ID.
        return mDb.query(NOTIFICATIONS, new String[]{Columns._ID, Columns.TITLE,
                Columns.CONTENT, Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                Columns.USERINFO}, null, null,
                null, null, Columns._ID);
    }
    
    /**
     * Create the content values for an item
     */
    public ContentValues createContentValues(int notifId, String title, String content, String ticker, long timeInMillis, int iconId, String userinfo) {
        
        ContentValues values = new ContentValues();
        values.put(Columns._ID, notifId);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeInMillis);
        values.put(Columns.ICON_ID, iconId);
        values.put(Columns.USERINFO, userinfo);
        return values;
    }
}
