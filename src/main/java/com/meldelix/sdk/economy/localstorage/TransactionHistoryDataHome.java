/*
 * Stores transaction history in a local SQLite file with four tables. transaction_records,
 * purchases and adjustment_records are linked by copying the record's guid into transaction_guid,
 * and purchase_queue maps a purchase id to a sku and variant code. Writers wrap their statements
 * in one transaction so that a record and its children are saved or dropped together. Readers
 * rebuild a TransactionRecord from its row and then from its purchase and adjustment rows. The
 * nested helper builds the schema either from scratch or step by step from older versions, and
 * both paths add the same columns.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for in and out migration to local sqlite database
 */
class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();

    public TransactionHistoryDataHome(Context context) {
        this.mDatabaseHelper = new TransactionHistoryDbHelper(context);
    }

    /**
     * Clears the three history tables in one transaction and leaves purchase_queue untouched. On
     * failure it only logs, and the rollback keeps all three tables as they were.
     */
    public void wipe() {
        this.mDatabase.beginTransaction();
        try {
            this.mDatabase.delete("transaction_records", null, null);
            this.mDatabase.delete("purchases", null, null);
            this.mDatabase.delete("adjustment_records", null, null);
            this.mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
        } finally {
            this.mDatabase.endTransaction();
        }
    }


    /**
     * Returns all available transaction records
     *
     * @return List of TransactionRecords
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        // A null selection and null arguments make the query return every row.
        return this.getTransactionRecords(null, null);
    }

    /**
     * Returns all available transaction records with specified status
     *
     * @param transactionStatus
     * @return List of TransactionRecords
     */
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        String whereClause = "status = ?";
        // Status is matched by its enum name(), the same text updateTransactionStatus writes. A
        // null status throws NullPointerException here, outside any try, straight to the caller.
        String[] whereArgs = {transactionStatus.name()};
        return this.getTransactionRecords(whereClause, whereArgs);
    }

    /**
     * Inserts supplied transaction record into local database.
     * Returns true if insertion succeeded, false otherwise
     *
     * @param transactionRecord
     * @return boolean
     */
    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        // begin a new transaction
        this.mDatabase.beginTransaction();
        // The record, its optional purchase and its adjustments commit together; an exception
        // anywhere rolls all of them back and returns false.
        try {
            // insert the transaction record
            ContentValues transactionRecordValues = ModelConversionHelper.getContentValues(transactionRecord);
            this.mDatabase.insert("transaction_records", null, transactionRecordValues);

            // insert the purchase if specified
            Purchase purchase = transactionRecord.getPurchase();
            if (purchase != null) {
                this.insertPurchase(purchase);
            }

            // insert adjustment records
            for (AccountAdjustmentRecord adjustmentRecord : transactionRecord.getAdjustmentRecords()) {
                // Each adjustment row is tied to its parent by the record's identifier, which the
                // readers later use as transaction_guid to find it.
                this.insertAdjustmentRecord(adjustmentRecord, transactionRecord.getTransactionIdentifier());
            }

            // commit transaction
            this.mDatabase.setTransactionSuccessful();
            // Success means nothing threw; the row ids returned by insert are not checked.
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Updates status of transaction record.
     * Returns true if update was successful, false otherwise.
     *
     * @param transactionIdentifier
     * @param newStatus
     * @return boolean
     */
    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
        this.mDatabase.beginTransaction();
        try {
            // create content value with new status for transaction record
            ContentValues values = new ContentValues();
            values.put("status", newStatus.name());
            String whereClause = "guid = ?";
            String[] whereArgs = {transactionIdentifier};

            // update the transaction with new status
            this.mDatabase.update("transaction_records", values, whereClause, whereArgs);
            // Returns true even when no row has that guid, because the updated-row count is
            // ignored.
            this.mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Updates digest of transaction record.
     * Returns true if update was successful, false otherwise.
     *
     * @param transactionIdentifier
     * @param digest the new digest that needs to be set against the respective transaction GUID
     * @return boolean
     */
    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String digest) {
        this.mDatabase.beginTransaction();
        try {
            // create content value with new digest for transaction record
            ContentValues values = new ContentValues();
            // economy_digest exists only after execAlterTransactionRecordsTableStatement17 has
            // run, which both onCreate and the upgrade from versions below 8 do.
            values.put("economy_digest", digest);
            String whereClause = "guid = ?";
            String[] whereArgs = {transactionIdentifier};

            // update the transaction with new digest
            this.mDatabase.update("transaction_records", values, whereClause, whereArgs);
            this.mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }


    /**
     * Adds an adjustment record to the given transaction.
     * Returns true if insertion was successful, false otherwise.
     *
     * @param adjustment
     * @param transactionGuid
     * @return boolean
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionGuid) {
        this.mDatabase.beginTransaction();
        try {
            // The guid is not checked against transaction_records, so an adjustment can be stored
            // for a record that does not exist; it is picked up only if a record with that guid is
            // added later.
            this.insertAdjustmentRecord(adjustment, transactionGuid);
            this.mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Inserts supplied purchased item into the queue table.
     * Returns true if insertion succeeded, false otherwise
     *
     * @param id          The unique identifier of the purchased item.
     * @param variantCode Variant code of the purchased item to be stored in queue table for
     *                    retrival during successful real purchase.
     * @return boolean
     */
    public boolean addItemPurchaseToQueueTable(String sku, String variantCode, String id) {
        this.mDatabase.beginTransaction();
        try {
            // insert the variant code
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("sku", sku);
            values.put("variant_code", variantCode);
            // The queue has no unique key on id, so calling this twice with one id leaves two
            // rows. The lookup below returns the first row the query yields, and the delete
            // removes all of them.
            this.mDatabase.insert("purchase_queue", null, values);

            // commit transaction
            this.mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved", e);
            return false;
        } finally {
            this.mDatabase.endTransaction();
        }
    }

    /**
     * Get variant code of the purchased item from the queueing table
     *
     * @param id The unique identifier of the purchased item.
     * @return variant code
     */
    public String getItemVariantCodeFromQueueTable(String id) {
        Cursor purchaseQueueCursor = null;
        try {
            // query against the queueing cursor to find out which variant code to retrieve
            String whereClause = "id = ?";
            String[] whereArgs = {id};
            purchaseQueueCursor = this.mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);

            // No row for this id yields null, the same value returned after a logged exception, so
            // callers cannot tell the two apart.
            if (!purchaseQueueCursor.moveToFirst()) {
                return null;
            }

            // get and return the variant code from queue table
            return purchaseQueueCursor.getString(purchaseQueueCursor.getColumnIndex("variant_code"));

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            purchaseQueueCursor.close();
        }
        return null;
    }

    /**
     * Delete item purchase from the queue table.
     * Returns true if delete was successful, false otherwise.
     *
     * @param id
     * @return boolean
     */
    public boolean deleteItemPurchaseFromQueueTable(String id) {
        // begin a new transaction
        this.mDatabase.beginTransaction();
        try {
            // create where clause
            String whereClause = "id = ?";
            String[] whereArgs = {id};

            // delete the purchase queue item
            int rowsDeleted = this.mDatabase.delete("purchase_queue", whereClause, whereArgs);

            // commit transaction
            this.mDatabase.setTransactionSuccessful();
            // True only when at least one row matched; an unknown id commits an empty delete and
            // returns false.
            return rowsDeleted > 0;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
        } finally {
            this.mDatabase.endTransaction();
        }
        return false;
    }

    /**
     * Returns TransactionRecord with specified identifier; returns null if transactionIdentifier
     * is invalid.
     *
     * @param transactionIdentifier
     * @return TransactionRecord
     */
    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        TransactionRecord transactionRecord = null;

        // query for transaction record with specified identifier
        String whereClause = "guid = ?";
        String[] whereArgs = {transactionIdentifier};
        Cursor transactionCursor = this.mDatabase.query("transaction_records", null, whereClause, whereArgs, null, null, null);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;
        // whereClause is reused for the purchase query once the record has been read, since both
        // child tables key on transaction_guid.
        whereClause = "transaction_guid = ?";
        String adjWhereClause = "transaction_guid = ?";
        try {
            // read transaction record
            if (transactionCursor.moveToNext()) {
                transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);

                // query for associated purchase
                purchaseCursor = this.mDatabase.query("purchases", null, whereClause, new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                // At most one purchase is attached; any further purchase rows for the guid are
                // ignored.
                if (purchaseCursor.moveToFirst()) {
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }

                // query for adjustment records
                adjustmentCursor = this.mDatabase.query("adjustment_records", null, adjWhereClause, new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    transactionRecord.addAdjustment(adjustmentRecord);
                }
            }

        } finally {
            // There is no catch block, so any exception, including one from ModelConversionHelper,
            // propagates to the caller after every cursor that was opened is closed.
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }

            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }

            transactionCursor.close();
        }
        return transactionRecord;
    }

    /**
     * Deletes transaction record with specified transaction identifier; returns true if deleted, false
     * otherwise.
     *
     * @param transactionIdentifier
     * @return boolean
     */
    public boolean deleteTransactionRecord(String transactionIdentifier) {
        // begin a new transaction
        this.mDatabase.beginTransaction();
        try {
            // create where clause
            String whereClause = "guid = ?";
            String[] whereArgs = {transactionIdentifier};

            // delete the transacion record
            int rowsDeleted = this.mDatabase.delete("transaction_records", whereClause, whereArgs);

            // update where clause
            whereClause = "transaction_guid = ?";
            // delete the associated purchase (if exists)
            this.mDatabase.delete("purchases", whereClause, whereArgs);

            // delete the adjustment records (if exists)
            whereClause = "transaction_guid = ?";
            // The same whereArgs holding the guid serve the child tables, because their
            // transaction_guid column stores that value.
            this.mDatabase.delete("adjustment_records", whereClause, whereArgs);

            // commit transaction
            this.mDatabase.setTransactionSuccessful();
            // The result reflects only the record row. For a guid with no record but two leftover
            // adjustments, both adjustments are deleted and the method returns false.
            return rowsDeleted > 0;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
        } finally {
            this.mDatabase.endTransaction();
        }
        return false;
    }

    /**
     * Shared by both public overloads. For N matching records it issues 1 + 2N queries: for
     * example, 3 records mean 7 queries, one per record for purchases and one for adjustments.
     */
    private List<TransactionRecord> getTransactionRecords(String whereClause, String[] whereArgs) {
        // create new list for transactionRecords
        List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();

        Cursor transactionCursor = this.mDatabase.query("transaction_records", null, whereClause, whereArgs, null, null, null);
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;
        whereClause = "transaction_guid = ?";
        String adjWhereClause = "transaction_guid = ?";
        try {
            // read transaction records
            while (transactionCursor.moveToNext()) {
                TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);

                // query for associated purchase
                if (purchaseCursor != null) {
                    purchaseCursor.close();
                }
                purchaseCursor = this.mDatabase.query("purchases", null, whereClause, new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                if (purchaseCursor.moveToFirst()) {
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }

                if (adjustmentCursor != null) {
                    adjustmentCursor.close();
                }
                // query for adjustment records
                adjustmentCursor = this.mDatabase.query("adjustment_records", null, adjWhereClause, new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);
                    transactionRecord.addAdjustment(adjustmentRecord);
                }

                // Records keep the order the query returns them in, since no ORDER BY is given.
                transactionRecords.add(transactionRecord);
            }

        } finally {
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }
            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }
            transactionCursor.close();
        }

        return transactionRecords;
    }

    /**
     * Runs inside addTransactionRecord's transaction and opens none of its own.
     */
    private void insertPurchase(Purchase purchase) {
        ContentValues values = ModelConversionHelper.getContentValues(purchase);
        this.mDatabase.insert("purchases", null, values);
    }

    /**
     * Column values, including the transaction_guid link, come from ModelConversionHelper. Like
     * insertPurchase, this relies on the caller's transaction.
     */
    private void insertAdjustmentRecord(AccountAdjustmentRecord adjustmentRecord, String transactionGuid) {
        ContentValues values = ModelConversionHelper.getContentValues(adjustmentRecord, transactionGuid);
        this.mDatabase.insert("adjustment_records", null, values);
    }

    /*
     * Database Schema Statements
     */

    private static String getCreateTransactionRecordsTableStatement() {
        // Base columns only: economy_digest, receiver_snid, receiver_zid and transfer are appended
        // later by ALTER statements during onCreate or onUpgrade.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ")
                .append("transaction_records")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("guid")
                .append(" TEXT, ")
                .append("date")
                .append(" TEXT, ")
                .append("status")
                .append(" TEXT, ")
                .append("reason")
                .append(" TEXT, ")
                .append("checkpoint")
                .append(" TEXT")
                .append(")");
        return builder.toString();
    }

    private static String getCreatePurchasesTableStatement() {
        // variant_code is not listed here because getAlterPurchasesTableStatement16 adds it, so
        // this CREATE must run before that ALTER.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ")
                .append("purchases")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("transaction_guid")
                .append(" TEXT, ")
                .append("item_identifier")
                .append(" TEXT, ")
                .append("item_name")
                .append(" TEXT, ")
                .append("item_descripiton")
                .append(" TEXT, ")
                .append("quantity")
                .append(" INTEGER, ")
                .append("timestamp")
                .append(" TEXT, ")
                .append("item_user_meta_data")
                .append(" TEXT, ")
                .append("is_restore")
                .append(" INTEGER, ")
                .append("item_sku")
                .append(" TEXT, ")
                .append("item_real_price")
                .append(" TEXT, ")
                .append("item_localized_real_price")
                .append(" TEXT, ")
                .append("receipt_data")
                .append(" TEXT, ")
                .append("receipt_signature")
                .append(" TEXT, ")
                .append("developer_payload")
                .append(" TEXT, ")
                .append("notification_id")
                .append(" TEXT, ")
                .append("purchase_state")
                .append(" TEXT, ")
                .append("receipt_user")
                .append(" TEXT, ")
                .append("virtual_price")
                .append(" TEXT")
                .append(")");
        return builder.toString();
    }

    private static String getCreateAdjustmentRecordsTableStatement() {
        // amount has NUMERIC affinity, so SQLite keeps numeric-looking values as integers or
        // reals. Rows carry no foreign key, only the transaction_guid text.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ")
                .append("adjustment_records")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("transaction_guid")
                .append(" TEXT, ")
                .append("type")
                .append(" TEXT, ")
                .append("identifier")
                .append(" TEXT, ")
                .append("amount")
                .append(" NUMERIC")
                .append(")");
        return builder.toString();
    }

    private static String getCreatePurchaseQueueTableStatement() {
        // Each row maps a purchase id to its sku and variant code until
        // deleteItemPurchaseFromQueueTable removes the entry.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ")
                .append("purchase_queue")
                .append("(")
                .append("pk")
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("id")
                .append(" TEXT, ")
                .append("sku")
                .append(" TEXT, ")
                .append("variant_code")
                .append(")");
        return builder.toString();
    }

    private static String getAlterPurchasesTableStatement16() {
        // This must run at most once per database, either from alterTablesOnCreation or from the
        // upgrade of versions below 6, because SQLite rejects ADD COLUMN for a column that already
        // exists.
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE ")
                .append("purchases")
                .append(" ADD COLUMN ")
                .append("variant_code")
                .append(" TEXT");
        return builder.toString();
    }

    /**
     * SQLite gives VARCHAR(64) TEXT affinity and does not enforce the length.
     */
    private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {
        // append/insert new column economy_digest
        db.execSQL(
                new StringBuilder()
                        .append("ALTER TABLE ")
                        .append("transaction_records")
                        .append(" ADD COLUMN ")
                        .append("economy_digest")
                        .append(" VARCHAR(64)")
                        .toString()
        );

    }

    /**
     * All three ADD COLUMN statements target transaction_records and run one after another. Inside
     * onCreate or onUpgrade they execute within the transaction SQLiteOpenHelper opens, so a
     * failure leaves the stored version unchanged.
     */
    private static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
        // append/insert new column receiver_snid
        db.execSQL(
                new StringBuilder()
                        .append("ALTER TABLE ")
                        .append("transaction_records")
                        .append(" ADD COLUMN ")
                        .append("receiver_snid")
                        .append(" INTEGER")
                        .toString()
        );

        // append/insert new column receiver_zid
        db.execSQL(
                new StringBuilder()
                        .append("ALTER TABLE ")
                        .append("transaction_records")
                        .append(" ADD COLUMN ")
                        .append("receiver_zid")
                        .append(" LONG")
                        .toString()
        );

        // append/insert new column transfer
        db.execSQL(
                new StringBuilder()
                        .append("ALTER TABLE ")
                        .append("transaction_records")
                        .append(" ADD COLUMN ")
                        .append("transfer")
                        .append(" INTEGER")
                        .toString()
        );
    }

    /*
     * TransactionHistory database
     */
    private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {
        public TransactionHistoryDbHelper(Context context) {
            // Version 9 is the target passed to SQLiteOpenHelper; an existing history.db with a
            // lower stored version triggers onUpgrade.
            super(context, "history.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TransactionHistoryDataHome.getCreateTransactionRecordsTableStatement());
            db.execSQL(TransactionHistoryDataHome.getCreatePurchasesTableStatement());
            db.execSQL(TransactionHistoryDataHome.getCreateAdjustmentRecordsTableStatement());
            // The tables must exist before alterTablesOnCreation adds columns to them.
            db.execSQL(TransactionHistoryDataHome.getCreatePurchaseQueueTableStatement());
            this.alterTablesOnCreation(db);
        }

        /**
         * Example: stored version 3 runs all three branches. It rebuilds the history tables, then
         * creates the queue and adds variant_code, then adds the four transaction_records columns.
         * Version 5 starts at the second branch, version 7 runs only the third, and version 8 runs
         * none.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // drop existing tables and create a new one
            if (oldVersion < 4) {
                // Versions below 4 lose all stored history. purchase_queue is not dropped here,
                // and the next branch, which also runs for these versions, creates it.
                DataHome.dropTable(db, "transaction_records");
                DataHome.dropTable(db, "purchases");
                DataHome.dropTable(db, "adjustment_records");
                db.execSQL(TransactionHistoryDataHome.getCreateTransactionRecordsTableStatement());
                db.execSQL(TransactionHistoryDataHome.getCreatePurchasesTableStatement());
                db.execSQL(TransactionHistoryDataHome.getCreateAdjustmentRecordsTableStatement());
            }
            if (oldVersion < 6) {
                db.execSQL(TransactionHistoryDataHome.getCreatePurchaseQueueTableStatement());
                db.execSQL(TransactionHistoryDataHome.getAlterPurchasesTableStatement16());
            }
            if (oldVersion < 8) {
                // This adds the same four columns that alterTablesOnCreation adds, so a database
                // created at version 9 and one upgraded from below 8 end with matching
                // transaction_records.
                TransactionHistoryDataHome.execAlterPurchasesTableStatement17(db);
                TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement17(db);
            }
        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
            // Applies to a new file the same ALTER statements the upgrade path runs, so fresh and
            // upgraded schemas agree.
            db.execSQL(TransactionHistoryDataHome.getAlterPurchasesTableStatement16());
            TransactionHistoryDataHome.execAlterPurchasesTableStatement17(db);
            TransactionHistoryDataHome.execAlterTransactionRecordsTableStatement17(db);
        }
    }
}
