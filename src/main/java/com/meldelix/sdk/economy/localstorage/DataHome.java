package com.meldelix.sdk.economy.localstorage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the economy's SQLite stores. A subclass sets mDatabaseHelper; open() must be called
 * before any query or write, since mDatabase is only set there.
 */
public abstract class DataHome {
    protected SQLiteOpenHelper mDatabaseHelper;
    protected SQLiteDatabase mDatabase;

    public void open() {
        // The helper opens or creates the database file here, running its onCreate or onUpgrade on
        // first use.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        // Closes what the helper opened; mDatabase must not be used after this.
        mDatabaseHelper.close();
    }

    static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
