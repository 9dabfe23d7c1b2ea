/*
 * Keeps the current set of player messages in a private SQLite database, one row per message in
 * the player_message table. setPlayerMessages replaces the whole table in one transaction.
 * getPlayerMessages turns every row back into a PlayerMessage through ModelConversionHelper, and
 * acknowledgePlayerMessage sets the acknowledged flag for a code. The nested helper creates the
 * table on first open and drops and rebuilds it for stored versions below 6. The constructor only
 * assigns mDatabaseHelper, while the other methods work on the inherited mDatabase, so that handle
 * must be open before any of them runs.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

    public PlayerMessageDataHome(Context context) {
        this.mDatabaseHelper = new PlayerMessageDbHelper(context);
    }

    /**
     * Replaces previously stored set of player messages.
     *
     * @param playerMessages
     * @return true if the messages were stored, false otherwise
     */
    public boolean setPlayerMessages(List<PlayerMessage> playerMessages) {
        // The delete and all inserts share one transaction. If any step throws, endTransaction
        // runs without setTransactionSuccessful and the earlier rows come back, so readers never
        // see a half-written table. A null list throws inside the try and is reported as false in
        // the same way.
        this.mDatabase.beginTransaction();
        try {
            // wipe table
            this.mDatabase.delete("player_message", null, null);

            // restock table
            for (PlayerMessage playerMessage : playerMessages) {
                // Each row gets a fresh autoincrement pk, and the schema has no unique key on
                // code, so a list holding the same code twice stores two rows.
                this.insertPlayerMessage(playerMessage);
            }
            this.mDatabase.setTransactionSuccessful();
            // Success here only means nothing threw; the row ids returned by insert are not
            // inspected.
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write player message to local database", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Returns all stored player messages.
     *
     * @return list of player messages, or null if one could not be parsed
     */
    public List<PlayerMessage> getPlayerMessages() {
        // An empty table yields an empty list, not null, so callers must tell null (a row whose
        // JSON could not be parsed) apart from empty.
        List<PlayerMessage> acknowledgeables = new ArrayList<PlayerMessage>();
        Cursor cursor = this.mDatabase.query("player_message", null, null, null, null, null, null);
        try {
            // read acknowledgeables
            while (cursor.moveToNext()) {
                PlayerMessage acknowledgeable = ModelConversionHelper.getPlayerMessage(cursor);
                acknowledgeables.add(acknowledgeable);
            }
        } catch (JSONException e) {
            // One bad row discards the whole result rather than returning the rows read so far;
            // the finally block still closes the cursor.
            EconomyLog.e(LOG_TAG, "Error parsing JSON for player messages", e);
            return null;
        } finally {
            cursor.close();
        }
        return acknowledgeables;
    }

    /**
     * Updates player message to set the acknowledged field to true
     *
     * @param code The code of the player message that needs to get set to acknowledged true in
     *             the db.
     * @return true if the update succeeded, false otherwise
     */
    public boolean acknowledgePlayerMessage(String code) {
        this.mDatabase.beginTransaction();
        try {
            // create content value with new acknowledge value for player message
            ContentValues values = new ContentValues();
            // 1 is the stored form of true in this INTEGER column.
            values.put("acknowledged", 1);
            String whereClause = "code = ?";
            String[] whereArgs = {code};

            // update the player message
            this.mDatabase.update("player_message", values, whereClause, whereArgs);
            // The updated-row count is not checked, so an unknown code still returns true, and a
            // code shared by several rows marks every one of them.
            this.mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update acknowledgeable in local db", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Runs inside the caller's transaction and opens none of its own.
     */
    private void insertPlayerMessage(PlayerMessage acknowledgeable) {
        ContentValues values = ModelConversionHelper.getContentValues(acknowledgeable);
        this.mDatabase.insert("player_message", null, values);
    }

    private static String getCreatePlayerMessageTableStatement() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ")
                .append("player_message")
                .append(" (")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("code")
                .append(" TEXT, ")
                .append("type")
                .append(" TEXT, ")
                .append("title")
                .append(" TEXT, ")
                .append("message")
                .append(" TEXT, ")
                .append("date")
                .append(" TEXT, ")
                .append("currency_adjustments")
                .append(" TEXT, ")
                .append("good_adjustments")
                .append(" TEXT, ")
                .append("sender_snid")
                .append(" INTEGER, ")
                .append("sender_zid")
                .append(" LONG, ")
                .append("acknowledged")
                .append(" INTEGER)");
        return builder.toString();
    }

    /*
     * Player message database
     */

    private static class PlayerMessageDbHelper extends SQLiteOpenHelper {
        public PlayerMessageDbHelper(Context context) {
            // Raising the version 9 passed here is what makes SQLiteOpenHelper call onUpgrade on a
            // device that already has player_message.db.
            super(context, "player_message.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(PlayerMessageDataHome.getCreatePlayerMessageTableStatement());
            // The hook has an empty body, so creation amounts to the CREATE TABLE statement alone.
            this.alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // drop existing tables and create a new one
            if (oldVersion < 6) {
                DataHome.dropTable(db, "player_message");
                db.execSQL(PlayerMessageDataHome.getCreatePlayerMessageTableStatement());
            }
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
        }
    }
}
