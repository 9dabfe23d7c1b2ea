/*
 * Holds one transaction's fields and the adjustments added to it, and turns them into the JSON
 * object the SDK stores and sends. Only the status, the economy digest and the purchase can change
 * after construction; the adjustment list grows through addAdjustment or through the live list
 * that getAdjustmentRecords returns. setPurchase stamps this record's identifier onto the
 * purchase, and toJsonObject folds the adjustments into per-code sums beside the plain fields.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyConstants.DapiFields;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps of a transaction: its identifier, state, reason and checkpoint, the recipient
 * of a transfer, its account adjustments and an optional purchase.
 */
public class TransactionRecord {
    /**
     * Keys used only by this class; the other keys come from JsonFields and DapiFields.
     */
    private static final String STATUS = "status";
    private static final String CHECKPOINT = "checkpoint";
    private static final String TRANSFER = "transfer";

    /**
     * Stored by name in history.db, so a renamed constant orphans the rows holding the old name.
     */
    public enum Status {
        PENDING, FINISHED, WARNING, FAILED
    }

    private final String mTransactionIdentifier;
    private final String mDate;
    private Status mStatus;
    private final String mReason;
    private final String mCheckpoint;
    private String mEconomyDigest;
    private final int mReceiverSnid;
    private final long mReceiverZid;
    private final boolean mTransfer;
    private Purchase mPurchase;
    /**
     * Kept in insertion order and never replaced; getAdjustmentRecords hands out this same list,
     * so changes made through it show up in toJsonObject.
     */
    private final List<AccountAdjustmentRecord> mAdjustmentRecords = new ArrayList<AccountAdjustmentRecord>();

    /**
     * No argument is checked: a null identifier or status is kept as it is, and toJsonObject then
     * leaves that key out.
     */
    public TransactionRecord(String transactionIdentifier, String date, Status status, String reason, String checkpoint,
                             String economyDigest, int receiverSnid, long receiverZid, boolean transfer) {
        mTransactionIdentifier = transactionIdentifier;
        mDate = date;
        mStatus = status;
        mReason = reason;
        mCheckpoint = checkpoint;
        mEconomyDigest = economyDigest;
        mReceiverSnid = receiverSnid;
        mReceiverZid = receiverZid;
        mTransfer = transfer;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getDate() {
        return mDate;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public String getReason() {
        return mReason;
    }

    public String getCheckpoint() {
        return mCheckpoint;
    }

    public String getEconomyDigest() {
        return mEconomyDigest;
    }

    public void setEconomyDigest(String economyDigest) {
        mEconomyDigest = economyDigest;
    }

    public int getReceiverSnid() {
        return mReceiverSnid;
    }

    public long getReceiverZid() {
        return mReceiverZid;
    }

    public boolean isTransfer() {
        return mTransfer;
    }

    public Purchase getPurchase() {
        return mPurchase;
    }

    /**
     * The purchase becomes this transaction's: it is stored and found again under its identifier.
     */
    public void setPurchase(Purchase purchase) {
        mPurchase = purchase;
        // A null purchase only clears the link; a non-null one gets this record's identifier
        // written over whatever identifier it had.
        if (purchase != null) {
            purchase.mTransactionIdentifier = mTransactionIdentifier;
        }
    }

    public List<AccountAdjustmentRecord> getAdjustmentRecords() {
        return mAdjustmentRecords;
    }

    public void addAdjustment(AccountAdjustmentRecord adjustmentRecord) {
        mAdjustmentRecords.add(adjustmentRecord);
    }

    /**
     * Adjustments go out as two objects, code to summed signed amount, one for currencies and one
     * for goods.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject currencyAdjustments = new JSONObject();
        JSONObject goodAdjustments = new JSONObject();
        // Adjustments with the same code add up: optLong gives 0 for an absent code, so +10 then
        // -3 for "coins" yields "coins": 7.
        for (AccountAdjustmentRecord adjustment : mAdjustmentRecords) {
            JSONObject adjustments = adjustment.isCurrencyAdjustment() ? currencyAdjustments : goodAdjustments;
            adjustments.put(adjustment.getCode(), adjustments.optLong(adjustment.getCode()) + adjustment.getAmountPlusOrMinus());
        }
        JSONObject json = new JSONObject();
        json.put(JsonFields.TRANSACTION_IDENTIFIER, mTransactionIdentifier);
        json.put(JsonFields.DATE, mDate);
        // org.json drops a key whose value is null, so a null status, reason, checkpoint, digest
        // or purchase leaves its key out instead of writing a JSON null.
        json.put(STATUS, mStatus == null ? null : mStatus.name());
        json.put(JsonFields.REASON, mReason);
        json.put(CHECKPOINT, mCheckpoint);
        json.put(JsonFields.ECONOMY_DIGEST, mEconomyDigest);
        // Receiver ids and the transfer flag are primitives, so they are always written, even when
        // zero or false.
        json.put(JsonFields.RECEIVER_SNID, mReceiverSnid);
        json.put(JsonFields.RECEIVER_ZID, mReceiverZid);
        json.put(TRANSFER, mTransfer);
        json.put(JsonFields.VIRTUAL_CURRENCY_ADJUSTMENTS, currencyAdjustments);
        json.put(JsonFields.GOOD_ADJUSTMENTS, goodAdjustments);
        json.put(DapiFields.VIRTUAL_PURCHASE, mPurchase == null ? null : mPurchase.toJsonObject());
        return json;
    }
}
