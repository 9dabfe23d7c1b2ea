/*
 * Converts economy models to Android ContentValues for writing and reads Cursor rows back into
 * models, one pair per table: player messages, transaction records, purchases and adjustment
 * records. Reading builds either constructor arguments or a JSONObject that the model parses, so
 * the JSON keys must match what PlayerMessage and Purchase expect. Booleans are stored as 1 and 0
 * and read back as "equal to 1". JSON objects and prices are stored as their text, and a null
 * model field is stored as NULL.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps economy models to and from the rows of the DataHomes' tables, with the column names as the
 * tables spell them.
 */
public class ModelConversionHelper {
    private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();
    /**
     * These two strings are the stored values of the adjustment type column.
     */
    private static final String ADJUSTMENT_TYPE_CURRENCY = "currency";
    private static final String ADJUSTMENT_TYPE_GOOD = "good";

    //region: player_message
    public static PlayerMessage getPlayerMessage(Cursor cursor) throws JSONException {
        // The row is turned into JSON and handed to the PlayerMessage constructor, so a new column
        // also needs a key here.
        JSONObject json = new JSONObject();
        // "code" and "acknowledged" are written as plain keys; the other keys come from
        // JsonFields.
        json.put("code", getString(cursor, "code"));
        json.put(JsonFields.TYPE, getString(cursor, "type"));
        json.put(JsonFields.TITLE, getString(cursor, "title"));
        json.put(JsonFields.MESSAGE, getString(cursor, "message"));
        json.put(JsonFields.DATE, getString(cursor, "date"));
        String currencyAdjustments = getString(cursor, "currency_adjustments");
        // Adjustment text is parsed only when present. Text that does not parse throws the
        // JSONException to the caller, unlike getJson below, which logs and returns null.
        if (currencyAdjustments != null) {
            json.put(JsonFields.CURRENCY_ADJUSTMENTS, new JSONObject(currencyAdjustments));
        }
        String goodAdjustments = getString(cursor, "good_adjustments");
        if (goodAdjustments != null) {
            json.put(JsonFields.GOOD_ADJUSTMENTS, new JSONObject(goodAdjustments));
        }
        json.put(JsonFields.SENDER_SNID, cursor.getInt(cursor.getColumnIndex("sender_snid")));
        json.put(JsonFields.SENDER_ZID, cursor.getLong(cursor.getColumnIndex("sender_zid")));
        // Only 1 counts as acknowledged; any other stored number reads as false.
        json.put("acknowledged", cursor.getInt(cursor.getColumnIndex("acknowledged")) == 1);
        return new PlayerMessage(json);
    }

    public static ContentValues getContentValues(PlayerMessage playerMessage) {
        ContentValues values = new ContentValues();
        values.put("code", playerMessage.getCode());
        values.put("type", playerMessage.getType());
        values.put("title", playerMessage.getTitle());
        values.put("message", playerMessage.getMessage());
        values.put("date", playerMessage.getDate());
        // Null adjustments become NULL columns through toText, and getPlayerMessage then skips
        // them.
        values.put("currency_adjustments", toText(playerMessage.getCurrencyAdjustments()));
        values.put("good_adjustments", toText(playerMessage.getGoodAdjustments()));
        values.put("sender_snid", playerMessage.getSenderSnid());
        values.put("sender_zid", playerMessage.getSenderZid());
        values.put("acknowledged", playerMessage.isAcknowledged() ? 1 : 0);
        return values;
    }
    //endregion

    //region: transaction_records
    public static ContentValues getContentValues(TransactionRecord transactionRecord) {
        // Only the record's own columns are written. Its adjustments go to adjustment_records, one
        // row each, with the same guid as transaction_guid.
        ContentValues values = new ContentValues();
        values.put("guid", transactionRecord.getTransactionIdentifier());
        values.put("date", transactionRecord.getDate());
        // The status is kept by enum name, and getTransactionRecord reads it back with valueOf.
        // Renaming a Status constant therefore makes rows stored under the old name throw
        // IllegalArgumentException.
        values.put("status", transactionRecord.getStatus().name());
        values.put("reason", transactionRecord.getReason());
        values.put("checkpoint", transactionRecord.getCheckpoint());
        values.put("economy_digest", transactionRecord.getEconomyDigest());
        values.put("receiver_snid", transactionRecord.getReceiverSnid());
        values.put("receiver_zid", transactionRecord.getReceiverZid());
        values.put("transfer", transactionRecord.isTransfer() ? 1 : 0);
        return values;
    }

    public static TransactionRecord getTransactionRecord(Cursor cursor) {
        // The fifth argument comes from the checkpoint column.
        return new TransactionRecord(
                getString(cursor, "guid"),
                getString(cursor, "date"),
                TransactionRecord.Status.valueOf(getString(cursor, "status")),
                getString(cursor, "reason"),
                getString(cursor, "checkpoint"),
                getString(cursor, "economy_digest"),
                cursor.getInt(cursor.getColumnIndex("receiver_snid")),
                cursor.getLong(cursor.getColumnIndex("receiver_zid")),
                cursor.getInt(cursor.getColumnIndex("transfer")) == 1);
    }
    //endregion

    //region: purchases
    public static ContentValues getContentValues(Purchase purchase) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", purchase.getTransactionIdentifier());
        values.put("item_identifier", purchase.getItemCode());
        values.put("item_name", purchase.getItemName());
        // The column name must stay spelled exactly as here, since getPurchase reads it with the
        // same string.
        values.put("item_descripiton", purchase.getItemDescription());
        values.put("quantity", purchase.getQuantity());
        values.put("timestamp", purchase.getTimestamp());
        values.put("item_user_meta_data", purchase.getUserMetaData());
        values.put("is_restore", purchase.isRestore() ? 1 : 0);
        values.put("item_sku", purchase.getSku());
        // Prices are stored as the text of Price.toJsonString and read back as JSONObjects by
        // getJson.
        values.put("item_real_price", toText(purchase.getRealPrice()));
        values.put("item_localized_real_price", toText(purchase.getLocalizedRealPrice()));
        values.put("receipt_data", purchase.getReceiptData());
        values.put("receipt_signature", purchase.getReceiptSignature());
        values.put("developer_payload", purchase.getDeveloperPayload());
        values.put("notification_id", purchase.getNotificationId());
        values.put("purchase_state", purchase.getPurchaseState());
        values.put("receipt_user", purchase.getReceiptUser());
        values.put("virtual_price", toText(purchase.getVirtualPrice()));
        values.put("variant_code", purchase.getVariantCode());
        return values;
    }

    /**
     * @return a RealMoneyPurchase when the row holds receipt data, a Purchase otherwise
     */
    public static Purchase getPurchase(Cursor cursor) {
        // Row values are gathered under the keys Purchase.fromJsonObject reads and then wrapped in
        // one JSONObject. Some keys are plain strings and some are JsonFields constants.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(JsonFields.TRANSACTION_IDENTIFIER, getString(cursor, "transaction_guid"));
        values.put(JsonFields.ITEM_CODE, getString(cursor, "item_identifier"));
        values.put(JsonFields.NAME, getString(cursor, "item_name"));
        values.put(JsonFields.DESC, getString(cursor, "item_descripiton"));
        // The quantity is read as an int, and the restore flag as a boolean that is true only for
        // 1.
        values.put(JsonFields.QUANTITY, cursor.getInt(cursor.getColumnIndex("quantity")));
        values.put(JsonFields.DATE, getString(cursor, "timestamp"));
        values.put(JsonFields.XDATA, getString(cursor, "item_user_meta_data"));
        values.put("is_restore", cursor.getInt(cursor.getColumnIndex("is_restore")) == 1);
        values.put(JsonFields.SKU, getString(cursor, "item_sku"));
        // Price columns that are empty or do not parse come through as null instead of failing the
        // whole row.
        values.put("item_real_price", getJson(cursor, "item_real_price"));
        values.put("item_localized_real_price", getJson(cursor, "item_localized_real_price"));
        values.put(JsonFields.RECEIPT_DATA, getString(cursor, "receipt_data"));
        values.put(JsonFields.RECEIPT_SIGNATURE, getString(cursor, "receipt_signature"));
        values.put("developer_payload", getString(cursor, "developer_payload"));
        values.put("notification_id", getString(cursor, "notification_id"));
        values.put("purchase_state", getString(cursor, "purchase_state"));
        values.put(JsonFields.RECEIPT_USER, getString(cursor, "receipt_user"));
        values.put("virtual_price", getJson(cursor, "virtual_price"));
        values.put(JsonFields.VARIANT_CODE, getString(cursor, "variant_code"));
        return Purchase.fromJsonObject(new JSONObject(values));
    }
    //endregion

    //region: adjustment_records
    public static ContentValues getContentValues(AccountAdjustmentRecord adjustmentRecord, String transactionGuid) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", transactionGuid);
        // Only two kinds are written. On reading, any stored type other than "currency", null
        // included, becomes a good adjustment.
        values.put("type", adjustmentRecord.isCurrencyAdjustment() ? ADJUSTMENT_TYPE_CURRENCY : ADJUSTMENT_TYPE_GOOD);
        values.put("identifier", adjustmentRecord.getCode());
        // The amount keeps its sign, so removals and reductions read back negative.
        values.put("amount", adjustmentRecord.getAmountPlusOrMinus());
        return values;
    }

    public static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        return new AccountAdjustmentRecord(
                ADJUSTMENT_TYPE_CURRENCY.equals(getString(cursor, "type")),
                getString(cursor, "identifier"),
                cursor.getLong(cursor.getColumnIndex("amount")));
    }
    //endregion

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column missing from the cursor, so the column must be in
        // the query's projection.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static String toText(JSONObject json) {
        // Null stays null, so the column stores NULL rather than the text of an empty object.
        return json == null ? null : json.toString();
    }

    private static String toText(Price price) {
        return price == null ? null : price.toJsonString();
    }

    /**
     * A column holding JSON text; null when empty, or (logged) when it does not parse.
     */
    private static JSONObject getJson(Cursor cursor, String column) {
        String text = getString(cursor, column);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // The message names the column and includes the parse error; the caller gets null and
            // carries on.
            EconomyLog.e(LOG_TAG, "Could not parse " + column + " from local db", e);
            return null;
        }
    }
}
